/*
 * Looks up a screen's title by its position in a string-array resource, loading the array again on
 * each call; the titles array and the classes array must list screens in the same order for an
 * index to match.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in R.array.activity_000_classes.
 */
final class ActivityTitles {
  private ActivityTitles() {
  }

  /**
   * Returns the title at that index of R.array.activity_000_titles, or "" for an index the array
   * does not have (-1 stands for an activity that is not listed).
   */
  static String getTitle(Context context, int index) {
    String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
    return((index >= 0 && index < titles.length) ? titles[index] : "");
  }
}
