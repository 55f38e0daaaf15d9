package com.norretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.norretix.service.MainService;
import com.norretix.util.PreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import callserver.CallServer;

/**
 * Plays the phone around the app for the tests and the start command: the server stand-in on
 * the port surefire sets, the app's https hosts routed to it, the service the system would start
 * and bind, the user's permissions and the screens the app opens.
 */
public class AppHost {
    static final int PORT = Integer.getInteger("server.port", 18042);
    static final String[] PERMISSIONS = {"android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_NUMBERS", "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE", "android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    static ServiceController<MainService> serviceController;

    /**
     * Once per JVM, whatever class loader runs this: the stand-in listens on PORT and every https
     * URL goes to the port named by the server.port property (this machine has no other network).
     */
    static void startServer() throws IOException {
        if (System.getProperty("callserver.up") != null) return;
        new CallServer(PORT, "2.05", Paths.get("stubs/server/places.tsv"));
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http", "127.0.0.1", Integer.getInteger("server.port", PORT), u.getFile()).openConnection();
            }
        });
        System.setProperty("callserver.up", "true");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh start: no process-wide state, the asset database as installed. */
    static void reset() throws IOException {
        startServer();
        PreferenceUtil.OnFirstSet = false;
        PreferenceUtil.m_Service = null;
        PreferenceUtil.g_MainIntent = null;
        File db = new File("/data/data/" + app().getPackageName() + "/databases/history_db_01.db");
        db.getParentFile().mkdirs();
        Files.copy(Paths.get("src/main/assets/history_db_01.db"), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Ends what the service polls, so nothing reaches the next test. */
    static void tearDown() {
        if (serviceController != null) serviceController.destroy();
        serviceController = null;
        ShadowLooper.idleMainLooper();
    }

    static SQLiteDatabase db() {
        return SQLiteDatabase.openDatabase("/data/data/" + app().getPackageName() + "/databases/history_db_01.db", null, SQLiteDatabase.OPEN_READWRITE);
    }

    static void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    /** The user's answers to the consent and login screens. */
    static void signedUp(String phone) {
        PreferenceUtil.savePref(app(), "personal_agree", true);
        PreferenceUtil.savePref(app(), "renew_update", true);
        PreferenceUtil.savePref(app(), "user_phone_num", phone);
    }

    /** What the system does for startForegroundService and bindService: the running service. */
    static MainService service() {
        serviceController = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        MainService service = serviceController.get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MainService.class), service.onBind(null));
        return service;
    }

    static void gpsFix(double latitude, double longitude) {
        LocationManager lm = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** One second of the main looper's clock, and a moment for the app's worker threads. */
    private static void tick() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper, one second of its clock at a time, until the condition holds. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            tick();
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The next screen the app opens, whichever that is; null when it opens none in the time given.
     * The system's permission dialogs are passed over: the permissions are granted beforehand.
     */
    static Intent nextScreen(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) return next;
            }
            tick();
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Waits for the app to open the given screen next, and shows it. */
    static <T extends Activity> T follow(Class<T> screen) {
        Intent next = nextScreen(30000);
        assertNotNull("no screen opened, expected " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Shows the screen the activity opened for a result, and hands its result back. */
    static <T extends Activity> T popup(Activity from, Class<T> screen) {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), asked.intent.getComponent().getClassName());
        shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(screen, asked.intent).setup().get();
    }

    static void answer(Activity from, Activity popup) {
        shadowOf(from).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
    }
}
