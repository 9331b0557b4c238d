/*
 * Stand-in for the game's native C++ engine, which is not part of this project: a Robolectric shadow that
 * serves Cocos2dxRenderer's native methods (robolectric.properties names it). It prints each call it gets
 * as one line and keeps the lines for tests; beyond that it does only what its callers need.
 */
package com.renbevo.renbevo.uc;

import android.opengl.ETC1Util;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Cocos2dxRenderer.class)
public class ShadowCocos2dxRenderer
{
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static final StringBuilder text = new StringBuilder();
    private static String savePath = "";

    static void record(final String call) {
        System.out.println("engine: " + call);
        calls.add(call);
    }

    @Implementation
    protected static void nativeInsertText(final String pText) {
        record("insertText " + pText);
        text.append(pText);
    }

    @Implementation
    protected static void nativeDeleteBackward() {
        record("deleteBackward");
        if (text.length() > 0)
            text.setLength(text.length() - 1);
    }

    @Implementation
    protected static String nativeGetContentText() {
        return text.toString();
    }

    @Implementation
    protected int nativeRendererSurfaceCreated(final String pSavePath, final long pTick) {
        record("surfaceCreated " + pSavePath);
        savePath = pSavePath;
        return ETC1Util.isETC1Supported() ? 1 : 0;
    }

    @Implementation
    protected void nativeRendererSurfaceChanged(final int pWidth, final int pHeight) {
        record("surfaceChanged " + pWidth + "x" + pHeight);
    }

    @Implementation
    protected void nativeRendererDrawFrame(final long pTick) {
        record("drawFrame");
    }

    @Implementation
    protected void nativeRendererPause() {
        record("pause");
    }

    @Implementation
    protected void nativeRendererResume() {
        record("resume");
    }

    @Implementation
    protected boolean nativeRendererResourceIsMd5(final String fileName, final String fileMd5) {
        final File file = new File(savePath + fileName);
        boolean same = false;
        try {
            if (file.isFile()) {
                final byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
                same = String.format("%032x", new BigInteger(1, digest)).equalsIgnoreCase(fileMd5);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        record("resourceIsMd5 " + fileName + " " + same);
        return same;
    }

    @Implementation
    protected void nativeRendererUpdateApkWait(final int pTime) {
        record("updateApkWait " + pTime);
    }

    @Implementation
    protected void nativeRendererUpdateApkInit() {
        record("updateApkInit");
    }

    @Implementation
    protected void nativeRendererUpdateApkDown(final int pCurLength, final int pMaxLength) {
        record("updateApkDown " + pCurLength + "/" + pMaxLength);
    }

    @Implementation
    protected void nativeRendererUpdateResource(final String pName, final int pCurLength, final int pMaxLength, final int pTime) {
        record("updateResource " + pName + " " + pCurLength + "/" + pMaxLength + " " + pTime);
    }
}
