/*
 * Downloads a version file and the app package on background threads and opens the system
 * installer for the saved package. Both tasks write the same curLength and maxLength fields, so
 * they are run one after the other, and the renderer reads those counters once the matching
 * volatile finish flag turns true. A package download that ends short is resumed from curLength
 * with an HTTP Range request, appending to the file already written.
 */
package com.renbevo.renbevo.uc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class UpdateApk {
	/**
	 * Built-in version number; a remote version above it makes the update mandatory.
	 */
	private static int apkVersion = 4;
	
	/**
	 * Must be set before installApk, which starts the installer through it.
	 */
	public static Context mContext = null;
	
	public static volatile boolean httpGetApkVersFinish = false;
	/**
	 * Stays true unless the version check finds a remote version no higher than apkVersion.
	 */
	public static boolean httpGetApkMust = true;
	public static volatile boolean httpGetApkDataFinish = false;
	public static int curLength = 0;
	public static int maxLength = 0;
	public static int retryTimes = 0;
	private static String apkUrlVers = "http://cdn1.update-server.example:8088/192/renbevo.apk?eType=06";
	private static String apkUrlData = "http://cdn1.update-server.example:8088/192/renbevo.apk";
	private static final String savePath = Environment.getExternalStorageDirectory() + "/Download";
    private static final String saveFileName = savePath + "/renbevo.apk";
	
	private static Runnable mdownApkDataRunnable = new Runnable() {
    @Override
    public void run() {
        try {
            URL url = new URL(apkUrlData);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // resume from what has already been written
            conn.setRequestProperty("Range", "bytes=" + curLength + "-");
            conn.connect();
            // a server that ignores the range sends the whole file again
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                curLength = 0;
    		// Total expected size is bytes already held plus the bytes in this response, e.g. 3000
    		// held and a 206 reply of 7000 gives 10000.
    		maxLength = curLength + conn.getContentLength();
            InputStream is = conn.getInputStream();
            File file = new File(savePath);
            if (!file.exists())
                file.mkdir();
            File apkFile = new File(saveFileName);
            // A fresh start removes any earlier file so stale bytes past the new data cannot
            // remain.
            if (curLength == 0)
                apkFile.delete();
            RandomAccessFile fos = new RandomAccessFile(apkFile, "rw");
            fos.seek(curLength);
            byte buf[] = new byte[1024];
            do
            {
            	int numread = is.read(buf);
                // read returns -1 at the end of the body, which ends the loop and closes
                // everything.
                if (numread <= 0)
            	{
                    fos.close();
                    is.close();
                    conn.disconnect();
                    break;
            	}
            	else
            	{
            		curLength += numread;
            		fos.write(buf, 0, numread);
                }
            } while (true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
		// Set even after an exception, so the renderer sees the end and compares curLength with
		// maxLength to decide whether to resume.
		httpGetApkDataFinish = true;
    }
	};
	
	private static Runnable mdownApkVersRunnable = new Runnable() {
	    @Override
	    public void run() {
            try {
                URL url = new URL(apkUrlVers);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
        		// getContentLength gives -1 when the server sends no length.
        		maxLength = conn.getContentLength();
                InputStream is = conn.getInputStream();
        		// One spare byte beyond the declared length is allocated.
        		byte[] recv = new byte[Math.max(maxLength, 0) + 1];
        		curLength = 0;
                byte buf[] = new byte[1024];
                do
                {
                	int i = 0;
                	int numread = is.read(buf);
                	if (numread <= 0) {
                        is.close();
                        conn.disconnect();
                		break;
                	}
                	// without a Content-Length (sent chunked) keep all that comes
                	if (maxLength < 0)
                		recv = Arrays.copyOf(recv, curLength + numread + 1);
                	for (i = 0; i < numread; i ++) {
                		// With a known length, bytes past it are not copied, though curLength
                		// still counts them.
                		if (maxLength >= 0 && i >= maxLength - curLength)
                			break;
                		recv[curLength + i] = buf[i];
                	}
                	curLength += numread;
                } while (true);
                
                // look for ver="<digits> and compare it with the built-in version
                httpGetApkMust = true;
                // A response shorter than its declared length skips the search, so httpGetApkMust
                // stays true.
                if (curLength >= maxLength) {
                	for (int i = 0; i < curLength; i ++) {
                		// Matches ver=" and reads up to 10 digits after it, e.g. ver="5" gives 5,
                		// which is above 4 and keeps the update mandatory, while ver="3" clears
                		// it.
                		if (((recv[i + 0] == 'v') & (recv[i + 1] == 'e')) && (recv[i + 2] == 'r') && (recv[i + 3] == '=') && (recv[i + 4] == '"'))
                		{
                			int s = 0;
                			for (int j = 0; j < 10; j ++) {
                        		if (recv[i + 5 + j] < '0' || recv[i + 5 + j] > '9')
                        			break;
                        		s = s * 10;
                        		s += recv[i + 5 + j] - '0';
                			}
                			if (s <= apkVersion)
                        		httpGetApkMust = false;
                			break;
                		}
                	}
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
    		httpGetApkVersFinish = true;
	    }
	};
	
	/**
	 * Keeps curLength so the next request asks only for the remaining bytes.
	 */
	public static void redownApkDataForDisconnect() {
		httpGetApkDataFinish = false;
		Thread httpThread = new Thread(mdownApkDataRunnable);
		httpThread.start();
	}
	
	/**
	 * Resets the counters so the download starts from byte zero.
	 */
	public static void httpGetApkData() {
		curLength = 0;
		maxLength = 0;
		httpGetApkDataFinish = false;
		Thread httpThread = new Thread(mdownApkDataRunnable);
		httpThread.start();
	}
	
	/**
	 * Returns silently if no file was saved; otherwise opens the file with the package archive
	 * MIME type so the system installer handles it.
	 */
	public static void installApk() {
        File apkfile = new File(saveFileName);
        if (!apkfile.exists())
            return;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        mContext.startActivity(i);
	}
	
	/**
	 * Clears the counters and flag before starting the version check thread, so the renderer waits
	 * for this run's result.
	 */
	public static void httpGetApkVers() {
		curLength = 0;
		maxLength = 0;
		httpGetApkVersFinish = false;
		Thread httpThread = new Thread(mdownApkVersRunnable);
		httpThread.start();
	}
}
