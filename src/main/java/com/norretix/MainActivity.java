package com.norretix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norretix.data.FavoriteAdapter;
import com.norretix.data.FavoriteData;
import com.norretix.data.GPSInfoData;
import com.norretix.data.HistoryAdapter;
import com.norretix.data.HistoryData;
import com.norretix.data.RecentSearchAdapter;
import com.norretix.data.RecentSearchData;
import com.norretix.service.MainService;
import com.norretix.util.OnSingleClickListener;
import com.norretix.util.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 목적지콜: the start comes from the "nowLocations" extra or the service's first fix, the
 * destination is typed or picked from the favorites, the history or the recent searches, and the
 * call goes out as BaroCallActivity's does, with the end point. The destination can be saved
 * among the favorites.
 */
public class MainActivity extends AppCompatActivity {
    private String dbName = "history_db_01.db";
    SQLiteDatabase db;
    MainService m_Service;
    boolean isService = false;

    private TextView tv_startAddr;
    private EditText edt_endAddr;
    private Button btn_call, btn_favorite, btn_menu, btn_addFavorite;

    private FavoriteAdapter favoriteAdapter = new FavoriteAdapter();
    private HistoryAdapter historyAdapter = new HistoryAdapter();
    private RecentSearchAdapter recentSearchAdapter;
    private ArrayList<FavoriteData> fvData = new ArrayList<>();
    private ArrayList<HistoryData> htData = new ArrayList<>();
    private ArrayList<RecentSearchData> rsData = new ArrayList<>();

    // 출발지, 목적지 정보
    private GPSInfoData gpsInfo = new GPSInfoData();
    private boolean isStartLoc = false;

    private long backKeyPressedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tv_startAddr = findViewById(R.id.tv_main_startaddr);
        edt_endAddr = findViewById(R.id.edt_main_endaddr);
        btn_call = findViewById(R.id.btn_main_call);
        btn_favorite = findViewById(R.id.btn_main_favorite);
        btn_menu = findViewById(R.id.btn_main_menu);
        btn_addFavorite = findViewById(R.id.btn_main_addfavorite);

        // "0.0/0.0/999999" means no position yet: the service's first fix is taken then.
        String nowLoc = getIntent().getStringExtra("nowLocations");
        if (nowLoc != null) {
            String[] sloc = nowLoc.split("/");
            if (!sloc[0].equals("0.0") || !sloc[1].equals("0.0")) setStart(sloc[0], sloc[1]);
        }

        if (PreferenceUtil.OnFirstSet) {
            PreferenceUtil.OnFirstSet = false;
            PreferenceUtil.set_MainIntent(this, MainActivity.class);
            _start_service();
        } else {
            m_Service = PreferenceUtil.m_Service;
            m_Service.registerCallback(mCallback);
        }

        RecyclerView rv_favorite = findViewById(R.id.rv_main_favorite);
        rv_favorite.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        favoriteAdapter.setData(fvData);
        favoriteAdapter.setOnItemClicklistener((v, position) -> setEnd(favoriteAdapter.getFavName(position),
                favoriteAdapter.getAddr1(position), favoriteAdapter.getLatitude(position), favoriteAdapter.getLongitude(position)));
        rv_favorite.setAdapter(favoriteAdapter);

        RecyclerView rv_history = findViewById(R.id.rv_main_history);
        rv_history.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        historyAdapter.setData(htData);
        historyAdapter.setOnItemClicklistener((v, position) -> setEnd(historyAdapter.getTitle(position),
                historyAdapter.getAddr1(position), historyAdapter.getLatitude(position), historyAdapter.getLongitude(position)));
        rv_history.setAdapter(historyAdapter);

