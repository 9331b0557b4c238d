/*
 * Runs the game on an OpenGL ES 2 surface backed by the native "game" library, which is loaded
 * when the class loads. onCreate sets up the update helpers, sound, the accelerometer and the
 * renderer, then starts the APK version check last. Pause and resume go to the GL view, the sensor
 * and the renderer in turn. Key presses reach the renderer as text edits.
 */
package com.renbevo.renbevo.uc;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;

public class Cocos2dxActivity extends Activity
{
    static {
        System.loadLibrary("game");
    }

    GLSurfaceView mGLSurfaceView;
    Cocos2dxRenderer mRenderer;
    private Cocos2dxSensor mSensor;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is set before any other UpdateApk call here, including the version check at the end
        // of onCreate.
        UpdateApk.mContext = this;
        Cocos2dxSound.Init(this);
        UpdateResource.createAllPath();
        mSensor = new Cocos2dxSensor(this);

        mRenderer = new Cocos2dxRenderer();
        mGLSurfaceView = new GLSurfaceView(this);
        mGLSurfaceView.setEGLContextClientVersion(2);
        mGLSurfaceView.setRenderer(mRenderer);
        mGLSurfaceView.setFocusableInTouchMode(true);
        setContentView(mGLSurfaceView);

        UpdateApk.httpGetApkVers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLSurfaceView.onResume();
        mSensor.enable();
        mRenderer.handleOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLSurfaceView.onPause();
        mSensor.disable();
        mRenderer.handleOnPause();
    }

    @Override
    protected void onDestroy() {
        Cocos2dxSound.Release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            mRenderer.handleDeleteBackward();
            return true;
        }
        // Keys that produce no character, such as arrows, give 0 and fall through to the default
        // handling.
        final int unicodeChar = event.getUnicodeChar();
        if (unicodeChar != 0) {
            mRenderer.handleInsertText(String.valueOf((char) unicodeChar));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
