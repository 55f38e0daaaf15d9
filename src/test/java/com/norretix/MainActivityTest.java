package com.norretix;

import static com.norretix.AppHost.follow;
import static com.norretix.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.norretix.service.MainService;
import com.norretix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The destination call, its lists, favorites, the menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The MainService setUp gets from AppHost; tests compare it with PreferenceUtil.m_Service or
     * install it there themselves.
     */
    MainService service;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the rows a test inserts afterwards are the only seeded data it
        // reads.
        AppHost.reset();
        AppHost.grantPermissions();
        service = AppHost.service();
        // after the login nothing else has started the service
        PreferenceUtil.OnFirstSet = true;
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    /**
     * Signs the phone up and opens the screen at a fix given as "latitude/longitude/third value".
     * It waits until the start label shows the looked-up address, for example "서울특별시 중구 명동" for
     * 37.5663/126.9779. Taps made after this therefore act on a known start.
     */
    private MainActivity main(String phone) {
        AppHost.signedUp(phone);
        Intent intent = new Intent(AppHost.app(), MainActivity.class).putExtra("nowLocations", "37.5663/126.9779/10.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView start = main.findViewById(R.id.tv_main_startaddr);
        until("the start's address", () -> start.getText().toString().equals("출발지: 서울특별시 중구 명동"));
        return main;
    }

    /** Taps a row's first item, laid out as on the screen. */
    private static void tapFirst(RecyclerView row) {
        // RecyclerView makes view holders only while laying out; without this measure and layout,
        // findViewHolderForAdapterPosition(0) gives null and the click throws.
        row.measure(0, 0);
        row.layout(0, 0, 1000, 200);
        row.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    private static int count(String table) {
        // Counts by reading every row; both cursor and database are closed when the method
        // returns.
        try (SQLiteDatabase db = AppHost.db(); Cursor c = db.rawQuery("SELECT * FROM " + table, null)) {
            return c.getCount();
        }
    }

    /** A ride WatingActivity has kept in the history. */
    private static void pastRide() {
        try (SQLiteDatabase db = AppHost.db()) {
            // Title, addresses and coordinates here are what later tests expect to see: "코엑스" as
            // the destination name and 37.5115 as endLatitude.
            db.execSQL("INSERT INTO target_tbl(date, time, title, addr1, addr2, latitude, longitude) VALUES (?,?,?,?,?,?,?)",
                    new Object[]{"18-12-2026", "09:00:00", "코엑스", "서울특별시 강남구 영동대로 513", "코엑스", "37.5115", "127.0595"});
        }
    }

    @Test
    public void destinationFromTheHistoryIsCalled() {
        pastRide();
        MainActivity main = main("01040000001");
        // MainActivity leaves the service from setUp in PreferenceUtil.m_Service.
        assertEquals(service, PreferenceUtil.m_Service);
        // Picking the past ride makes it the destination; the start comes from main()'s lookup, as
        // the asserts below show.
        tapFirst(main.findViewById(R.id.rv_main_history));
        main.findViewById(R.id.btn_main_call).performClick();

        WatingActivity wating = follow(WatingActivity.class);
        assertEquals("코엑스", ((TextView) wating.findViewById(R.id.txt_endpointaddr)).getText().toString());
        assertEquals("서울특별시 중구 명동", ((TextView) wating.findViewById(R.id.txt_startpointaddr)).getText().toString());
        assertEquals(37.5115f, PreferenceUtil.getFloatPref(wating, "endLatitude"), 0.00001f);
    }

    @Test
    public void typedDestinationIsCalledAndKeptAmongRecentSearches() {
        MainActivity main = main("01040000002");
        main.findViewById(R.id.btn_main_call).performClick();
        // With no destination typed, the call stops at a toast and starts no screen.
        assertEquals("목적지를 입력해주세요.", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.nextScreen(0));

        ((EditText) main.findViewById(R.id.edt_main_endaddr)).setText("부산역 광장");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a second tap within a second is ignored
        main.findViewById(R.id.btn_main_call).performClick();
        WatingActivity wating = follow(WatingActivity.class);
        assertEquals("부산역 광장", ((TextView) wating.findViewById(R.id.txt_endpointaddr)).getText().toString());
        // The typed destination is stored as exactly one recent-search row.
        assertEquals(1, count("recent_search"));
    }

    @Test
    public void recentSearchDeleteRemovesItsRow() {
        try (SQLiteDatabase db = AppHost.db()) {
            for (String place : new String[]{"강남역", "서울역"}) {
                db.execSQL("INSERT INTO recent_search(rs_title, rs_addr, latitude, longitude) VALUES (?,?,?,?)", new Object[]{place, place, "0.0", "0.0"});
            }
        }
        ListView recent = main("01040000003").findViewById(R.id.lv_main_recent);
        assertEquals(2, recent.getAdapter().getCount());
        // getView builds a fresh row; its delete button shrinks both the adapter (2 to 1) and the
        // table.
        recent.getAdapter().getView(0, null, recent).findViewById(R.id.btn_rsdelete).performClick();
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals(1, count("recent_search"));
    }

    @Test
    public void favoriteIsDeletedThroughThePopup() {
        try (SQLiteDatabase db = AppHost.db()) {
            String sql = "INSERT INTO favorites(fav_name, addr1, date, addr2, latitude, longitude) VALUES (?,?,?,?,?,?)";
            db.execSQL(sql, new Object[]{"집", "서울특별시 중구", "2026-12-01 10:00", "세종대로 110", "37.5663", "126.9779"});
            db.execSQL(sql, new Object[]{"회사", "서울특별시 강남구", "2026-12-02 10:00", "영동대로 513", "37.5115", "127.0595"});
        }
        main("01040000004").findViewById(R.id.btn_main_favorite).performClick();
        FavoriteActivity favorite = follow(FavoriteActivity.class);
        ListView list = favorite.findViewById(R.id.lv_favorite);
        assertEquals(2, list.getAdapter().getCount());

        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_fav_delete).performClick();
        // The yes tap alone is not checked; deletion is asserted only after AppHost.answer hands
        // the popup back to FavoriteActivity.
        PopupDeleteOK popup = AppHost.popup(favorite, PopupDeleteOK.class);
        popup.findViewById(R.id.btn_popup_yes).performClick();
        AppHost.answer(favorite, popup);
        assertEquals("정상적으로 삭제되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, count("favorites"));
    }

    @Test
    public void destinationFromTheHistoryIsSavedAndListedAmongFavorites() {
        pastRide();
        MainActivity main = main("01040000007");
        // Without a chosen destination, adding a favorite only toasts and writes no row.
        main.findViewById(R.id.btn_main_addfavorite).performClick();
        assertEquals("목적지를 입력해주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("favorites"));

        tapFirst(main.findViewById(R.id.rv_main_history));
        main.findViewById(R.id.btn_main_addfavorite).performClick();
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rv_main_favorite)).getAdapter().getItemCount());
        try (SQLiteDatabase db = AppHost.db(); Cursor c = db.rawQuery("SELECT addr1, addr2, date, latitude, longitude FROM favorites", null)) {
            c.moveToFirst();
            // addr2 is stored empty (the "||"). The date column is checked only by its shape,
            // since the test does not fix its value.
            assertEquals("서울특별시 강남구 영동대로 513||37.5115|127.0595", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(3) + "|" + c.getString(4));
            assertTrue(c.getString(2).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        }

        main.findViewById(R.id.btn_main_favorite).performClick();
        ListView list = follow(FavoriteActivity.class).findViewById(R.id.lv_favorite);
        // The favorite is listed under the ride's title as its name.
        assertEquals("코엑스", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_fav_savename)).getText().toString());
    }

    /** Renamed in FavoriteActivity, then picked on the destination screen for a call. */
    @Test
    public void favoriteRenamedThroughItsRowIsCalledUnderItsNewName() {
        try (SQLiteDatabase db = AppHost.db()) {
            db.execSQL("INSERT INTO favorites(fav_name, addr1, date, addr2, latitude, longitude) VALUES (?,?,?,?,?,?)",
                    new Object[]{"집", "서울특별시 중구", "2026-12-01 10:00", "세종대로 110", "37.5663", "126.9779"});
        }
        MainActivity main = main("01040000008");
        main.findViewById(R.id.btn_main_favorite).performClick();
        // MainActivity is paused here and resumed at 508, so its resume runs after the rename and
        // the favorites row can show the new name.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        FavoriteActivity favorite = follow(FavoriteActivity.class);
        ListView list = favorite.findViewById(R.id.lv_favorite);
        View row = list.getAdapter().getView(0, null, list);
        // The update button is tapped before and after the new name is typed; the save toast is
        // expected only after the second tap.
        row.findViewById(R.id.btn_fav_update).performClick();
        ((EditText) row.findViewById(R.id.edt_fav_savename)).setText("우리 집");
        row.findViewById(R.id.btn_fav_update).performClick();
        assertEquals("정상적으로 수정되었습니다.", ShadowToast.getTextOfLatestToast());
        // A fresh getView reads the renamed item from the adapter.
        assertEquals("우리 집", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_fav_savename)).getText().toString());
        try (SQLiteDatabase db = AppHost.db(); Cursor c = db.rawQuery("SELECT fav_name FROM favorites", null)) {
            c.moveToFirst();
            assertEquals("우리 집", c.getString(0));
        }

        favorite.findViewById(R.id.btn_favatv_cancel).performClick();
        // After FavoriteActivity closes, the renamed favorite is tapped, and its new name and
        // coordinates must reach the waiting screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        tapFirst(main.findViewById(R.id.rv_main_favorite));
        main.findViewById(R.id.btn_main_call).performClick();
        WatingActivity wating = follow(WatingActivity.class);
        assertEquals("우리 집", ((TextView) wating.findViewById(R.id.txt_endpointaddr)).getText().toString());
        assertEquals(37.5663f, PreferenceUtil.getFloatPref(wating, "endLatitude"), 0.00001f);
    }

    @Test
    public void menuOpensTheQuickCallOnce() {
        main("01040000005").findViewById(R.id.btn_main_menu).performClick();
        MainMenuActivity menu = follow(MainMenuActivity.class);
        AppHost.gpsFix(37.5547, 126.9707);
        menu.findViewById(R.id.btn_barocall).performClick();
        // Two taps in a row still start just one BaroCallActivity, as the null from nextScreen(0)
        // at the end confirms.
        menu.findViewById(R.id.btn_barocall).performClick();
        BaroCallActivity baro = follow(BaroCallActivity.class);
        // The fix given before the tap becomes nowLocations, with 10.0 as its third field.
        assertEquals("37.5547/126.9707/10.0", baro.getIntent().getStringExtra("nowLocations"));
        assertNull(AppHost.nextScreen(0));
    }

    @Test
    public void quickCallWithoutAPlaceLeadsHereAndTheServiceFixIsTheStart() {
        // Unlike setUp, OnFirstSet is false here, and the service is installed in PreferenceUtil
        // before the quick call screen opens.
        PreferenceUtil.OnFirstSet = false;
        PreferenceUtil.m_Service = service;
        AppHost.signedUp("01040000006");
        Intent intent = new Intent(AppHost.app(), BaroCallActivity.class).putExtra("nowLocations", "36.0/128.0/10.0");
        BaroCallActivity baro = Robolectric.buildActivity(BaroCallActivity.class, intent).setup().get();
        AppHost.gpsFix(36.0, 128.0);
        TextView nowAddr = baro.findViewById(R.id.tv_nowaddr);
        // This fix finds no place, so the screen shows the fallback text instead of an address.
        until("no place", () -> nowAddr.getText().toString().startsWith("고객님의 위치확인이 불가하여"));
        baro.findViewById(R.id.btn_barocallrecept).performClick();

        MainActivity main = follow(MainActivity.class);
        // The fix that arrives after MainActivity opens becomes its start, shown once looked up.
        AppHost.gpsFix(37.5547, 126.9707);
        TextView start = main.findViewById(R.id.tv_main_startaddr);
        until("the fix's address", () -> start.getText().toString().equals("출발지: 서울특별시 용산구 남영동"));
    }
}
