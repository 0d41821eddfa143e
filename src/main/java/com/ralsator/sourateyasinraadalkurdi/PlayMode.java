/*
 * Two constants; renaming one parts it from the DEFAULT_PLAY_MODE entry value of the same name.
 */
package com.ralsator.sourateyasinraadalkurdi;

/**
 * How the podcast's play button gets an episode that is not in the cache: streamed, or
 * downloaded and then played. The names are the entry values of the DEFAULT_PLAY_MODE setting.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
