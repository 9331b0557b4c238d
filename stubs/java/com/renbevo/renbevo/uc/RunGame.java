/*
 * The run command's launcher, standing in for the device: starts the CDN stand-in on the folder named by
 * -Dcdn= (default stubs/cdn), builds Cocos2dxActivity, then plays the GL thread's part, which GLSurfaceView
 * does not play under Robolectric: surface created, surface changed, and frames paced in real time with
 * Robolectric's clock advanced as much. It stops at the engine's first drawn frame, when the installer is
 * started, or after two minutes.
 */
package com.renbevo.renbevo.uc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RunGame
{
    static final int FRAME_MS = 50;

    /** Builds the activity through setup() and creates its GL surface, as the device does. */
    static ActivityController<Cocos2dxActivity> startGame() {
        final ActivityController<Cocos2dxActivity> controller = Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        controller.get().mRenderer.onSurfaceCreated(null, null);
        controller.get().mRenderer.onSurfaceChanged(null, 480, 800);
        return controller;
    }

    /** Draws frames until the engine draws or the installer is started; says where it stopped. */
    static String drawFrames(final Cocos2dxActivity activity, final int maxFrames) throws InterruptedException {
        for (int frame = 0; frame < maxFrames; frame++) {
            activity.mRenderer.onDrawFrame(null);
            if (ShadowCocos2dxRenderer.calls.contains("drawFrame"))
                return "the engine drew its first frame";
            final Intent intent = shadowOf(activity).peekNextStartedActivity();
            if (intent != null)
                return "installer started: " + intent.getAction() + " " + intent.getData() + " " + intent.getType();
            Thread.sleep(FRAME_MS);
            ShadowSystemClock.advanceBy(Duration.ofMillis(FRAME_MS));
        }
        return "no first frame after " + maxFrames + " frames";
    }

    @Test
    public void run() throws Exception {
        final HttpServer server = CdnServer.start(new CdnServer(new File(System.getProperty("cdn", "stubs/cdn"))));
        try {
            final ActivityController<Cocos2dxActivity> controller = startGame();
            System.out.println("RunGame: stopped: " + drawFrames(controller.get(), 2 * 60 * 1000 / FRAME_MS));
            controller.pause().stop().destroy();
        } finally {
            server.stop(0);
        }
    }
}