        ListView lv_recent = findViewById(R.id.lv_main_recent);
        recentSearchAdapter = new RecentSearchAdapter(this, rsData);
        recentSearchAdapter.setRSListener(idx -> {
            db = SQLiteDatabase.openDatabase("/data/data/" + getPackageName() + "/databases/" + dbName, null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("DELETE FROM recent_search WHERE idx = ?", new Object[]{idx});
            db.close();
            Toast.makeText(getApplicationContext(), "정상적으로 삭제되었습니다.", Toast.LENGTH_SHORT).show();
            getLists();
        });
        lv_recent.setOnItemClickListener((parent, view, position, id) -> {
            RecentSearchData rs = rsData.get(position);
            setEnd(rs.getRs_title(), rs.getRs_addr(), rs.getLatitude(), rs.getLongitude());
        });
        lv_recent.setAdapter(recentSearchAdapter);

        btn_favorite.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, FavoriteActivity.class)));
        btn_menu.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, MainMenuActivity.class)));

        // Saves the destination as chosen now; a typed one has no position, as in the call.
        btn_addFavorite.setOnClickListener(v -> {
            String endText = edt_endAddr.getText().toString().trim();
            if (endText.equals("")) {
                Toast.makeText(getApplicationContext(), "목적지를 입력해주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
            boolean typed = !endText.equals(gpsInfo.getEndTitle());
            db = SQLiteDatabase.openDatabase("/data/data/" + getPackageName() + "/databases/" + dbName, null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("INSERT INTO favorites(fav_name, addr1, addr2, date, latitude, longitude) VALUES (?,?,?,?,?,?)",
                    new Object[]{endText, typed ? endText : gpsInfo.getEndAddress(), "", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()),
                            typed ? "0.0" : gpsInfo.getEndLatitude(), typed ? "0.0" : gpsInfo.getEndLongitude()});
            db.close();
            getLists();
        });

        btn_call.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                String endText = edt_endAddr.getText().toString().trim();
                if (endText.equals("")) {
                    Toast.makeText(getApplicationContext(), "목적지를 입력해주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!isStartLoc) {
                    Toast.makeText(getApplicationContext(), "고객님의 현재위치를 찾고있습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A typed destination has no position; it is kept among the recent searches.
                if (!endText.equals(gpsInfo.getEndTitle())) {
                    gpsInfo.setEndTitle(endText);
                    gpsInfo.setEndAddress(endText);
                    gpsInfo.setEndLatitude("0.0");
                    gpsInfo.setEndLongitude("0.0");
                    db = SQLiteDatabase.openDatabase("/data/data/" + getPackageName() + "/databases/" + dbName, null, SQLiteDatabase.OPEN_READWRITE);
                    db.execSQL("DELETE FROM recent_search WHERE rs_title = ?", new Object[]{endText});
                    db.execSQL("INSERT INTO recent_search(rs_title, rs_addr, latitude, longitude) VALUES (?,?,?,?)",
                            new Object[]{endText, endText, "0.0", "0.0"});
                    db.close();
                }
                // The same keys BaroCallActivity saves, with the end point.
                PreferenceUtil.savePref(getBaseContext(), "strAddress", gpsInfo.getStartAddress());
                PreferenceUtil.savePref(getBaseContext(), "strTitle", "");
                PreferenceUtil.savePref(getBaseContext(), "strLatitude", Float.parseFloat(gpsInfo.getStartLatitude()));
                PreferenceUtil.savePref(getBaseContext(), "strLongitude", Float.parseFloat(gpsInfo.getStartLongitude()));
                PreferenceUtil.savePref(getBaseContext(), "endAddress", gpsInfo.getEndAddress());
                PreferenceUtil.savePref(getBaseContext(), "endTitle", gpsInfo.getEndTitle());
                PreferenceUtil.savePref(getBaseContext(), "endLatitude", Float.parseFloat(gpsInfo.getEndLatitude()));
                PreferenceUtil.savePref(getBaseContext(), "endLongitude", Float.parseFloat(gpsInfo.getEndLongitude()));
                new Thread(new ReceptThread()).start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // FavoriteActivity may have deleted rows meanwhile.
        getLists();
    }

    private void setEnd(String title, String addr, String latitude, String longitude) {
        gpsInfo.setEndTitle(title);
        gpsInfo.setEndAddress(addr);
        gpsInfo.setEndLatitude(latitude);
        gpsInfo.setEndLongitude(longitude);
        edt_endAddr.setText(title);
    }

    /**
     * Sets the start and looks its address up with the same pointAddr request BaroCallActivity
     * sends.
     */
    private void setStart(String latitude, String longitude) {
        isStartLoc = true;
        gpsInfo.setStartLatitude(latitude);
        gpsInfo.setStartLongitude(longitude);
        gpsInfo.setStartAddress("");
        new Thread(() -> {
            String json = MainService.request("GET", "https://api.callcenter.example/was42/call/search/pointAddr?x=" + longitude + "&y=" + latitude);
            String addr = findAddress(json);
            runOnUiThread(() -> {
                gpsInfo.setStartAddress(addr);
                tv_startAddr.setText(addr.equals("") ? "출발지 주소를 찾을 수 없습니다." : "출발지: " + addr);
            });
        }).start();
    }

    /**
     * Reads the address as BaroCallActivity does: the last feature's hpnuname, else pnuname, else
     * rpnuname; "" when there is none.
     */
    private static String findAddress(String json) {
        try {
            JSONObject body = new JSONObject(json).getJSONObject("body");
            if (body.length() == 0) return "";
            JSONArray features = body.getJSONObject("geojson").getJSONArray("features");
            String hPnuName = "", rPnuName = "", pNuName = "";
            for (int k = 0; k < features.length(); k++) {
                JSONObject properties = features.getJSONObject(k).getJSONObject("properties");
                if (!properties.isNull("hpnuname")) hPnuName = properties.getString("hpnuname");
                if (!properties.isNull("rpnuname")) rPnuName = properties.getString("rpnuname");
                if (!properties.isNull("pnuname")) pNuName = properties.getString("pnuname");
            }
            if (!hPnuName.trim().equals("")) return hPnuName;
            return pNuName.trim().equals("") ? rPnuName : pNuName;
        } catch (Exception e) {
            Log.e("findAddress", "" + json);
            return "";
        }
    }

    private void getLists() {
        fvData.clear();
        htData.clear();
        rsData.clear();
        db = SQLiteDatabase.openDatabase("/data/data/" + getPackageName() + "/databases/" + dbName, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("SELECT * FROM favorites", null);
        while (cursor.moveToNext()) {
            fvData.add(new FavoriteData(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6)));
        }
        cursor.close();
        cursor = db.rawQuery("SELECT * FROM target_tbl ORDER BY idx desc", null);
        while (cursor.moveToNext()) {
            htData.add(new HistoryData(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7)));
        }
        cursor.close();
        cursor = db.rawQuery("SELECT * FROM recent_search ORDER BY idx desc", null);
        while (cursor.moveToNext()) {
            rsData.add(new RecentSearchData(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        db.close();
        favoriteAdapter.updateFavoriteList(fvData);
        historyAdapter.notifyDataSetChanged();
        recentSearchAdapter.updateRecentSearchesList(rsData);
    }

    class ReceptThread implements Runnable {
        @Override
        public void run() {
            // The same request as BaroCallActivity's ReceptThread, read back from the same keys,
            // the texts URL-encoded.
            Context c = getApplicationContext();
            String url = "https://api.callcenter.example/was42/call/recept?code=1042&phone=" + PreferenceUtil.getStringPref(c, "user_phone_num")
                    + "&x0=" + PreferenceUtil.getFloatPref(c, "strLongitude", 0)
                    + "&y0=" + PreferenceUtil.getFloatPref(c, "strLatitude", 0)
                    + "&poi0=" + Uri.encode(PreferenceUtil.getStringPref(c, "strAddress"))
                    + "&x1=" + PreferenceUtil.getFloatPref(c, "endLongitude", 0)
                    + "&y1=" + PreferenceUtil.getFloatPref(c, "endLatitude", 0)
                    + "&poi1=" + Uri.encode(PreferenceUtil.getStringPref(c, "endAddress", ""))
                    + "&comment=" + Uri.encode(PreferenceUtil.getStringPref(c, "strTitle", ""))
                    + "&ePoi0=" + Uri.encode(PreferenceUtil.getStringPref(c, "endAddress", ""));
            String retCode = MainService.request("POST", url);
            if (retCode != null && retCode.startsWith("suc")) {
                startActivity(new Intent(MainActivity.this, WatingActivity.class));
                finish();
            } else {
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "콜 접수에 실패하였습니다.", Toast.LENGTH_SHORT).show());
            }
        }
    }

    private MainService.maincallback mCallback = new MainService.maincallback() {
        @Override
        public void serviceState(int state, String reply) {
            Log.e("Main] state", state + " / " + reply);
        }

        @Override
        public void serviceDrvState(int state, String reply) {
            Log.e("Main] DrvState", state + " / " + reply);
        }

        @Override
        public void getLocations(Location location) {
            if (!isStartLoc) setStart("" + location.getLatitude(), "" + location.getLongitude());
        }

        @Override
        public void serviceSetOn(boolean set) {
        }
    };

    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            m_Service = ((MainService.MainBinder) service).getService();
            m_Service.registerCallback(mCallback);
            PreferenceUtil.m_Service = m_Service;
            isService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isService = false;
            Toast.makeText(getApplicationContext(), "서비스 연결 해제", Toast.LENGTH_LONG).show();
        }
    };

    private void _start_service() {
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        intent.setPackage("com.norretix.client.c.goma");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(new Intent(getApplicationContext(), MainService.class), conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2500 ms stop the service and end the app, as on the other main screens.
        if (System.currentTimeMillis() > backKeyPressedTime + 2500) {
            backKeyPressedTime = System.currentTimeMillis();
            Toast.makeText(this, "뒤로 가기 버튼을 한 번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        m_Service.stopSelf();
        finish();
        Toast.makeText(this, "이용해 주셔서 감사합니다.", Toast.LENGTH_SHORT).show();
        moveTaskToBack(true);
        finishAndRemoveTask();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
