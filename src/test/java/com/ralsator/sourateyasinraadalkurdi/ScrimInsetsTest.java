/*
 * Checks that both scrim inset layouts paint their inset foreground only over the inset strips. An
 * attribute set gives the layouts an opaque red foreground, and fitSystemWindows passes them
 * insets. Each layout is then laid out at 100x100 px and drawn into a bitmap, where sample pixels
 * are read.
 */
package com.ralsator.sourateyasinraadalkurdi;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    @Test
    public void scrimCoversOnlyTheInsetStrips() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        // These are inset widths, not coordinates: left 5, top 10, right 15, bottom 20. On a
        // 100x100 view the strips are x 0–5, y 0–10, x 85–100 and y 80–100.
        Rect insets = new Rect(5, 10, 15, 20);
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, attrs);
        frame.fitSystemWindows(insets);
        assertScrimOverInsets(frame);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(context, attrs);
        linear.fitSystemWindows(insets);
        assertScrimOverInsets(linear);
    }

    private static void assertScrimOverInsets(ViewGroup layout) {
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // Each sample lies in one strip only: (50,5) top, (50,90) bottom, (2,50) left, (90,50)
        // right. The centre (50,50) lies in none.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));   // top strip
        assertEquals(Color.RED, bitmap.getPixel(50, 90));  // bottom strip
        assertEquals(Color.RED, bitmap.getPixel(2, 50));   // left strip
        assertEquals(Color.RED, bitmap.getPixel(90, 50));  // right strip
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }
}
