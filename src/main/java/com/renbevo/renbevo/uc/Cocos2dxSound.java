/*
 * Plays short sound effects through one shared SoundPool, caching a sample ID per file path and
 * tracking every stream started so effects can be paused, resumed or stopped together. The first
 * play of a path loads the file and blocks the caller on a semaphore until the load listener has
 * played it. Init must run first, since every method except the background and foreground handlers
 * uses mSoundPool without a null check.
 */
package com.renbevo.renbevo.uc;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class Cocos2dxSound
{
    private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 5;
    private static final int MAX_SIMULTANEOUS_STREAMS_I9100 = 3;
    private static final int SOUND_QUALITY = 5;
    private static final int SOUND_PRIORITY = 1;

    private static Context mContext = null;
    private static SoundPool mSoundPool = null;
    /**
     * Set by pauseAllEffects so that returning to the foreground does not resume effects the game
     * paused itself.
     */
    private static boolean mManualPaused = false;

    /**
     * Path to sample ID, filled as soon as a load is started, before it completes.
     */
    private static HashMap<String, Integer> mPathSoundIDMap = new HashMap<String, Integer>();
    private static ArrayList<Integer> mSoundPoolIDArray = new ArrayList<Integer>();
    /**
     * Play requests waiting for their sample to finish loading; the load listener removes each one
     * it plays.
     */
    private static ArrayList<SoundInfoForLoadedCompleted> mEffecToPlayWhenLoadedArray = new ArrayList<SoundInfoForLoadedCompleted>();
    private static Semaphore mSemaphore;

    public static void Init(final Context pContext) {
        mContext = pContext;

        // Devices whose model string contains this name get a smaller stream limit.
        if (Build.MODEL.indexOf("GT-I9100") != -1) {
            mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_I9100, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
        }
        else {
            mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
        }

        mSoundPool .setOnLoadCompleteListener(new OnLoadCompletedListener());
        // Starts with no permits, so each acquire waits for exactly one release from the load
        // listener.
        mSemaphore = new Semaphore(0, true);
    }

    public static void playEffect(final String pPath, final boolean isLoop) {
        final Integer soundID = mPathSoundIDMap.get(pPath);

        if (soundID != null) {
            // Loop count -1 repeats until stopped and 0 plays once, at full volume and normal
            // rate.
            final int streamID = mSoundPool.play(soundID.intValue(), 1, 1, SOUND_PRIORITY, (isLoop ? -1 : 0), 1);
            mSoundPoolIDArray.add(streamID);
        }else {

            try {
                final int newSoundId;
                // Absolute paths load from the file system; anything else is opened as an asset
                // packaged with the app.
                if (pPath.startsWith("/")) {
                    newSoundId = mSoundPool.load(pPath, 0);
                }else {
                    newSoundId = mSoundPool.load(mContext.getAssets().openFd(pPath), 0);
                }
                // A zero sample ID means the load failed, and nothing is cached.
                if (newSoundId == 0) return;

                mPathSoundIDMap.put(pPath, newSoundId);
                // wait until the load listener has played the effect
                synchronized (mSoundPool) {
                    mEffecToPlayWhenLoadedArray.add(new SoundInfoForLoadedCompleted(newSoundId, isLoop));

                    try {
                        // Blocks until the listener signals this load, which it does whether or
                        // not the load succeeded.
                        mSemaphore.acquire();
                    }catch (final Exception e) {
                    }
                }
            }
            catch (final Exception e) {
            }
        }
    }

    /**
     * Stops and unloads every recorded stream ID and then every cached sample ID, so later plays
     * load their files again.
     */
    public static void unloadAllEffect() {
        for (final Integer streamID : mSoundPoolIDArray) {
            mSoundPool.stop(streamID.intValue());
            mSoundPool.unload(streamID.intValue());
        }
        mSoundPoolIDArray.clear();

        final Iterator<Map.Entry<String, Integer>> iter = mPathSoundIDMap.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<String, Integer> entry = iter.next();
            mSoundPool.stop(entry.getValue().intValue());
            mSoundPool.unload(entry.getValue().intValue());
        }
        mPathSoundIDMap.clear();
    }

    public static void pauseAllEffects() {
        for (final Integer streamID : mSoundPoolIDArray) {
            mSoundPool.pause(streamID.intValue());
        }
        mManualPaused = true;
    }

    public static void resumeAllEffects() {
        for (final Integer streamID : mSoundPoolIDArray) {
            mSoundPool.resume(streamID.intValue());
        }
        mManualPaused = false;
    }
    
    public static void Release() {
        unloadAllEffect();
        // After release the pool is unusable until Init builds a new one.
        mSoundPool.release();

        mSoundPoolIDArray.clear();
        mPathSoundIDMap.clear();
        mEffecToPlayWhenLoadedArray.clear();
    }

    public static void onEnterBackground() {
        if (mSoundPool != null) {
            mSoundPool.autoPause();
        }
    }

    public static void onEnterForeground() {
        // Automatic resume is skipped while effects are paused by the game.
        if (!mManualPaused && mSoundPool != null) {
            mSoundPool.autoResume();
        }
    }
    
    private static class OnLoadCompletedListener implements SoundPool.OnLoadCompleteListener {
        public void onLoadComplete(final SoundPool soundPool, final int sampleId, final int status) {
            if (status == 0) {
                // The break after remove is needed: continuing the for-each loop over a list just
                // changed would throw ConcurrentModificationException.
                for (SoundInfoForLoadedCompleted info : Cocos2dxSound.mEffecToPlayWhenLoadedArray) {
                    if (sampleId == info.soundID) {
                        final int streamID = Cocos2dxSound.mSoundPool.play(info.soundID, 1, 1, Cocos2dxSound.SOUND_PRIORITY, (info.isLoop ? -1 : 0), 1);
                        Cocos2dxSound.mSoundPoolIDArray.add(streamID);

                        Cocos2dxSound.mEffecToPlayWhenLoadedArray.remove(info);
                        break;
                    }
                }
            }
            // Released for every completed load, even a failed one, so a caller blocked in
            // playEffect always wakes.
            mSemaphore.release();
        }
    }



    /**
     * A pending play: the sample to play once loaded and whether it loops.
     */
    public static class SoundInfoForLoadedCompleted {
        public int soundID;
        public boolean isLoop;

        public SoundInfoForLoadedCompleted(final int soundId, final boolean isLoop) {
            this.soundID = soundId;
            this.isLoop = isLoop;
        }
    }
}
