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
import android.media.SoundPool;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;

import callserver.CallServer;

/** Issue 3: a call through MainService and the server stand-in, from the quick call to its end. */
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

    /** A quick call as the menu opens it: confirmed, waited for, matched. */
    private WatingActivity quickCall(String phone) {
        AppHost.signedUp(phone);
        PreferenceUtil.savePref(AppHost.app(), "endTitle", "예전 목적지");
        Intent intent = new Intent(AppHost.app(), BaroCallActivity.class).putExtra("nowLocations", "37.5663/126.9779/10.0");
        BaroCallActivity baro = Robolectric.buildActivity(BaroCallActivity.class, intent).setup().get();
        AppHost.gpsFix(37.5663, 126.9779);
        TextView nowAddr = baro.findViewById(R.id.tv_nowaddr);
        until("the place", () -> nowAddr.getText().toString().contains("(서울특별시청 본관)"));
        baro.findViewById(R.id.btn_barocallrecept).performClick();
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

        MainActivity main = follow(MainActivity.class);
        assertEquals("0.0/0.0/999999", main.getIntent().getStringExtra("nowLocations"));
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

    /** With issue 8: each driver of the list gives the call up in turn, then the center ends it. */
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

    @Test
    public void newerServerVersionShowsTheUpdateDialog() throws Exception {
        CallServer newer = new CallServer(AppHost.PORT + 1, "2.10", Paths.get("stubs/server/places.tsv"));
        System.setProperty("server.port", "" + (AppHost.PORT + 1));
        try {
            AppHost.signedUp("01020000004");
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            until("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("업데이트 후 사용해주세요.", shadowOf(dialog).getMessage().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            assertNull(AppHost.nextScreen(3000));
        } finally {
            System.setProperty("server.port", "" + AppHost.PORT);
            newer.stop();
        }
    }
}
