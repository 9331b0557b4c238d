/*
 * Runs a per-frame state machine on the GL rendering thread that first checks for a newer app
 * package, then either downloads and installs it or fetches a resource manifest and downloads each
 * listed file whose MD5 does not match, and only then hands frames to native drawing. Network work
 * runs on threads started by UpdateApk and UpdateResource, and each frame this class polls their
 * static finish flags and byte counters and reports progress to native code. _gmStatus is static,
 * so the current step is shared by every renderer instance and survives surface recreation.
 */
package com.renbevo.renbevo.uc;

import android.opengl.ETC1Util;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer
{
    /**
     * Current update step; codes 15 and other unlisted values fall to the default branch, where
     * each frame does nothing.
     */
    private static int _gmStatus = 0;
    /**
     * Time in milliseconds when the current download step began, used by the 10-second timeout in
     * step 3.
     */
    private long _gmTimeMs = 0;
    /**
     * Selects the manifest in step 1: 1 picks etc.xml, 2 picks dds.xml, any other value picks
     * md5.xml.
     */
    private int _openGLType = 0;
    
    public Cocos2dxRenderer() {
    	_openGLType = 0;
    	// Holds only until onSurfaceCreated replaces it with the value returned by native code.
    	if (ETC1Util.isETC1Supported())
    		_openGLType = 1;
    }
    
    @Override
    public void onSurfaceCreated(final GL10 pGL, final EGLConfig pEGLConfig) {
    	// The native side receives the save directory with a trailing slash, and its return value
    	// becomes the format code used for the manifest choice.
    	_openGLType = nativeRendererSurfaceCreated(UpdateResource.savePath + "/", System.currentTimeMillis());
    }
    
    @Override
    public void onSurfaceChanged(final GL10 pGL, final int pWidth, final int pHeight) {
    	nativeRendererSurfaceChanged(pWidth, pHeight);
    }
    
    @Override
    public void onDrawFrame(final GL10 pGL) {
    	switch (_gmStatus) {
    	// Step 0 waits for the version check; a response shorter than its declared length, or an
    	// empty one, counts as a failure, raises the retry count shown by native code and starts
    	// the check again.
    	case 0:
        	nativeRendererUpdateApkWait(UpdateApk.retryTimes);
    		if (UpdateApk.httpGetApkVersFinish == true) {
    			if (UpdateApk.curLength <= 0 || UpdateApk.curLength < UpdateApk.maxLength) {
    				UpdateApk.retryTimes ++;
    				UpdateApk.httpGetApkVers();
    				return;
    			}
        		// A newer package is required: go to step 2 to download it; otherwise go to step 1
        		// and update resources.
        		_gmStatus = UpdateApk.httpGetApkMust == false? 1: 2;
        		_gmTimeMs = System.currentTimeMillis();
    		}
    		break;
    	// Step 1 starts the manifest download with a fresh retry count and moves straight to step
    	// 16 to watch it.
    	case 1: {
        	UpdateResource.retryTimes = 0;
        	UpdateResource.httpGetMd5Xml(_openGLType == 1? "etc.xml": (_openGLType == 2? "dds.xml": "md5.xml"));
        	_gmStatus = 16;
    		} break;
    	// Step 2 starts the package download from byte zero and then waits in step 3 for the
    	// response length.
    	case 2:
        	UpdateApk.retryTimes = 0;
    		nativeRendererUpdateApkInit();
    		UpdateApk.httpGetApkData();
    		_gmStatus = 3;
    		break;
    	case 3:
    		// maxLength is set by the download thread once the response arrives, so a positive
    		// value means data is flowing.
    		if (UpdateApk.maxLength > 0) {
    			_gmStatus = 4;
    			break; }
        	// Keeps waiting unless both more than 10 seconds have passed and the thread has ended
        	// without a length; only then is the download restarted.
        	if (System.currentTimeMillis() - _gmTimeMs <= 10*1000 || UpdateApk.httpGetApkDataFinish == false) {
    	    	break; }
        	_gmStatus = 2;
        	_gmTimeMs = System.currentTimeMillis();
    	    break;
    	// Step 4 shows download progress; when the thread ends short, e.g. 6000 of 10000 bytes, it
    	// restarts from byte 6000 instead of from zero.
    	case 4:
    		nativeRendererUpdateApkDown(UpdateApk.curLength, UpdateApk.maxLength);
    		if (UpdateApk.httpGetApkDataFinish == true) {
    			if (UpdateApk.curLength >= UpdateApk.maxLength) {
    		    	_gmStatus = 5;
    				break; }
    			UpdateApk.redownApkDataForDisconnect();
    		}
    		break;
    	// After starting the installer, the machine parks in step 15, which has no branch, so
    	// nothing more is drawn.
    	case 5:
    		UpdateApk.installApk();
    		_gmStatus = 15;
    		break;
    	// Step 16 shows manifest progress and retries the fetch, counting attempts, until the full
    	// declared length arrives.
    	case 16:
        	nativeRendererUpdateResource(UpdateResource.fileName, UpdateResource.curLength, UpdateResource.maxLength, UpdateResource.retryTimes);
    		if (UpdateResource.httpGetResourceFinish == true) {
    			if (UpdateResource.curLength <= 0 || UpdateResource.curLength < UpdateResource.maxLength) {
                	UpdateResource.retryTimes ++;
                	UpdateResource.httpGetMd5Xml("");
    				break;
        		}
        		_gmStatus = 17;
    		}
    		break;
    	case 17:
        	// Step 17 checks the head of the manifest list against local files; an empty list ends
        	// updating and enables normal drawing.
        	if (UpdateResource.mMd5Xml.size() > 0) {
        		UpdateResource.md5Xml mx = UpdateResource.mMd5Xml.get(0);
            	nativeRendererUpdateResource(mx.fileName, 0, 1, 0);
            	// A mismatch starts that file's download, removes its entry and moves to step 18;
            	// matches are removed without downloading.
            	if (nativeRendererResourceIsMd5(mx.fileName, mx.fileMd5) == false) {
            		UpdateResource.retryTimes = 0;
            		UpdateResource.httpGetResource(mx.fileName);
                	UpdateResource.mMd5Xml.remove(0);
            		_gmStatus = 18;
                	_gmTimeMs = System.currentTimeMillis();
                	break;
            	}
            	UpdateResource.mMd5Xml.remove(0);
            	// skip ahead over up to 50 further files that are already up to date
            	for (int i = 0; i < 50; ++i) {
            		if (UpdateResource.mMd5Xml.size() <= 0)
            			break;
            		mx = UpdateResource.mMd5Xml.get(0);
            		if (nativeRendererResourceIsMd5(mx.fileName, mx.fileMd5) == false)
            			break;
                	UpdateResource.mMd5Xml.remove(0);
            	}
        	}
        	else
        		_gmStatus = 255;
    		break;
    	// Step 18 shows progress for one file; on completion it returns to step 17 for the next
    	// entry.
    	case 18:
        	nativeRendererUpdateResource(UpdateResource.fileName, UpdateResource.curLength, UpdateResource.maxLength, UpdateResource.retryTimes);
    		if (UpdateResource.httpGetResourceFinish == true) {
    			if (UpdateResource.curLength <= 0 || UpdateResource.curLength < UpdateResource.maxLength) {
                	UpdateResource.retryTimes ++;
                	// A server that keeps sending no length gives up on this file after the sixth
                	// failed attempt and moves on, so one bad file cannot block the list.
                	if (UpdateResource.maxLength == 0 && UpdateResource.retryTimes > 5) {
                		UpdateResource.retryTimes = 0;
                		_gmStatus = 17;
                    	_gmTimeMs = System.currentTimeMillis();
                		break; }
                	// Otherwise the download resumes from the bytes already received.
                	UpdateResource.redownResourceForDisconnect();
                	break;
        		}
            	UpdateResource.retryTimes = 0;
        		_gmStatus = 17;
            	_gmTimeMs = System.currentTimeMillis();
    		}
    		break;
    	// Step 255 is normal running: each frame is drawn by native code with the current time in
    	// milliseconds.
    	case 255:
    		nativeRendererDrawFrame(System.currentTimeMillis());
    		break;
    	default:
    		break; }
    }
    
    /**
     * Audio is paused before the native renderer so sound stops together with the game.
     */
    public void handleOnPause() {
        Cocos2dxMusic.onEnterBackground();
        Cocos2dxSound.onEnterBackground();
        
        nativeRendererPause();
    }
    
    public void handleOnResume() {
        Cocos2dxMusic.onEnterForeground();
        Cocos2dxSound.onEnterForeground();
        
        nativeRendererResume();
    }
    
    public void handleInsertText(final String pInsertText) {
    	nativeInsertText(pInsertText);
    }
    
    public void handleDeleteBackward() {
    	nativeDeleteBackward();
    }
    
    public String getContentText() {
    	return nativeGetContentText();
	}

    private static native void nativeInsertText(final String pText);
    private static native void nativeDeleteBackward();
    private static native String nativeGetContentText();
    /**
     * Returns the texture format code that chooses the manifest name in step 1.
     */
    private native int nativeRendererSurfaceCreated(final String pSavePath, final long pTick);
    private native void nativeRendererSurfaceChanged(final int pWidth, final int pHeight);
    private native void nativeRendererDrawFrame(final long pTick);
    private native void nativeRendererPause();
    private native void nativeRendererResume();
    private native boolean nativeRendererResourceIsMd5(final String fileName, final String fileMd5);
    private native void nativeRendererUpdateApkWait(final int pTime);
    private native void nativeRendererUpdateApkInit();
    private native void nativeRendererUpdateApkDown(final int pCurLength, final int pMaxLength);
    private native void nativeRendererUpdateResource(final String pName, final int pCurLength, final int pMaxLength, final int pTime);
}
