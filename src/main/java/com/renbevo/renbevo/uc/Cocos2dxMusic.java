package com.renbevo.renbevo.uc;

import android.media.MediaPlayer;

public class Cocos2dxMusic
{
    // the engine starts the background music; here it is only paused and resumed with the app
    private static MediaPlayer mBackgroundMediaPlayer = null;
    /**
     * Set only when this class did the pausing, so music that was already paused stays paused on
     * return.
     */
    private static boolean mPausedInBackground = false;

    public static void onEnterBackground() {
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            mBackgroundMediaPlayer.pause();
            mPausedInBackground = true;
        }
    }

    public static void onEnterForeground() {
        if (mBackgroundMediaPlayer != null && mPausedInBackground) {
            mBackgroundMediaPlayer.start();
            mPausedInBackground = false;
        }
    }
}
