/*
 * Screen shown while a taxi call waits for a driver, showing the trip's start and end labels and a
 * map marker at the start point. onCreate reads the trip from preferences, registers mCallback
 * with the shared MainService and puts the service in state 2. From then on the service pushes
 * replies through mCallback: chkState turns "state/collid/spcid" strings into waiting animation,
 * history saving and a move to DriverPntActivity, or a shutdown on state 9. The cancel button
 * works only after the first state-1 reply; a confirmed PopupOK sets service state 4, and a later
 * "suc" drive reply opens CancelWaitActivity.
 */
package com.norretix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentManager;

import com.norretix.service.MainService;
import com.norretix.util.PreferenceUtil;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.CameraUpdate;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.OnMapReadyCallback;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.OverlayImage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WatingActivity extends AppCompatActivity implements OnMapReadyCallback {
    private static String TAG = "DEV_TAG";
    private final long FINISH_INTERVAL_TIME = 2000;
    private long backPressedTime = 0;
    private String TAG_JSON = "webnautes";

    //데이터베이스
    SQLiteDatabase db;
    private String PACKAGE_NAME;
    String mJsonString;
    /**
     * Time of the last back press that only showed the exit toast; a second press within 2500 ms
     * of it exits the app.
     */
    private long backKeyPressedTime = 0;
    private String phoneNumber = "";


    /**
     * Location permissions requested, with request code 100, once the map is ready.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // 네이버 맵
    private NaverMap mNaverMap;
    private LinearLayout linearWatingMap;

    //메인화면변수
    private String strAddress = "";
    /**
     * Coordinates are kept as text built from float preferences and parsed back with
     * Double.parseDouble in onMapReady, so they must stay numeric strings.
     */
    private String strAddLatitude = "";
    private String strAddLongitude = "";
    private String endAddress = "";
    private String endAddLatitude = "";
    private String endAddLongitude = "";
    private String strSelectTitle = "";
    private String endSelectTitle = "";

    private String receptID="";


    private LodingHandler mCLodingHandler;
    private Intent goIntent = null;

    private boolean callCancel = false;
    private boolean callMatching = false;
    private boolean isIdChk= false;

    private String waitingTxt = "잠시만 기다려주세요.";
    /**
     * Counts state-9 replies that arrive before the call ids are confirmed; those replies do not
     * close the screen.
     */
    private int carStateCnt = 0; // 차찾기 실패 체크


    private AnimationDrawable frameAnimation;
    TextView tv_watings;
    TextView tv_strAddr;
    TextView tv_endAddr;
    Button btnBack;
    Button btnCallCancel;

    private String tmpResult;

    /**
     * Call ids start from the launching intent's extras and are replaced once by the ids in the
     * first state-1 reply.
     */
    private String collid;
    private String spcid;

    private int serverStatus;
    private ImageView animationImageView;

    private Toast toast;

    // 백그라운드 상태
    boolean isBackground = false;
    /**
     * Set after the matching notification is posted, so one activity instance posts it at most
     * once however many state-2 replies arrive in the background.
     */
    boolean onNoti = false;

    // Service 연동
    MainService m_Service;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wating_new);

        // The service is read from a static field, so it must already be stored there before this
        // screen opens; registering first lets replies triggered by setState reach mCallback.
        m_Service = PreferenceUtil.m_Service;
        m_Service.registerCallback(mCallback);
        m_Service.setState(2);

        PACKAGE_NAME = getPackageName();

        // This handler consumes nothing: it returns false for every message.
        handler = new Handler((msg)->{


            return false;
        });


        collid = getIntent().getStringExtra("collid");
        spcid = getIntent().getStringExtra("spcid");


        // 폰번호 설정
        phoneNumber = PreferenceUtil.getStringPref(this, "user_phone_num");

        // preference로 저장한건 전부 다시 받아와서 처리함
        receptID = PreferenceUtil.getStringPref(this, "save_recept_id");

        strAddress = PreferenceUtil.getStringPref(this, "strAddress", "");
        endAddress = PreferenceUtil.getStringPref(this, "endAddress", "");

        // Concatenating a float yields text such as "37.5665", or "0.0" when the preference is
        // missing, which onMapReady can still parse.
        strAddLatitude = "" + PreferenceUtil.getFloatPref(this, "strLatitude", 0);
        strAddLongitude = "" + PreferenceUtil.getFloatPref(this, "strLongitude", 0);

        endAddLatitude = "" + PreferenceUtil.getFloatPref(this, "endLatitude", 0);
        endAddLongitude = "" + PreferenceUtil.getFloatPref(this, "endLongitude", 0);

        strSelectTitle = PreferenceUtil.getStringPref(this, "strTitle", "");
        endSelectTitle = PreferenceUtil.getStringPref(this, "endTitle", "");

        tv_watings = findViewById(R.id.txt_loading);
        tv_strAddr = findViewById(R.id.txt_startpointaddr);
        tv_endAddr = findViewById(R.id.txt_endpointaddr);
        btnCallCancel = findViewById(R.id.btn_wating_call_cancel);

        Log.e("data addr", strAddress + " / " + strSelectTitle + "||" + endAddress + " / " + endSelectTitle);
        // A saved place title wins over the raw address unless the title is blank or only spaces.
        if (strSelectTitle.trim().equals("")) {
            tv_strAddr.setText(strAddress);
        } else {
            tv_strAddr.setText(strSelectTitle);
        }

        if (endSelectTitle.trim().equals("")) {
            tv_endAddr.setText(endAddress);
        } else {
            tv_endAddr.setText(endSelectTitle);
        }

        // 맵 설정
        linearWatingMap = findViewById(R.id.layout_watingmap);
        // Reuses a map fragment already registered under R.id.map, otherwise adds a new one into
        // the watingmap container; either way getMapAsync later calls onMapReady.
        FragmentManager fm = getSupportFragmentManager();
        MapFragment mapFragment = (MapFragment) fm.findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = MapFragment.newInstance();
            fm.beginTransaction().add(R.id.watingmap, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);


        btnCallCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling needs both a call id and the isIdChk flag, which is set only by a
                // state-1 reply, so taps before the first such reply do nothing.
                if(spcid!=null && isIdChk){
                    Intent intent = new Intent(WatingActivity.this, PopupOK.class);
                    startActivityForResult(intent, 1000);
                }
            }
        });

    }



    @Override
    public void onBackPressed() {
        // A first press, or one more than 2.5 s after the last, only records the time and warns.
        // Example: presses at 10000 ms and 11500 ms exit; a press at 13000 ms instead warns again.
        if (System.currentTimeMillis() > backKeyPressedTime + 2500) {
            backKeyPressedTime = System.currentTimeMillis();
            Toast.makeText(this, "뒤로 가기 버튼을 한 번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (System.currentTimeMillis() <= backKeyPressedTime + 2500) {
            // Exit stops the service, then closes and removes the task and finally kills the
            // process, so nothing of the app keeps running.
            m_Service.stopSelf(); // 서비스 종료
            finish();
            Toast.makeText(this, "이용해 주셔서 감사합니다.", Toast.LENGTH_SHORT).show();
            moveTaskToBack(true); // 태스크를 백그라운드로 이동
            finishAndRemoveTask(); // 액티비티 종료 + 태스크 리스트에서 지우기
            android.os.Process.killProcess(android.os.Process.myPid()); // 프로세스 자체 종료
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PopupOK answers request 1000; result 1001 sets service state 4, whose reply arrives as a
        // drive state and is handled by cancelCallState.
        if (requestCode == 1000) {
            if (resultCode == 1001) {
                m_Service.setState(4);
            }
        }else if (requestCode == 4000) {
            // Result 4001 changes nothing; 4002 closes this screen.
            if (resultCode == 4001) {
            } else if (resultCode == 4002) {
                finish();
            }
        }
    }

    @Override
    public void onMapReady(@NonNull NaverMap naverMap) {

        Marker marker = new Marker();
        // The marker uses the start coordinates parsed from their stored text; its width and
        // height are fixed at 100 by 200.
        marker.setPosition(new LatLng(Double.parseDouble(strAddLatitude), Double.parseDouble(strAddLongitude)));
        marker.setCaptionText("출발점");
        marker.setIcon(OverlayImage.fromResource(R.drawable.pin_start_red));
        marker.setWidth(100);
        marker.setHeight(200);
        marker.setMap(naverMap);

        // 해당 경도로 맵 이동
        naverMap.moveCamera(CameraUpdate.scrollTo(new LatLng(Double.parseDouble(strAddLatitude), Double.parseDouble(strAddLongitude))));

        mNaverMap = naverMap;
        // The permission request is made only once the map exists, using request code 100.
        ActivityCompat.requestPermissions(this, PERMISSIONS, 100);
    }

    /**
     * Each flag is XORed, so one call hides the navigation and status bars and a second call shows
     * them again.
     */
    private void hideNavigationBar() {
        int uiOption = getWindow().getDecorView().getSystemUiVisibility();
        int immersiveOption = uiOption | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // 네비게이션바, 상태바, 몰입 모드 플래그를 토글
        uiOption ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOption ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOption ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(uiOption);
    }

    @SuppressLint("SimpleDateFormat")
    private void insertDB() {
        // listCount returns one digit for up to four rows, or "5" followed by the oldest row's
        // idx. Example: six rows with oldest idx 12 give "512", so the first digit 5 exceeds 4 and
        // idx "12" is deleted; three rows give "3" and nothing is deleted.
        String count = listCount();

        if (Integer.parseInt(count.substring(0, 1)) > 4) {
            deleteList(count.substring(1, count.length()));
        }

        // The duplicate check is by the title of the row written below: the destination's when it
        // has one, else the start's.
        if (!listCheck(endSelectTitle.equals("") ? strSelectTitle : endSelectTitle)) {

            long now = System.currentTimeMillis();
            //현재시간을 date변수에 저장한다.
            Date date = new Date(now);
            //시간을 나타낼 포맷을 정한다.
            SimpleDateFormat sdfNow = new SimpleDateFormat("dd-MM-yyyy");
            SimpleDateFormat sdfNow2 = new SimpleDateFormat("HH:mm:ss");
            String formatDate = sdfNow.format(date);
            String formatTime = sdfNow2.format(date);

            // The history database is opened by absolute path; each insert branch closes it after
            // writing.
            db = SQLiteDatabase.openDatabase("/data/data/" + PACKAGE_NAME + "/databases/history_db_01.db", null, SQLiteDatabase.OPEN_READWRITE);

            if(!endSelectTitle.equals("")) {
                // The destination's title fills both title and addr2; values are bound to
                // placeholders rather than pasted into the SQL.
                db.execSQL("INSERT INTO target_tbl(date, time, title, addr1, addr2, latitude, longitude)" +
                        " VALUES (?,?,?,?,?,?,?)",
                        new Object[]{formatDate, formatTime, endSelectTitle, endAddress, endSelectTitle, endAddLatitude, endAddLongitude});
                db.close();

            }else{
                db.execSQL("INSERT INTO target_tbl(date, time, title, addr1, addr2, latitude, longitude)" +
                        " VALUES (?,?,?,?,?,?,?)",
                        new Object[]{formatDate, formatTime, strSelectTitle, strAddress, strSelectTitle, strAddLatitude, strAddLongitude});
                db.close();
            }
        }
    }

    /**
     * Returns true when at least one history row already has exactly this title; the database and
     * cursor are closed before returning.
     */
    public boolean listCheck(String title) {

        db = SQLiteDatabase.openDatabase("/data/data/" + PACKAGE_NAME + "/databases/history_db_01.db", null, SQLiteDatabase.OPEN_READWRITE);

        String query = "SELECT * FROM target_tbl WHERE title = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(title)});
        boolean duplicate = cursor.getCount() != 0;

        db.close();
        cursor.close();

        return duplicate;
    }

    /**
     * Rows are read oldest first by idx, so the first cursor row holds the idx to drop. The loop
     * walks every row, but only the first adds to the string.
     */
    public String listCount() {

        db = SQLiteDatabase.openDatabase("/data/data/" + PACKAGE_NAME + "/databases/history_db_01.db", null, SQLiteDatabase.OPEN_READWRITE);
        String query = "SELECT * FROM target_tbl ORDER BY idx asc";
        Cursor cursor = db.rawQuery(query, null);

        String count = "";

        if (cursor.getCount() > 4) {

            int i = 0;
            while (cursor.moveToNext()) {
                if (i == 0) {
                    count += "5";
                    count += "" + cursor.getInt(0);//.getIdx();
                }
                i++;
            }
        } else {  //  그렇지 않은 경우(데이터가 4개 이하인경우)
            count += "" + cursor.getCount();

        }
        db.close();
        cursor.close();
        return count;
    }

    /**
     * The idx comes from listCount's integer column and is joined into the SQL text; the method
     * always returns true.
     */
    public boolean deleteList(String idx) {

        db = SQLiteDatabase.openDatabase("/data/data/" + PACKAGE_NAME + "/databases/history_db_01.db", null, SQLiteDatabase.OPEN_READWRITE);
        String query = "DELETE FROM target_tbl WHERE idx = " + idx;
        db.execSQL(query);
        db.close();
        return true;
    }

    /**
     * Replies beginning with "Error" are ignored. Example: "1/C7/S3" yields state "1", collid
     * "C7", spcid "S3"; an empty or one-character reply is treated as state 9.
     */
    public void chkState(String stateReply){
        if(!stateReply.startsWith("Error")){
            String state="";
            String recvSpcid = "";
            String recvCollid = "";

            if(stateReply.length()>1){
                String[] split = stateReply.split("/");
                state = split[0];         // 콜상태
                recvCollid = split[1];
                recvSpcid = split[2];


            }else{
                state = "9";
            }

            if(state.equals("1")){
                if(!isIdChk){
                    // Ids are taken from the first state-1 reply only; later state-1 replies just
                    // advance the animation.
                    isIdChk = true;			// 아이디 체크확인(최초 한번만 처리)
                    this.collid = recvCollid;
                    this.spcid = recvSpcid;
                }
                UI_Handler.sendEmptyMessage(1);
            }else if(state.equals("2")){		// 배차했으면 다른화면으로 이동
                // While paused, a match only posts a notification and the screen stays. The save
                // and move to the driver screen happen only for a state-2 reply handled in the
                // foreground.
                if(isBackground){
                    if(!onNoti){
                        createOnMatchingNotification();
                        onNoti = true;
                    }
                }else{
                    // The trip is written to history before this screen finishes, so it is saved
                    // even though no later step returns here.
                    insertDB();
                    callMatching = true;

                    m_Service.setSoundPlayState(1, "");

                    Intent intent = new Intent(this, DriverPntActivity.class);
                    // The driver screen receives the customer's start as "latitude/longitude" text
                    // along with the confirmed ids.
                    intent.putExtra("custPosition", strAddLatitude + "/" + strAddLongitude);
                    intent.putExtra("spcid", spcid);
                    intent.putExtra("collid", collid);
                    startActivity(intent);

                    finish();
                }
            }else if(state.equals("9")){
                // State 9 ends the call only after ids were confirmed: the service is set to 99,
                // the busy toast is shown and the screen closes.
                if(isIdChk){

                    m_Service.setState(99);
                    UI_Handler.sendEmptyMessage(9);

                    finish();
                }else{
                    carStateCnt++;
                }
            }
        }
    }

    /**
     * Only "suc" moves to the cancel-waiting screen, passing both ids; "fai" and any other reply
     * leave the screen as it is.
     */
    private void cancelCallState(String result){
        if(result.equals("suc")){

            // 배차취소 화면으로 이동
            callCancel = true;

            Intent intent = new Intent(this, CancelWaitActivity.class);
            intent.putExtra("collid", collid);
            intent.putExtra("spcid", spcid);
            startActivity(intent);
            finish();

        }else if(result.equals("fai")){
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // isBackground decides in chkState whether a match notifies or switches screens.
        isBackground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isBackground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service no longer reports to this screen; a new one registers again.
        m_Service.unregisterCallback(mCallback);
    }

    void createOnMatchingNotification(){
        // Tapping the notification targets this activity again, and notification id 1000 makes
        // each repost replace the previous one.
        Intent intent             = new Intent(getApplicationContext(), WatingActivity.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap always reopens this
        // screen; from Android 12 a pending intent must say whether it is mutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);    // Build Notification

        // From Android 8 the builder is given a channel id; older versions use the builder without
        // a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, "com.norretix.client.c.goma")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("택시호출")
                    .setContentText("배차를 성공하였습니다. 지금 확인해주세요")
                    .setContentIntent(pendingIntent)           // 클릭 시 실행할 Intent 설정
                    .setAutoCancel(true)                       // 클릭 시 Notification 삭제 여부
                    .setWhen(System.currentTimeMillis());
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(1000, notifyBuilder.build());
        }else{
            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("택시호출")
                    .setContentText("배차를 성공하였습니다. 지금 확인해주세요")
                    .setContentIntent(pendingIntent)           // 클릭 시 실행할 Intent 설정
                    .setAutoCancel(true)                       // 클릭 시 Notification 삭제 여부
                    .setWhen(System.currentTimeMillis());
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(1000, notifyBuilder.build());
        }
    }


    /**
     * Created while the activity is being constructed, so messages are handled on that thread's
     * looper. Message 1 adds a dot until the text reaches 15 characters, then resets to
     * waitingTxt; from its 11 characters four replies add dots and the fifth resets. Message 9
     * shows the busy toast.
     */
    final Handler UI_Handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                if(tv_watings.getText().length() < 15){
                    tv_watings.setText(tv_watings.getText() + ".");
                }else{
                    tv_watings.setText(waitingTxt);
                }
            }else if(msg.what==9){
                Toast.makeText(getApplicationContext(), "현재 콜이 많아 진행이 어렵습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Handler handler;

    // 서비스 콜백
    private MainService.maincallback mCallback = new MainService.maincallback() {
        @Override
        public void getLocations(Location location) {

        }

        @Override
        public void serviceState(int state, String stateReply) { // 현재 대기중인 플래그 상태
            Log.e("wating State"+state, stateReply);
            chkState(stateReply);
        }

        @Override
        public void serviceDrvState(int drvState, String chkDrvState) { // 매칭 상태
            Log.e("wating DrvState"+drvState, chkDrvState);
            cancelCallState(chkDrvState);
        }

        @Override
        public void serviceSetOn(boolean setOnOff) {
        }
    };

    /**
     * Delayed screen switch: the constructor queues message 0 to arrive after m_iTime
     * milliseconds, and handling it starts goIntent with a fade and closes this screen. goIntent
     * must be set before that time.
     */
    class LodingHandler extends Handler {
        public LodingHandler(int m_iTime) {
            super.sendEmptyMessageDelayed(0, m_iTime);
        }
        public void handleMessage(Message msg) {
            startActivity(goIntent);                                                            //화면이동
            finish();                                                                        //현재화면종료
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);      //화면전환 애니메이션
            mCLodingHandler = null;
        }
        /**
         ** 대기메시지를 삭제한다.
         **/
        public void cancelMessage() {
            // Removing the queued message stops the switch, and clearing mCLodingHandler drops
            // this screen's reference to the handler.
            removeMessages(0);
            mCLodingHandler = null;
        }
    }
}
