/*
 * Integer codes for the video view's lifecycle; IDLE (0) is the initial state and ERROR is the
 * only negative one.
 */
package com.example.miravideo;

public class State {
    public static final int ERROR = -1;
    public static final int IDLE = 0;
    public static final int PREPARING = 1;
    public static final int PREPARED = 2;
    public static final int PLAYING = 3;
    public static final int PAUSED = 4;
    public static final int PLAYBACK_COMPLETED = 5;
    public static final int BACKGROUND_TASK = 6;
}
