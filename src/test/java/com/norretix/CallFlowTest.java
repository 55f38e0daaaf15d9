package com.norretix;

import static com.norretix.AppHost.follow;
import static com.norretix.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.norretix.util.PreferenceUtil;
import com.norretix.util.SoundPlayer;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.media.SoundPool;

import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.NaverMap;
import com.norretix.service.MainService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import callserver.CallServer;

/** A call through MainService and the server stand-in, from the quick call to its end. */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.grantPermissions();
        PreferenceUtil.m_Service = AppHost.service();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    /** The quick call screen as the menu opens it, once it shows what it found for the fix. */
    private BaroCallActivity baroCall(String phone, String nowLocations, double latitude, double longitude, String shown) {
        AppHost.signedUp(phone);
        Intent intent = new Intent(AppHost.app(), BaroCallActivity.class).putExtra("nowLocations", nowLocations);
        BaroCallActivity baro = Robolectric.buildActivity(BaroCallActivity.class, intent).setup().get();
        AppHost.gpsFix(latitude, longitude);
        TextView nowAddr = baro.findViewById(R.id.tv_nowaddr);
        until("the place", () -> nowAddr.getText().toString().contains(shown));
        return baro;
    }

    /** A quick call as the menu opens it: confirmed, waited for, matched. */
    private WatingActivity quickCall(String phone) {
        PreferenceUtil.savePref(AppHost.app(), "endTitle", "예전 목적지");
        baroCall(phone, "37.5663/126.9779/10.0", 37.5663, 126.9779, "(서울특별시청 본관)").findViewById(R.id.btn_barocallrecept).performClick();
        return follow(WatingActivity.class);
    }

    @Test
    public void quickCallIsMatchedAndTrackedToTheRideEnd() {
        WatingActivity wating = quickCall("01020000001");
        // the quick call carries no destination: the old title is gone
        assertEquals("", ((TextView) wating.findViewById(R.id.txt_endpointaddr)).getText().toString());

        DriverPntActivity driver = follow(DriverPntActivity.class);
        try (SQLiteDatabase db = AppHost.db(); Cursor c = db.rawQuery("SELECT title FROM target_tbl", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("서울특별시청 본관", c.getString(0));
        }
        TextView name = driver.findViewById(R.id.txt_drvname);
        until("the driver", () -> name.getText().toString().equals("김기사 기사님"));
        assertEquals("서울31사1234", ((TextView) driver.findViewById(R.id.txt_car_num)).getText().toString());
        // the car comes from the south-west: the camera frames it with the customer
        NaverMap map = ReflectionHelpers.getField(driver, "mNaverMap");
        until("the car and the customer framed", () -> ReflectionHelpers.<LatLng>getField(map, "cameraTarget").latitude < 37.5663);

        MainActivity main = follow(MainActivity.class);
        assertEquals("0.0/0.0/999999", main.getIntent().getStringExtra("nowLocations"));
    }

    /** From the menu without a fix: the fix that comes is the start, and a place with a name only is named. */
    @Test
    public void quickCallWithoutAFixTakesTheFixAsItsStart() {
        baroCall("01020000006", "0.0/0.0/999999", 37.5591, 126.9776, "서울특별시 중구 회현동\n(남대문시장)")
                .findViewById(R.id.btn_barocallrecept).performClick();
        follow(WatingActivity.class);
        assertEquals(37.5591f, PreferenceUtil.getFloatPref(AppHost.app(), "strLatitude"), 0.00001f);
        assertEquals(126.9776f, PreferenceUtil.getFloatPref(AppHost.app(), "strLongitude"), 0.00001f);
    }

    /** GPS off at the start: the dialog's settings, back with GPS on, and the place is found. */
    @Test
    public void quickCallLooksUpThePlaceOnceGpsIsTurnedOn() {
        AppHost.signedUp("01020000007");
        LocationManager lm = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Intent intent = new Intent(AppHost.app(), BaroCallActivity.class).putExtra("nowLocations", "37.5663/126.9779/10.0");
        ActivityController<BaroCallActivity> baro = Robolectric.buildActivity(BaroCallActivity.class, intent).setup();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        baro.pause().resume();
        AppHost.gpsFix(37.5663, 126.9779);
        TextView nowAddr = baro.get().findViewById(R.id.tv_nowaddr);
        until("the place", () -> nowAddr.getText().toString().contains("(서울특별시청 본관)"));
    }

    /** The lookup fails: the screen offers the destination call instead of waiting on. */
    @Test
    public void quickCallWithoutTheServerOffersTheDestinationCall() {
        System.setProperty("server.port", "" + (AppHost.PORT + 3)); // nothing listens there
        try {
            baroCall("01020000008", "37.5663/126.9779/10.0", 37.5663, 126.9779, "고객님의 위치확인이 불가하여");
        } finally {
            System.setProperty("server.port", "" + AppHost.PORT);
        }
    }

    /** The server refuses a second live call of the phone; confirming again asks again. */
    @Test
    public void refusedQuickCallCanBeConfirmedAgain() {
        assertEquals("suc", MainService.request("POST", "https://api.callcenter.example/was42/call/recept?phone=01020000009&x0=126.9779&y0=37.5663"));
        BaroCallActivity baro = baroCall("01020000009", "37.5663/126.9779/10.0", 37.5663, 126.9779, "(서울특별시청 본관)");
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a second tap within a second is ignored
            baro.findViewById(R.id.btn_barocallrecept).performClick();
            until("the refusal", () -> !baro.receptThread.isAlive());
        }
        assertNull(AppHost.nextScreen(0));
    }

    /** A driver screen that is gone no longer acts on what the service reports. */
    @Test
    public void driverScreenThatIsGoneNoLongerOpensScreens() {
        quickCall("01020000010");
        DriverPntActivity driver = follow(DriverPntActivity.class);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(driver);
        // the ride would have ended meanwhile
        assertNull(AppHost.nextScreen(5000));
    }

    /** A cancel that doesn't reach the server leaves the ride on, to its end. */
    @Test
    public void cancelThatFailsLeavesTheRideOn() {
        quickCall("01020000011");
        DriverPntActivity driver = follow(DriverPntActivity.class);
        driver.findViewById(R.id.btn_driver_cancel).performClick();
        PopupOK popup = AppHost.popup(driver, PopupOK.class);
        popup.findViewById(R.id.btn_popup_yes).performClick();
        System.setProperty("server.port", "" + (AppHost.PORT + 3)); // nothing listens there
        try {
            AppHost.answer(driver, popup);
            assertNull(AppHost.nextScreen(3000));
        } finally {
            System.setProperty("server.port", "" + AppHost.PORT);
        }
        follow(MainActivity.class);
    }

    @Test
    public void cancelWhileWaitingReachesCancelWaitAndMain() {
        WatingActivity wating = quickCall("01020000002");
        TextView loading = wating.findViewById(R.id.txt_loading);
        // the ids come with the first waiting reply; only then can the call be cancelled
        until("the waiting reply", () -> loading.getText().toString().endsWith(".."));
        wating.findViewById(R.id.btn_wating_call_cancel).performClick();
        PopupOK popup = AppHost.popup(wating, PopupOK.class);
        popup.findViewById(R.id.btn_popup_yes).performClick();
        AppHost.answer(wating, popup);

        follow(CancelWaitActivity.class);
        MainActivity main = follow(MainActivity.class);
        assertEquals("0.0/0.0/999999", main.getIntent().getStringExtra("nowLocations"));
    }

    /** Each driver of the list gives the call up in turn, then the center ends it. */
    @Test
    public void driversWhoGiveUpLeadToRematchesUntilTheCallEnds() throws Exception {
        quickCall("01020000003");
        for (String driverName : new String[]{"김기사", "이기사", "박기사"}) {
            DriverPntActivity driver = follow(DriverPntActivity.class);
            TextView name = driver.findViewById(R.id.txt_drvname);
            until("the driver", () -> name.getText().toString().equals(driverName + " 기사님"));

            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.PORT + "/operator/giveup?phone=01020000003").openConnection();
            assertEquals(200, conn.getResponseCode());
            conn.disconnect();
            // call_state 3 -> the service asks the call state again -> waiting: back to WatingActivity
            if (!driverName.equals("박기사")) follow(WatingActivity.class);
        }
        // the third "9/collid/spcid" reply of the ended call
        MainActivity main = follow(MainActivity.class);
        assertEquals("0.0/0.0/999999", main.getIntent().getStringExtra("nowLocations"));
        SoundPool sounds = ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.call_cancel));
    }

    @Test
    public void matchInTheBackgroundIsNotified() {
        WatingActivity wating = quickCall("01020000005");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(wating);
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        until("the notification", () -> shadowOf(nm).getNotification(1000) != null);
        assertEquals("배차를 성공하였습니다. 지금 확인해주세요", shadowOf(shadowOf(nm).getNotification(1000)).getContentText());
        assertNull(AppHost.nextScreen(0));
    }

    /** A newer version blocks the start; a reply that is not a version lets it go on. */
    @Test
    public void newerServerVersionShowsTheUpdateDialog() throws Exception {
        CallServer newer = new CallServer(AppHost.PORT + 1, "2.10", Paths.get("stubs/server/places.tsv"));
        CallServer odd = new CallServer(AppHost.PORT + 2, "점검중", Paths.get("stubs/server/places.tsv"));
        System.setProperty("server.port", "" + (AppHost.PORT + 1));
        try {
            AppHost.signedUp("01020000004");
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            until("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("업데이트 후 사용해주세요.", shadowOf(dialog).getMessage().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            assertNull(AppHost.nextScreen(3000));

            System.setProperty("server.port", "" + (AppHost.PORT + 2));
            Robolectric.buildActivity(IntroActivity.class).setup();
            assertEquals(MainActivity.class.getName(), AppHost.nextScreen(30000).getComponent().getClassName());
        } finally {
            System.setProperty("server.port", "" + AppHost.PORT);
            newer.stop();
            odd.stop();
        }
    }
}
