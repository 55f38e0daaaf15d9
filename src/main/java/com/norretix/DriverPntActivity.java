/*
 * Shows the matched driver's car and the customer's pickup point on a map while a call is in
 * progress, and reacts to state updates from the shared MainService. onCreate registers mCallback
 * with the service and sets its state to 3. Updates that reach the callback go to callState, which
 * hands state 3 JSON to showResult_OK and state 9 text to reMatchingCall. showResult_OK writes the
 * coordinate, driver and route fields that mapviewHandler reads when it moves markers, the camera
 * and the path on the main thread. Cancelling goes through a popup whose result sets service state
 * 4, and a later state 4 report of "suc" opens the cancel screen.
 */
package com.norretix;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.norretix.service.MainService;
import com.norretix.util.PreferenceUtil;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.geometry.LatLngBounds;
import com.naver.maps.map.CameraUpdate;
import com.naver.maps.map.LocationTrackingMode;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.OnMapReadyCallback;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.OverlayImage;
import com.naver.maps.map.overlay.PathOverlay;
import com.naver.maps.map.util.FusedLocationSource;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverPntActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Shared service instance taken from PreferenceUtil; every screen change in this class is
     * driven through its setState and its callback.
     */
    MainService m_Service;
    /**
     * True between onPause and onResume.
     */
    boolean isBackground = false;
    private LinearLayout linearDrivertMap;
    private Handler httpHandler;
    private String TAG_JSON="webnautes";
    /**
     * Time in milliseconds of the last warning back press; starting at 0 makes the first press
     * always show the warning.
     */
    private long backKeyPressedTime = 0;

    private boolean callComplete = false;
    private boolean startTime = false;
    /**
     * Set once the customer marker has been placed by message 2; after that showResult_OK no
     * longer overwrites the customer coordinates or the driver info.
     */
    private boolean custLocGet = false;
    /**
     * Y values are latitudes and X values are longitudes, as the LatLng(y, x) calls below show;
     * all four stay 0 until the first successful parse.
     */
    private double custYpos = 0;
    private double custXpos = 0;
    private double carYpos = 0;
    private double carXpos = 0;

    /**
     * Distance and time taken from the first two parts of the route string.
     */
    private int totDist = 0;
    private int totTime = 0;
    private double newLatitudeStr = 0;
    private double newLongitudeStr= 0;
    /**
     * Hold the last coordinate of the most recently parsed route; message 99 draws only when both
     * are above 0.
     */
    private double newLatitudeEnd = 0;
    private double newLongitudeEnd= 0;
    private double centerMapLat = 0;
    private double centerMapLon = 0;

    private String driverName = "";
    private String driverPhone = "";
    private String driverCarno = "";
    private String driverDrvno = "";

    private boolean reviewService = true;
    private boolean beforePosition = false;
    /**
     * Counts re-dispatch reports whose state part is "9"; the third one ends the call.
     */
    private int reCallCount = 0;

    private ImageView imgDriver;
    TextView tv_carno, tv_drivername;
    Button btnDriverCancel, btnCallDriver, btnSafehome;

    String collid, spcid;
    String mJsonString;
    private String phoneNumber;

    /**
     * dMarker is the car and cMarker the customer; both stay null until onMapReady, which is why
     * the handler checks them.
     */
    Marker dMarker, cMarker;
    private PathOverlay path;
    /**
     * Replaced as a whole by showResult_OK when a route parses fully, and read by message 99.
     */
    List<LatLng> nowCoords = new ArrayList<>();

    private FusedLocationSource mLocationSource;
    private NaverMap mNaverMap;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Shared by the FusedLocationSource and the request in onMapReady, so
     * onRequestPermissionsResult sees both under this one code.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_driver_pnt);

        // PreferenceUtil.m_Service must already be set before this screen opens; a null here
        // throws on the next line.
        m_Service = PreferenceUtil.m_Service;

        // Registered before setState(3) below and removed again in onDestroy.
        m_Service.registerCallback(mCallback);

        // 핸들러 초기화
        httpHandler = new Handler(message -> {

            return false;
        });

        linearDrivertMap  = findViewById(R.id.layout_driver_map);
        imgDriver = findViewById(R.id.img_driver_photo);
        tv_carno = findViewById(R.id.txt_car_num);
        tv_drivername = findViewById(R.id.txt_drvname);

        btnDriverCancel = findViewById(R.id.btn_driver_cancel);
        btnCallDriver = findViewById(R.id.btn_phone_call);
        btnSafehome = findViewById(R.id.btn_safe_home);

        Glide.with(this).load(R.drawable.empty_drivers).override(100, 100)
                .transform(new CropCircleTransformation()).into(imgDriver);

        Intent getMsg = getIntent();
        collid = getMsg.getStringExtra("collid");
        spcid = getMsg.getStringExtra("spcid");

        // The ids from the starting intent go to the service before it is put in state 3;
        // reMatchingCall repeats this pair with new ids.
        m_Service.setID_info(collid, spcid);
        m_Service.setState(3);

        // 저장된 사용자 핸드폰 번호 가져오기
        phoneNumber = PreferenceUtil.getStringPref(this, "user_phone_num");

        path = new PathOverlay();

        // When no fragment exists under that id, a new MapFragment is added to the driver_map
        // container; either way getMapAsync later calls onMapReady.
        FragmentManager fragmentManager = getSupportFragmentManager();
        MapFragment mapFragment = (MapFragment)fragmentManager.findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = MapFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.driver_map, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);
        mLocationSource =
                new FusedLocationSource(this, PERMISSION_REQUEST_CODE);


        btnDriverCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result code 1001 from this popup is the confirmation handled in
                // onActivityResult.
                Intent popup = new Intent(DriverPntActivity.this, PopupOK.class);
                startActivityForResult(popup, 1000);
            }
        });

        // 기사 연락하기
        btnCallDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below Android M the button does nothing.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if(checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {

                        // 전화 걸기 권한을 받게 하기 위해 강제로 권한 요청 창을 띄움
                        if(shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE))
                        {
                            new AlertDialog.Builder(DriverPntActivity.this)
                                    .setTitle("권한이 필요합니다.")
                                    .setMessage("전화 기능을 사용하기 위해서는 단말기의 \"전화걸기\" 권한이 필요합니다 계속 하시겠습니까?")
                                    .setPositiveButton("네", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                // Request code 1000 is not matched in
                                                // onRequestPermissionsResult, so once granted the
                                                // call starts only on a later press.
                                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1000);
                                            }
                                        }
                                    })
                                    .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Toast.makeText(DriverPntActivity.this, "기능을 취소했습니다.", Toast.LENGTH_SHORT).show();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                        else{
                            // 최초로 권한을 요청할 때
                            requestPermissions(new String[] {
                                    Manifest.permission.CALL_PHONE}, 1000);
                        }
                    }
                    else{   // 이미 승인된 경우
                        // 해당 연락번호로 곧장 전화가 걸려질 수 있도록 Intent를 이용한 기능 추가
                        Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+driverPhone));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        });

        // 안전귀가
        btnSafehome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                safeHomeComing();
            }
        });
    }

    public void getRoadMap()
    {
        if(carYpos == 0 && carXpos == 0)
        {
            if(custYpos > 0)
            {

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2.5 s exit; e.g. a press at 10000 ms sets the time, a second at 11000
        // ms (not past 12500) exits, while one at 13000 ms only warns again.
        if(System.currentTimeMillis() > backKeyPressedTime + 2500)
        {
            backKeyPressedTime = System.currentTimeMillis();
            Toast.makeText(DriverPntActivity.this, "뒤로 가기 버튼을 한 번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        if(System.currentTimeMillis() <= backKeyPressedTime + 2500){
            // Stops the service, removes the task and kills the process, so no other screen of the
            // app stays alive.
            m_Service.stopSelf();
            finish();
            Toast.makeText(this, "이용해 주셔서 감사합니다.", Toast.LENGTH_SHORT).show();
            moveTaskToBack(true);
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000) {
            // 1001 is the confirm result of PopupOK; any other result leaves the call running.
            if (resultCode == 1001) {
                // State 4 is handled by callState, which opens CancelWaitActivity once the server
                // took the cancel.
                m_Service.setState(4);
            }
        }
        else if(requestCode == 3000){
            // Returns to MainActivity with the same nowLocations extra used in the other exits of
            // this class.
            Intent intent = new Intent(DriverPntActivity.this, MainActivity.class);
            intent.putExtra("nowLocations", "0.0/0.0/999999");
            startActivity(intent);
            finish();
        }
    }
    @Override
    public void onMapReady(@NonNull NaverMap naverMap) {
        // Markers start at the current coordinates, which are 0,0 if no update has been parsed
        // yet; mapviewHandler moves them later.
        dMarker = new Marker();
        dMarker.setPosition(new LatLng(carYpos, carXpos));
        dMarker.setIcon(OverlayImage.fromResource(R.drawable.now_carpoint));
        dMarker.setWidth(110);
        dMarker.setHeight(130);
        dMarker.setMap(naverMap);

        cMarker = new Marker();
        cMarker.setPosition(new LatLng(custYpos, custXpos));

        cMarker.setIcon(OverlayImage.fromResource(R.drawable.now_custpoint));
        cMarker.setWidth(110);
        cMarker.setHeight(130);
        cMarker.setMap(naverMap);

        mNaverMap = naverMap;
        mNaverMap.setLocationSource(mLocationSource);

        // Asks for both location permissions each time the map becomes ready; the answer arrives
        // under code 100.
        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result, fine location, is checked; with tracking mode None the map
            // keeps the location source but does not follow the device.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mNaverMap.setLocationTrackingMode(LocationTrackingMode.None);
            }
        }
    }

    /**
     * Created while the activity is built on the main thread, so every message runs there; the
     * parse posts here instead of touching views directly.
     */
    final Handler mapviewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){ // 차량 위치 갱신

                if(dMarker != null){

                    // The marker is taken off the map, moved and attached to mNaverMap again.
                    dMarker.setMap(null);
                    dMarker.setPosition(new LatLng(carYpos, carXpos));
                    dMarker.setMap(mNaverMap);
                }
            }
            else if(msg.what == 2){ // 고객 위치 및 기사 정보 설정
                if(cMarker != null){
                    cMarker.setMap(null);
                    cMarker.setPosition(new LatLng(custYpos, custXpos));
                    cMarker.setMap(mNaverMap);
                    // Set only when the marker exists; if message 2 arrives before onMapReady the
                    // flag stays false and the next parse sends message 2 again.
                    custLocGet = true;
                }

                if(mNaverMap != null){
                    // Centers the camera on the customer's pickup point.
                    mNaverMap.moveCamera(CameraUpdate.scrollTo(new LatLng(custYpos, custXpos)));
                }

                // 기사 정보 뿌리기
                tv_drivername.setText(driverName + " 기사님");
                tv_carno.setText(driverCarno);

            }
            else if(msg.what == 5){
                Toast.makeText(DriverPntActivity.this, "재배차 중입니다.", Toast.LENGTH_SHORT).show();
            }
            else if(msg.what == 8){
                Toast.makeText(DriverPntActivity.this, "콜이 완료되었습니다.", Toast.LENGTH_SHORT).show();
            }
            else if(msg.what == 9){
                Toast.makeText(DriverPntActivity.this, "콜이 취소되었습니다.", Toast.LENGTH_SHORT).show();
            }

            else if(msg.what == 99){ // 예상 경로 표시
                try{
                    // Needs a route parsed in showResult_OK; until then both values are 0 and
                    // nothing is drawn.
                    if(newLatitudeEnd > 0 && newLongitudeEnd > 0){
                        path.setWidth(25);
                        path.setPatternImage(OverlayImage.fromResource(R.drawable.path_pattern_xml));
                        path.setPatternInterval(40);
                        path.setColor(Color.RED);
                        // A path overlay needs at least two coordinates. Errors from that, or from
                        // a null mNaverMap, are caught and printed below.
                        path.setCoords(nowCoords);

                        path.setMap(mNaverMap);

                        // Corners come from the lower and higher of each coordinate; e.g. customer
                        // (37.5, 127.0) and car (37.4, 127.1) give southwest (37.4, 127.0) and
                        // northeast (37.5, 127.1).
                        LatLng southWest = new LatLng(Math.min(custYpos, carYpos), Math.min(custXpos, carXpos));
                        LatLng northEast = new LatLng(Math.max(custYpos, carYpos), Math.max(custXpos, carXpos));
                        LatLngBounds bounds = new LatLngBounds(southWest, northEast);
                        // Frames both the customer and the car with 350 px padding. The
                        // constructor takes the southwest corner first and the northeast corner
                        // second, whichever of the two lies where.
                        mNaverMap.moveCamera(CameraUpdate.fitBounds(bounds, 350));
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Parses the first object of the JSON array from the service. Returns true when an object was
     * read, and false for an empty array, a JSON error, a field that is not a number or a route
     * with too few parts.
     */
    private boolean showResult_OK(String myJSON){

        // Each getString throws JSONException when its key is missing, which ends the parse and
        // returns false.
        int state = -1, process = -1;
        String call_add2 = "", call_add3 = "";
        String xpos = "", ypos = "";
        String drvname = "", drvno = "", termip = "";
        String drvseq = "", carno = "";
        String userno = "", groupid = "", compdrv = "";
        String drvxpos = "", drvypos = "";
        String routes = "";
        String getString = "";

        Log.e("showResult", myJSON);

        try {
            JSONArray jsonArray = new JSONArray(myJSON);
            Log.e("jsonArray length", myJSON);

            if(jsonArray.length() > 0){
                // Only the first element of the array is read; any further ones are skipped.
                JSONObject item = jsonArray.getJSONObject(0);
                getString = item.getString("call_state");
                if (getString != null) {
                    state = Integer.parseInt(getString);
                }
                // 콜진행정보
                getString = item.getString("call_process");
                if (getString != null) {
                    process = Integer.parseInt(getString);
                }
                // 출발지 상세주소, 건물명
                getString = item.getString("call_address2");
                if (getString != null) {
                    call_add2 = getString;
                }
                // 고객 출발지 도착시 안내멘트용 고객 출발지 명칭
                getString = item.getString("call_address3");
                if (getString != null) {
                    call_add3 = getString;
                }
                // 고객 출발지 경도
                getString = item.getString("call_xpos");
                if (getString != null) {
                    xpos = getString;
                }
                // 고객 출발지 위도
                getString = item.getString("call_ypos");
                if (getString != null) {
                    ypos = getString;
                }
                // 기사번호
                getString = item.getString("drvno");
                if (getString != null) {
                    drvno = getString;
                }
                // 배차순번
                getString = item.getString("drvseq");
                if (getString != null) {
                    drvseq = getString;
                }
                // 기사 연락번호
                getString = item.getString("termip");
                if (getString != null) {
                    termip = getString;
                }
                // 배차 차량번호
                getString = item.getString("carno");
                if (getString != null) {
                    carno = getString;
                }
                // 현재 차량위치 경도
                getString = item.getString("xpos");
                if (getString != null) {
                    drvxpos = getString;
                }
                // 현재 차량위치 위도
                getString = item.getString("ypos");
                if (getString != null) {
                    drvypos = getString;
                }
                // 콜진행 기사명
                getString = item.getString("drvname");
                if (getString != null) {
                    drvname = getString;
                }
                // 콜진행 회원번호
                getString = item.getString("userno");
                if (getString != null) {
                    userno = getString;
                }
                // 콜진행 기사 그룹번호
                getString = item.getString("groupid");
                if (getString != null) {
                    groupid = getString;
                }
                // 콜진행 modem no
                getString = item.getString("compdrv_number");
                if (getString != null) {
                    compdrv = getString;
                }
                // 콜진행 콜매니저 전화번호
                item.getString("cellular");
                // 콜진행 예상 경로 list
                getString = item.getString("routes");
                if (getString != null) {
                    routes = getString;
                }
                Log.e("Driver INFOS ", "state : " + state  + " / process" + process);
                // State 2 with process 3 or 9 keeps this screen, state 3 moves the service to
                // state 9, and otherwise any process above 2 resets the service and returns to
                // MainActivity; e.g. state 2 with process 4 goes back to the main screen.
                if(state == 2 && (process == 3 || process == 9)) {
                    // 배차 진행 중이면 상태 유지
                }
                else if(state == 3) {
                    // 9 is also the value that callState passes on to reMatchingCall.
                    m_Service.setState(9);
                }
                else if(process > 2){
                    if(reviewService){

                        m_Service.setState(0);

                        Intent redIntent = new Intent(DriverPntActivity.this, MainActivity.class);
                        redIntent.putExtra("nowLocations", "0.0/0.0/999999");
                        startActivity(redIntent);
                        // finish does not end this method, so the coordinates and route below are
                        // still parsed and true is returned.
                        finish();
                    }
                    else{
                        m_Service.setState(0);

                        Intent intent = new Intent(DriverPntActivity.this, MainActivity.class);
                        intent.putExtra("nowLocations", "0.0/0.0/999999");
                        startActivity(intent);
                        finish();
                    }

                }

                // The customer position and driver info are taken only until message 2 has placed
                // the customer marker.
                if(!custLocGet){
                    // Empty or non-numeric coordinates throw NumberFormatException, which ends the
                    // parse in the catch below.
                    custXpos = Double.parseDouble(xpos);
                    custYpos = Double.parseDouble(ypos);

                    driverName = drvname;
                    driverPhone = termip;
                    driverCarno = carno;
                    driverDrvno = drvno;

                    mapviewHandler.sendEmptyMessage(2);
                }
                // The car position is read on every update; an empty value throws and the method
                // returns false.
                carXpos = Double.parseDouble(drvxpos);
                carYpos = Double.parseDouble(drvypos);

                //해당 경로가 존재하면.
                if(routes.equals("") == false){
                    List<LatLng> coords = new ArrayList<>();
                    // 거리|시간|(위도,경도)&(위도,경도)...
                    String[] parts = routes.split("\\|");
                    totDist = Integer.parseInt(parts[0]);
                    totTime = Integer.parseInt(parts[1]);

                    String data = parts[2];
                    String[] tokens = data.split("&");

                    for(int i = 0; i < tokens.length; i++)
                    {
                        // Drops the first and last character, the parentheses, so "(37.5,127.0)"
                        // becomes "37.5,127.0"; a token shorter than two characters throws.
                        String token = tokens[i].substring(1, tokens[i].length()-1);
                        String[] tokens2 = token.split(",");
                        newLatitudeEnd = Double.parseDouble(tokens2[0]);
                        newLongitudeEnd = Double.parseDouble(tokens2[1]);

                        coords.add(new LatLng(newLatitudeEnd, newLongitudeEnd));
                    }
                    // Assigned only after every token parsed, so a failing token leaves the
                    // previous route in place.
                    nowCoords = coords;

                    // Drawing happens on the handler, since this method may run off the main
                    // thread.
                    mapviewHandler.sendEmptyMessage(99);
                }

                return true;
            }
        } catch (JSONException | NumberFormatException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showResult_Error() {
    }


    private void hideNavigationBar(){

        int uiOptions = this.getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        // Each flag is flipped with XOR rather than set, so on a view that already hides
        // navigation or is fullscreen this shows it again.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.KITKAT) { newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; }
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN) { newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN; }
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.KITKAT) { newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; }
        this.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }
    public void safeHomeComing()
    {
        // Shares a plain-text tracking link built from the call id and the saved phone number
        // through the system chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "하단의 링크에 접속해 택시의 위치를 확인해주세요\nhttps://tracking.example/was42/safetyArrive?callid=" + collid
            + "&p=" + phoneNumber);
        startActivity(Intent.createChooser(intent, "공유하기"));
    }
    /**
     * Both state callbacks go through callState with the same handling; the other two do nothing
     * here.
     */
    private MainService.maincallback mCallback = new MainService.maincallback() {
        @Override
        public void serviceState(int state, String info) {
            callState(state, info);
        }

        @Override
        public void serviceDrvState(int drvstate, String info) {
            callState(drvstate, info);
        }

        @Override
        public void serviceSetOn(boolean on) {

        }

        @Override
        public void getLocations(Location location) {

        }
    };
    /**
     * State 3 parses the call details, state 4 with "suc" opens the cancel screen, and state 9
     * handles a re-dispatch report; other states are ignored.
     */
    private void callState(final int state, String info){
        if(state == 3)
        {
            // 콜 매칭 성공을 알린다.
            if(showResult_OK(info)){
                // Message 1 is sent only after a successful parse, so the car marker always moves
                // to freshly read coordinates.
                mapviewHandler.sendEmptyMessage(1);
            }
        }
        else if(state == 4 && info.equals("suc")){
            // The same ids this screen received go on to CancelWaitActivity.
            Intent cancelIntent = new Intent(DriverPntActivity.this, CancelWaitActivity.class);
            cancelIntent.putExtra("collid", collid);
            cancelIntent.putExtra("spcid", spcid);
            startActivity(cancelIntent);
            finish();
        }
        else if(state == 9){
            reMatchingCall(info);
        }
    }
    private void reMatchingCall(String msg){
        Log.e("reMatch MSG", msg);
        // Expects "state/collid/spcid" with three parts separated by slashes; an empty message is
        // ignored.
        if(msg.length() > 0){
            String[] strParts = msg.split("/");
            String strCallState = strParts[0];
            String strCollid = strParts[1];
            String strSpcid = strParts[2];

            // "1" returns to the waiting screen with the new ids, "2" keeps this screen and
            // restarts the service in state 3 with the new ids, and "9" is counted.
            if(strCallState.equals("1")){
                mapviewHandler.sendEmptyMessage(5);
                m_Service.setSoundPlayState(3,"");
                // 콜매칭 화면으로 이동
                Intent waitIntent = new Intent(DriverPntActivity.this, WatingActivity.class);
                waitIntent.putExtra("collid", strCollid);
                waitIntent.putExtra("spcid", strSpcid);
                startActivity(waitIntent);
                finish();
            }
            else if(strCallState.equals("2")){
                m_Service.setSoundPlayState(4,"");
                m_Service.setID_info(strCollid, strSpcid);
                m_Service.setState(3);
            }
            else if(strCallState.equals("9")){
                reCallCount ++;

                // Only the third report ends the call; e.g. the first two only raise the count to
                // 1 and 2.
                if(reCallCount == 3) {

                    mapviewHandler.sendEmptyMessage(9);
                    m_Service.setSoundPlayState(2,"");
                    m_Service.setState(0);
                    Intent mainIntent = new Intent(DriverPntActivity.this, MainActivity.class);
                    mainIntent.putExtra("nowLocations", "0.0/0.0/999999");
                    startActivity(mainIntent);
                    finish();
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        isBackground = false;

    }
    @Override
    protected void onPause() {
        super.onPause();
        isBackground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service no longer reports to this screen; a new one registers again.
        m_Service.unregisterCallback(mCallback);
    }
}
