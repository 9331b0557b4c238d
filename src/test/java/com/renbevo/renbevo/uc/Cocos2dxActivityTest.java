/*
 * Robolectric tests that start Cocos2dxActivity through RunGame against a local HTTP server whose
 * files live in a temporary folder. They check the update flow through the request log of
 * CdnServer and the calls recorded by ShadowCocos2dxRenderer: the APK version check, the APK
 * download handed to the package installer, resource updates driven by an MD5 list, retries and
 * resumed downloads. Each test serves its files before starting the game, because onCreate starts
 * the version check at once. Other tests cover loading sound effects, pause and resume,
 * accelerometer rotation and typed text.
 */
package com.renbevo.renbevo.uc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/** The jobs, run through Cocos2dxActivity with the stand-in engine and a stand-in CDN serving a folder of the test's. */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxActivityTest
{
    /**
     * The query is part of the name: CdnServer looks up a file named by path plus query, so serve
     * writes a file literally called "192/renbevo.apk?eType=06".
     */
    private static final String VERSION = "192/renbevo.apk?eType=06";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File cdnRoot;
    private CdnServer cdn;
    private HttpServer server;

    @Before
    public void startFromKnownState() throws Exception {
        // the renderer's state and the update counters are static: every flow starts at the version check
        setStatic(Cocos2dxRenderer.class, "_gmStatus", 0);
        // The retry counters are static and would otherwise carry attempts over from the previous
        // test, which would change request counts such as the six asserted for a missing resource.
        UpdateApk.retryTimes = 0;
        UpdateResource.retryTimes = 0;
        // Both are static and shared by every test, so contains() checks and the typed text must
        // start empty.
        ShadowCocos2dxRenderer.calls.clear();
        ShadowCocos2dxRenderer.text.setLength(0);
        cdnRoot = tmp.newFolder("cdn");
        cdn = new CdnServer(cdnRoot);
        server = CdnServer.start(cdn);
    }

    @After
    public void stopCdn() {
        server.stop(0);
    }

    private static void setStatic(final Class<?> c, final String name, final Object value) throws Exception {
        final Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // The null target works only because the field is static; setAccessible lets a private
        // field be written.
        field.set(null, value);
    }

    private byte[] serve(final String name, final String text) throws IOException {
        final File file = new File(cdnRoot, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The bytes are returned exactly as stored, so tests can compare a downloaded file with
        // them byte for byte.
        return Files.readAllBytes(file.toPath());
    }

    private static String md5(final byte[] data) throws Exception {
        // A signum of 1 keeps the number positive, and %032x pads leading zeros, so a digest
        // starting with 0x0a still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** Cuts the first answer for each of these paths after half its bytes, then serves as the CDN does. */
    private void cutFirstAnswers(final String... paths) {
        // The handler runs on server threads, so the set must be thread safe.
        final Set<String> toCut = ConcurrentHashMap.newKeySet();
        for (String path : paths)
            toCut.add("/" + path);
        // HttpServer throws if a context already exists for the path, so the default handler is
        // removed first.
        server.removeContext("/");
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().toString();
            // remove returns true only the first time, so the second request for the same path
            // gets the normal full answer.
            if (!toCut.remove(path)) {
                cdn.handle(exchange);
                return;
            }
            cdn.requests.add(path + " (cut)");
            final byte[] body = Files.readAllBytes(new File(cdnRoot, path.substring(1)).toPath());
            // The full length is declared but only half the bytes are written before closing. For
            // a 3000-byte APK the client gets 1500 bytes and a short body.
            exchange.sendResponseHeaders(200, body.length);
            final OutputStream os = exchange.getResponseBody();
            os.write(body, 0, body.length / 2);
            os.flush();
            exchange.close();
        });
    }

    @Test
    public void startAsksCdnForApkVersionAndMakesStorageFolders() throws Exception {
        serve(VERSION, "<apk ver=\"4\"/>");
        assertEquals("com.renbevo.renbevo.uc", RunGame.startGame().get().getPackageName());
        // The version check runs asynchronously, so this polls for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !UpdateApk.httpGetApkVersFinish; i++)
            Thread.sleep(50);
        assertTrue(cdn.requests.contains("/" + VERSION));
        assertTrue(new File(UpdateResource.savePath, "ui").isDirectory());
        assertTrue(new File(UpdateResource.savePath, "sound").isDirectory());
    }

    @Test
    public void newerApkIsDownloadedAndHandedToInstaller() throws Exception {
        serve(VERSION, "<apk name=\"renbevo\" ver=\"5\"/>");
        final byte[] apk = serve("192/renbevo.apk", "APK".repeat(1000));
        // The old file (6000 bytes) is longer than the new APK (3000 bytes). Equal bytes
        // afterwards show the download replaced it rather than appending to it or partly
        // overwriting it.
        final File older = new File(new File(UpdateResource.savePath).getParentFile(), "Download/renbevo.apk");
        older.getParentFile().mkdirs();
        Files.write(older.toPath(), "OLD".repeat(2000).getBytes(StandardCharsets.UTF_8));
        final Cocos2dxActivity activity = RunGame.startGame().get();
        assertTrue(RunGame.drawFrames(activity, 200).startsWith("installer started"));
        assertTrue(ShadowCocos2dxRenderer.calls.contains("updateApkInit"));

        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("file", intent.getData().getScheme());
        assertTrue(intent.getData().getPath().endsWith("/Download/renbevo.apk"));
        assertArrayEquals(apk, Files.readAllBytes(new File(intent.getData().getPath()).toPath()));
    }

    @Test
    public void chunkedVersionAnswerAndSlowApkAnswerStartOneDownload() throws Exception {
        final byte[] version = serve(VERSION, "<apk name=\"renbevo\" ver=\"5\"/>");
        final byte[] apk = serve("192/renbevo.apk", "APK".repeat(1000));
        final CountDownLatch apkAnswered = new CountDownLatch(1);
        server.removeContext("/");
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().toString().equals("/" + VERSION)) {
                // With length 0, HttpServer sends the body chunked without a Content-Length, so
                // the client must read to the end of the stream.
                exchange.sendResponseHeaders(200, 0); // no Content-Length: sent chunked
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(version);
                }
                return;
            }
            try {
                // The APK answer is held back until the test releases it, for at most 5 s.
                apkAnswered.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            cdn.handle(exchange);
        });

        final Cocos2dxActivity activity = RunGame.startGame().get();
        RunGame.drawFrames(activity, 20);
        // The clock moves past 10 s while the APK answer is still pending. The single
        // updateApkInit asserted below shows this delay must not start a second download.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // the APK answer is still awaited after 10 s
        RunGame.drawFrames(activity, 5);
        apkAnswered.countDown();
        assertTrue(RunGame.drawFrames(activity, 200).startsWith("installer started"));
        assertEquals(1, Collections.frequency(ShadowCocos2dxRenderer.calls, "updateApkInit"));
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(apk, Files.readAllBytes(new File(intent.getData().getPath()).toPath()));
    }

    @Test
    public void currentApkGoesOnToUpdateChangedResources() throws Exception {
        serve(VERSION, "<apk ver=\"4\"/>");
        final byte[] changed = serve("192/ui/changed.txt", "new content");
        final byte[] same = "kept".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(UpdateResource.savePath + "/ui/same.txt").toPath(), same);
        serve("192/md5.xml", "<md5><res name=\"ui/changed.txt\" md5=\"" + md5(changed) + "\"/>"
                + "<res name=\"ui/same.txt\" md5=\"" + md5(same) + "\"/></md5>");

        final Cocos2dxActivity activity = RunGame.startGame().get();
        assertEquals("the engine drew its first frame", RunGame.drawFrames(activity, 200));
        assertFalse(ShadowCocos2dxRenderer.calls.contains("updateApkInit"));
        assertTrue(cdn.requests.contains("/192/md5.xml"));
        // A new resource is requested with a Range header starting at byte 0.
        assertTrue(cdn.requests.contains("/192/ui/changed.txt bytes=0-"));
        assertArrayEquals(changed, Files.readAllBytes(new File(UpdateResource.savePath + "/ui/changed.txt").toPath()));
        // The local same.txt matches its MD5, so it must never be requested.
        for (String request : cdn.requests)
            assertFalse(request, request.contains("same.txt"));
    }

    @Test
    public void shortVersionReadIsRetriedAndCutDownloadResumes() throws Exception {
        serve(VERSION, "<apk name=\"renbevo\" ver=\"5\"/>");
        final byte[] apk = serve("192/renbevo.apk", "0123456789".repeat(300));
        // Both the version answer and the first APK answer are cut in half.
        cutFirstAnswers(VERSION, "192/renbevo.apk");

        final Cocos2dxActivity activity = RunGame.startGame().get();
        assertTrue(RunGame.drawFrames(activity, 200).startsWith("installer started"));
        // A short read of the version file is followed by updateApkWait with 1.
        assertTrue(ShadowCocos2dxRenderer.calls.contains("updateApkWait 1"));
        // The cut APK answer resumes where the data stopped: 3000 bytes cut to 1500 gives
        // "bytes=1500-".
        assertTrue(cdn.requests.toString(), cdn.requests.contains("/192/renbevo.apk bytes=" + apk.length / 2 + "-"));
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(apk, Files.readAllBytes(new File(intent.getData().getPath()).toPath()));
    }

    @Test
    public void resourcesOutsideSavePathOrMissingAreGivenUp() throws Exception {
        serve(VERSION, "<apk ver=\"4\"/>");
        serve("escape.txt", "outside");
        final byte[] after = serve("192/ui/after.txt", "after");
        // "../escape.txt" would resolve outside savePath, and "ui/missing.txt" gets a 404 on every
        // request.
        serve("192/md5.xml", "<md5><res name=\"../escape.txt\" md5=\"0\"/><res name=\"ui/missing.txt\" md5=\"0\"/>"
                + "<res name=\"ui/after.txt\" md5=\"" + md5(after) + "\"/></md5>");

        final Cocos2dxActivity activity = RunGame.startGame().get();
        assertEquals("the engine drew its first frame", RunGame.drawFrames(activity, 300));
        assertFalse(new File(new File(UpdateResource.savePath).getParentFile(), "escape.txt").exists());
        int missing = 0;
        for (String request : cdn.requests)
            if (request.startsWith("/192/ui/missing.txt"))
                missing++;
        // The missing file is requested six times in total before it is given up, with the retry
        // counters reset to 0. The file listed after it is still fetched.
        assertEquals(6, missing);
        assertArrayEquals(after, Files.readAllBytes(new File(UpdateResource.savePath + "/ui/after.txt").toPath()));
    }

    @Test
    public void effectIsPlayedOnceLoadedThenAtOnce() throws Exception {
        RunGame.startGame();
        // mSoundPool is a private static field, read through reflection.
        final Field poolField = Cocos2dxSound.class.getDeclaredField("mSoundPool");
        poolField.setAccessible(true);
        final SoundPool pool = (SoundPool) poolField.get(null);
        final String path = "/sdcard/renbevo/sound/hit.ogg";

        // The first play happens on another thread because it is expected to block until the pool
        // reports the file loaded.
        final Thread glThread = new Thread(() -> Cocos2dxSound.playEffect(path, false));
        glThread.start();
        // This polls for up to 100 × 20 ms = 2 s for the thread to block in WAITING.
        for (int i = 0; i < 100 && glThread.getState() != Thread.State.WAITING; i++)
            Thread.sleep(20);
        assertFalse(shadowOf(pool).wasPathPlayed(path));
        // Reporting the load as done should release the waiting thread, which then plays the
        // effect once.
        shadowOf(pool).notifyPathLoaded(path, true);
        glThread.join(5000);
        assertFalse(glThread.isAlive());
        assertEquals(1, shadowOf(pool).getPathPlaybacks(path).size());

        // The path is already loaded now, so this call plays at once on the test thread and the
        // count rises to 2.
        Cocos2dxSound.playEffect(path, true);
        assertEquals(2, shadowOf(pool).getPathPlaybacks(path).size());
    }

    @Test
    public void pauseAndResumeReachTheEngine() {
        final ActivityController<Cocos2dxActivity> controller = RunGame.startGame();
        // The calls recorded during setup are cleared, so only the lifecycle calls below are
        // compared, in order.
        ShadowCocos2dxRenderer.calls.clear();
        controller.pause();
        controller.resume();
        assertEquals("[pause, resume]", ShadowCocos2dxRenderer.calls.toString());
    }

    @Test
    public void accelerometerIsRotatedForTheScreen() {
        final Context context = RuntimeEnvironment.getApplication();
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // With a reading of (1, 2, 3), portrait should give (y, -x, z) = (2, -1, 3) and landscape
        // (-y, x, z) = (-2, 1, 3). z is unchanged in both.
        final float[] reading = { 1f, 2f, 3f };

        RuntimeEnvironment.setQualifiers("port");
        RunGame.startGame();
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
        // Changing the qualifiers turns the screen while the same listener stays registered, so
        // one sensor feeds both readings.
        RuntimeEnvironment.setQualifiers("land");
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());

        assertTrue(ShadowCocos2dxRenderer.calls.contains("accelerometer 2.0 -1.0 3.0"));
        assertTrue(ShadowCocos2dxRenderer.calls.contains("accelerometer -2.0 1.0 3.0"));
    }

    @Test
    public void typedKeysAndDeleteChangeTheEngineText() {
        final Cocos2dxActivity activity = RunGame.startGame().get();
        // H, I, DEL and O give "h", "hi", "h", then "ho". Delete goes to the renderer as
        // deleteBackward, and letters go through getUnicodeChar as lowercase.
        for (int key : new int[] { KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_O })
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        assertEquals("ho", activity.mRenderer.getContentText());
    }
}
