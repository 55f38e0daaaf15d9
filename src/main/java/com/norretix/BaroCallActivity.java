/*
 * Finds the user's current position, turns it into an address and place name through two HTTP
 * lookups, shows and speaks the result, and on confirmation submits a call request. onCreate
 * registers for location updates and picks start coordinates from the "nowLocations" extra or the
 * latest fix. It then starts MainThread, which waits for a usable fix, fetches both JSON documents
 * and hands them to showResult_OK_Dawul. That method fills nowAddr and nowPois and posts codes to
 * UI_Handler, which updates the text and triggers speech. The confirm button saves the start point
 * to preferences and starts ReceptThread, which reads them back and posts the request. Worker
 * threads and the UI share plain fields.
 */
package com.norretix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.norretix.util.OnSingleClickListener;
import com.norretix.util.PreferenceUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnInitListener so the speech engine reports to onInit, and LocationListener so GPS
 * and network fixes arrive in onLocationChanged.
 */
public class BaroCallActivity extends Activity implements TextToSpeech.OnInitListener, LocationListener {
    TextToSpeech tts;

    /**
     * Written by showResult_OK_Dawul on the worker thread and read by UI_Handler and the confirm
     * button, which proceeds only when at least one of them is non-blank.
     */
    String nowAddr="", nowPois="";
    /**
     * Shown on message 9 while MainThread is still waiting for a fix.
     */
    String waitText="고객님의 현재위치를 찾고있습니다.";
    private Button btn_cancel, btn_recept;
    private TextView tv_nowAddr;
    /**
     * mainThread performs the address lookup and receptThread submits the call; each Thread object
     * can be started only once.
     */
    Thread mainThread, receptThread;

    private boolean isAdd = true, isResume=false;
    /**
     * isNotSearch becomes true on message 99 and turns the confirm button into a jump to
     * MainActivity.
     */
    private boolean isPosition = false, isNotSearch = false;

    /**
     * Coordinates as text; the confirm button parses them with Float.parseFloat, so they must hold
     * numbers by then.
     */
    private String sLat = "", sLon = "";
    /**
     * thisLocation holds the newest fix from onLocationChanged and is polled by MainThread.
     */
    Location thisLocation, location;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10미터
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1분
    protected LocationManager locationManager;

    /**
     * True when the intent supplied usable coordinates; MainThread then queries with sLat/sLon
     * instead of the fix.
     */
    private boolean isIntentLoc = false;
    /**
     * The raw bodies of the point and address lookups, plus the sentence that onInit(1) speaks.
     */
    private String mMainJsonData_Dawul = "", mSubJsonData_Dawul="",spkText="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine initialises asynchronously and calls onInit with its status when ready.
        tts = new TextToSpeech(getApplicationContext(), this);

        setContentView(R.layout.activity_barocall);

        btn_cancel = findViewById(R.id.btn_barocancel);
        btn_recept = findViewById(R.id.btn_barocallrecept);
        tv_nowAddr = findViewById(R.id.tv_nowaddr);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        /* 위치 시작 */
        getLocation();
        // The extra must be present and split into "lat/lon/accuracy". For example,
        // "37.5/127.0/20.0" gives sloc[0]="37.5", sloc[1]="127.0" and sloc[2]="20.0"; a missing
        // extra or too few parts throws here.
        String nowLoc= getIntent().getStringExtra("nowLocations");
        String[] sloc = nowLoc.split("/");
        if(thisLocation!=null) {
            // A smaller accuracy radius is better. With an intent radius of 15 and a fix radius of
            // 30, 15 <= 30 keeps the intent coordinates; with 40 the fix is used.
            if (Float.parseFloat(sloc[2]) <= thisLocation.getAccuracy()) {
                sLat = sloc[0];
                sLon = sloc[1];
            } else {
                sLat = "" + thisLocation.getLatitude();
                sLon = "" + thisLocation.getLongitude();
            }
        }else{
            sLat = sloc[0];
            sLon = sloc[1];
            // Only the exact strings "0.0" count as no position, and both must match; "0.0/127.0"
            // still sets isIntentLoc.
            if(!sLat.equals("0.0")||!sLon.equals("0.0")) isIntentLoc=true;
        }
        /* 위치 끝 */

        mainThread = new Thread(new MainThread());
        // Both threads are created here but started later: mainThread below, receptThread by the
        // confirm button, which makes a new one for each submission.
        receptThread= new Thread(new ReceptThread());

        // Without the GPS provider enabled, the dialog is shown instead and mainThread is not
        // started here but in onResume, once GPS is on.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }else{
            mainThread.start();
        }

        btn_cancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Finishing leads to onDestroy, which removes location updates and interrupts both
                // threads.
                finish();
            }
        });

        btn_recept.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // After message 99 reported that no position could be resolved, confirming leaves
                // for MainActivity.
                if(isNotSearch){
                    Intent intent = new Intent(BaroCallActivity.this,MainActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    // If both texts are still blank, for example while waiting for a fix, the tap
                    // does nothing.
                    if (!nowAddr.trim().equals("") || !nowPois.trim().equals("")) {
                        // The start point is saved before receptThread starts, because that thread
                        // reads these keys back to build its request.
                        PreferenceUtil.savePref(getBaseContext(), "strAddress", nowAddr);
                        PreferenceUtil.savePref(getBaseContext(), "strTitle", nowPois);
                        // Coordinates are narrowed to float precision here, and that float text is
                        // what ReceptThread sends.
                        PreferenceUtil.savePref(getBaseContext(), "strLatitude", Float.parseFloat(sLat));
                        PreferenceUtil.savePref(getBaseContext(), "strLongitude", Float.parseFloat(sLon));
                        // The end point is reset to an empty address and title at 0.0/0.0, so the
                        // request carries only the start.
                        PreferenceUtil.savePref(getBaseContext(), "endAddress", "");
                        PreferenceUtil.savePref(getBaseContext(), "endLatitude", 0f);
                        PreferenceUtil.savePref(getBaseContext(), "endLongitude", 0f);
                        PreferenceUtil.savePref(getBaseContext(), "endTitle", "");
                        // Stops any lookup still running before the submission thread starts.
                        mainThread.interrupt();
                        receptThread = new Thread(new ReceptThread());
                        receptThread.start();
                    }
                }
            }
        });
    }

    public void say(String text) {    //음성메세지 출력부분
        // The four-argument speak with an utterance id exists from API 21; older devices use the
        // three-argument form. QUEUE_FLUSH drops any speech still queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    public void stopsay() {    //음성메세지 중지
        // Shutdown releases the engine, so say must not be called after this; onDestroy is its
        // caller.
        mainThread.interrupt();
        tts.stop();
        tts.shutdown();
    }

    // 위치 확인 후 핸들러에서 1로 호출될 때만 안내 음성을 출력
    @Override
    public void onInit(int i) {
        // The engine's own callback passes SUCCESS (0) or ERROR (-1), so speech starts only when
        // UI_Handler calls onInit(1) after building spkText.
        if (i == 1) {
            say(spkText);
        }
    }

    /**
     * Created on the main thread, so handleMessage runs there and may touch views. Workers send
     * code 1 for a found position, 9 while waiting and 99 when lookup failed.
     */
    final Handler UI_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                isPosition = true;
                // Picks the text by what was found: only the address, only the place name, or the
                // address with the place name in parentheses.
                if (nowPois.trim().equals("")) {
                    tv_nowAddr.setText("고객님 위치는\n" + nowAddr + "\n\n콜을 신청하시겠습니까?");
                    spkText="현재 고객님 위치는 "+nowAddr+" 으로 확인 됩니다. 이 위치로 콜을 신청하시겠습니까?";
                } else if (nowAddr.trim().equals("")) {
                    tv_nowAddr.setText("고객님 위치는\n" + nowPois + "\n\n콜을 신청하시겠습니까?");
                    spkText="현재 고객님 위치는 "+nowPois+" 으로 확인 됩니다. 이 위치로 콜을 신청하시겠습니까?";
                } else {
                    tv_nowAddr.setText("고객님 위치는\n" + nowAddr + "\n(" + nowPois + ")\n\n콜을 신청하시겠습니까?");
                    spkText="현재 고객님 위치는 "+nowAddr +"("+nowPois + ") 으로 확인 됩니다. 이 위치로 콜을 신청하시겠습니까?";
                }
                onInit(1);
            } else if (msg.what == 9) {
                // Sent about every 100 ms by MainThread's wait loop, so the waiting text stays in
                // place.
                tv_nowAddr.setText(waitText);
            } else if (msg.what == 99) {
                tv_nowAddr.setText("고객님의 위치확인이 불가하여 목적지콜을 이용해주세요.\n하단 [네]버튼을 누르시면 목적지콜로 이동합니다.");
                spkText="현재 고객님의 위치 확인이 불가하여 목적지콜을 이용해주시면 감사하겠습니다.";
                // The user is asked to use destination call instead, and the confirm button is
                // switched over.
                isNotSearch = true;
                onInit(1);
            }
        }
    };

    class MainThread implements Runnable {
        @Override
        public void run() {
            try {
                // Gives the location listeners a short head start before polling.
                Thread.sleep(200);
                int iCnt=0;
                // Always waits for at least one fix. If the intent coordinates are usable, the
                // first fix ends the wait. Otherwise a non-network fix breaks out at once, and a
                // network fix is accepted after ten more passes. For example, iCnt climbs 0 to 9
                // over about a second and breaks when it reads 10, unless a GPS fix replaces it
                // first. With no fix at all, the loop runs until an interrupt makes sleep throw.
                while (thisLocation == null || !isIntentLoc) {
                    if(thisLocation!=null){
                        if(iCnt==10){
                            break;
                        }else if(!thisLocation.getProvider().equals("network")){
                            break;
                        }else{
                            iCnt++;
                        }
                    }
                    if (isResume) {
                        Thread.sleep(1000);
                        isResume = false;
                    }
                    UI_Handler.sendEmptyMessage(9);
                    Thread.sleep(100);
                }

                String pointQuery="";
                // The server takes x as longitude and y as latitude. Latitude 37.5 and longitude
                // 127.0 give "?x=127.0&y=37.5".
                if(isIntentLoc){
                    pointQuery="?x="+sLon+"&y="+sLat;
                }else{
                    // The fix looked up is also the start that the confirm button saves.
                    sLat = "" + thisLocation.getLatitude();
                    sLon = "" + thisLocation.getLongitude();
                    pointQuery="?x="+sLon+"&y="+sLat;
                }

                HttpURLConnection urlConn = null;
                // The first lookup's result feeds the building or place name. Connect and read
                // each time out after 5 seconds.
                String url_api_pois ="https://api.callcenter.example/was42/call/search/point"+pointQuery;
                URL urlAdd = new URL(url_api_pois);
                urlConn = (HttpURLConnection) urlAdd.openConnection();
                urlConn.setReadTimeout(5000);
                urlConn.setConnectTimeout(5000);
                urlConn.setRequestMethod("GET");
                urlConn.connect();
                InputStream is;
                // On a non-200 status the error body is read and passed to the same parser; if it
                // is not the expected JSON, showResult_OK_Dawul returns false.
                if (urlConn.getResponseCode() == 200) {
                    is = urlConn.getInputStream();
                } else {
                    is = urlConn.getErrorStream();
                }
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                StringBuilder builder = new StringBuilder();
                // readLine drops line breaks, so the lines are joined without separators, which
                // the JSON parser does not need.
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
                br.close();
                mMainJsonData_Dawul = builder.toString();
                Log.e("mMainJsonData_Dawul",mMainJsonData_Dawul);
                urlConn.disconnect();

                Thread.sleep(100);

                // The second lookup, for the same coordinates, supplies the address text.
                String url_api_pois2 ="https://api.callcenter.example/was42/call/search/pointAddr"+pointQuery;
                URL urlAdd2 = new URL(url_api_pois2);
                urlConn = (HttpURLConnection) urlAdd2.openConnection();
                urlConn.setReadTimeout(5000);
                urlConn.setConnectTimeout(5000);
                urlConn.setRequestMethod("GET");
                urlConn.connect();
                InputStream is2;
                if (urlConn.getResponseCode() == 200) {
                    is2 = urlConn.getInputStream();
                } else {
                    is2 = urlConn.getErrorStream();
                }
                InputStreamReader isr2 = new InputStreamReader(is2, "UTF-8");
                BufferedReader br2 = new BufferedReader(isr2);
                String line2 = null;
                StringBuilder builder2 = new StringBuilder();
                while ((line2 = br2.readLine()) != null) {
                    builder2.append(line2);
                }
                br2.close();
                mSubJsonData_Dawul = builder2.toString();
                Log.e("mSubJsonData_Dawul",mSubJsonData_Dawul);
                urlConn.disconnect();

                // On success the parser has already sent message 1 itself; only failure is
                // reported from here.
                if(!showResult_OK_Dawul()){
                    UI_Handler.sendEmptyMessage(99);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed lookup is reported like an empty one; an interrupt only ends the thread.
                if (!(e instanceof InterruptedException)) UI_Handler.sendEmptyMessage(99);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Runs on the main looper; each new fix replaces the last, and MainThread checks its
        // provider name.
        thisLocation = location;
    }

    public Location getLocation() {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            // Updates are requested only if fine or coarse location is already granted; otherwise
            // no fix ever arrives and MainThread keeps waiting.
            if (ActivityCompat.checkSelfPermission(BaroCallActivity.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(BaroCallActivity.this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // GPS and network providers both report to this activity every 500 ms or 1 m of
                // movement.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        500,
                        1,
                        this);
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        500,
                        1, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    /**
     * Expects both bodies as body.geojson.features[].properties. It returns true when the address
     * body yields an address or a place name, and false when both are blank, that body is empty or
     * either document fails to parse.
     */
    private boolean showResult_OK_Dawul() {
        JSONObject jsonObj;

        Log.e("Dawul", mMainJsonData_Dawul);
        Log.e("Daeul Addr", mSubJsonData_Dawul);

        try {
            jsonObj = new JSONObject(mMainJsonData_Dawul);
            // An empty body object in the point result skips names and falls through to the
            // address-only branch.
            if(jsonObj.getJSONObject("body").length()!=0) {
                JSONArray jsonAry1 = jsonObj.getJSONObject("body").getJSONObject("geojson").getJSONArray("features");

                JSONObject jsonObj3;
                String buildName = "";
                String pNuName = "";
                boolean isBuild = false;
                int iLen = jsonAry1.length();
                // Takes the name from the first feature that yields one; isBuild keeps later
                // features from overwriting it. For example, properties {buildname:"A",
                // builddesc:"B"} give buildName "A B".
                for (int k = 0; k < iLen; k++) {
                    jsonObj3 = jsonAry1.getJSONObject(k).getJSONObject("properties");
                    if (!isBuild) {
                        if (!jsonObj3.isNull("buildname")) {
                            if (!jsonObj3.getString("buildname").trim().equals("")) {
                                if (!jsonObj3.isNull("builddesc")) {
                                    buildName = jsonObj3.getString("buildname") + " " + jsonObj3.getString("builddesc");
                                    if (jsonObj3.getString("rpnuname").trim().equals("")) pNuName = jsonObj3.getString("pnuname");
                                } else {
                                    buildName = jsonObj3.getString("buildname");
                                    if (jsonObj3.getString("rpnuname").trim().equals("")) pNuName = jsonObj3.getString("pnuname");
                                }
                                isBuild = true;
                            }else{
                                // A blank buildname falls back to the feature's name field, and
                                // the feature is skipped when that is null.
                                if(jsonObj3.isNull("name")) continue;
                                if (!jsonObj3.isNull("builddesc")) {
                                    buildName = jsonObj3.getString("name") + " " + jsonObj3.getString("builddesc");
                                    if (jsonObj3.getString("rpnuname").trim().equals("")) pNuName = jsonObj3.getString("pnuname");
                                } else {
                                    buildName = jsonObj3.getString("name");
                                    if (jsonObj3.getString("rpnuname").trim().equals("")) pNuName = jsonObj3.getString("pnuname");
                                }
                                isBuild = true;
                            }
                        }else if(jsonObj3.isNull("buildname")) {
                            if (!jsonObj3.isNull("name")) {
                                if (jsonObj3.getString("name").trim().equals("")) continue;
                                if (!jsonObj3.isNull("builddesc")) {
                                    buildName = jsonObj3.getString("name") + " " + jsonObj3.getString("builddesc");
                                    if (jsonObj3.getString("rpnuname").trim().equals("")) pNuName = jsonObj3.getString("pnuname");
                                } else {
                                    buildName = jsonObj3.getString("name");
                                    if (jsonObj3.getString("rpnuname").trim().equals("")) pNuName = jsonObj3.getString("pnuname");
                                }
                                isBuild = true;
                            }
                        }
                    }
                }

                // The address result must also have a non-empty body; otherwise a found place name
                // is discarded and false is returned.
                jsonObj = new JSONObject(mSubJsonData_Dawul);
                if(jsonObj.getJSONObject("body").length()!=0) {
                    JSONArray jsonAry2 = jsonObj.getJSONObject("body").getJSONObject("geojson").getJSONArray("features");

                    String hPnuName="",rPnuName2="",pNuName2="";
                    JSONObject jsonObj4;

                    int iLen2 = jsonAry2.length();
                    // Every feature overwrites the fields it has non-null, so the last feature's
                    // values win.
                    for (int k = 0; k < iLen2; k++) {
                        jsonObj4 = jsonAry2.getJSONObject(k).getJSONObject("properties");
                        if(!jsonObj4.isNull("hpnuname")) hPnuName=jsonObj4.getString("hpnuname");
                        if(!jsonObj4.isNull("rpnuname")) rPnuName2=jsonObj4.getString("rpnuname");
                        if(!jsonObj4.isNull("pnuname")) pNuName2=jsonObj4.getString("pnuname");
                    }

                    // Fallback order is hpnuname, then pnuname, then rpnuname. Blank hpnuname with
                    // pnuname "X" gives "X".
                    if(hPnuName.trim().equals("")){
                        if(!pNuName2.trim().equals("")) hPnuName=pNuName2;
                        else if(!rPnuName2.trim().equals("")) hPnuName=rPnuName2;
                        else hPnuName="";
                    }
                    nowAddr=hPnuName;
                    nowPois=buildName;
                    // Message 1 goes out only when there is text to show and speak.
                    if(!hPnuName.equals("")||!nowPois.equals("")) {
                        UI_Handler.sendEmptyMessage(1);
                    }

                    return !hPnuName.equals("")||!nowPois.equals("");
                }else{
                    return false;
                }

            }else{
                // With no point data, only the address is used and the place name is cleared.
                jsonObj = new JSONObject(mSubJsonData_Dawul);
                if(jsonObj.getJSONObject("body").length()!=0) {
                    JSONArray jsonAry2 = jsonObj.getJSONObject("body").getJSONObject("geojson").getJSONArray("features");

                    String hPnuName="",rPnuName2="",pNuName2="";
                    JSONObject jsonObj4;

                    int iLen2 = jsonAry2.length();
                    for (int k = 0; k < iLen2; k++) {
                        jsonObj4 = jsonAry2.getJSONObject(k).getJSONObject("properties");
                        if(!jsonObj4.isNull("hpnuname")) hPnuName=jsonObj4.getString("hpnuname");
                        if(!jsonObj4.isNull("rpnuname")) rPnuName2=jsonObj4.getString("rpnuname");
                        if(!jsonObj4.isNull("pnuname")) pNuName2=jsonObj4.getString("pnuname");
                    }

                    if(hPnuName.trim().equals("")){
                        if(!pNuName2.trim().equals("")) hPnuName=pNuName2;
                        else if(!rPnuName2.trim().equals("")) hPnuName=rPnuName2;
                        else hPnuName="";
                    }
                    nowAddr=hPnuName;
                    nowPois="";
                    if(!hPnuName.equals("")||!nowPois.equals("")) {
                        UI_Handler.sendEmptyMessage(1);
                    }

                    return !hPnuName.equals("")||!nowPois.equals("");
                }else{
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    class ReceptThread implements Runnable {
        @Override
        public void run() {
            try {
                // Every value read below goes URL-encoded into the query string of a single POST
                // that sends no body.
                String url = "https://api.callcenter.example/was42/call/recept?code=1042&phone=";
                String phoneNum = PreferenceUtil.getStringPref(getApplicationContext(), "user_phone_num");
                String reptId = PreferenceUtil.getStringPref(getApplicationContext(), "save_recept_id");
                String strAddr = PreferenceUtil.getStringPref(getApplicationContext(), "strAddress");
                String endAddr = PreferenceUtil.getStringPref(getApplicationContext(), "endAddress", "");
                // Floats default to 0 when unset and become text such as "37.5".
                String strLatitude = PreferenceUtil.getFloatPref(getApplicationContext(), "strLatitude", 0) + "";
                String strLongitude = PreferenceUtil.getFloatPref(getApplicationContext(), "strLongitude", 0) + "";
                String endLatitude = PreferenceUtil.getFloatPref(getApplicationContext(), "endLatitude", 0) + "";
                String endLongitude = PreferenceUtil.getFloatPref(getApplicationContext(), "endLongitude", 0) + "";

                String strCom = PreferenceUtil.getStringPref(getApplicationContext(), "strTitle", "");
                // Reads the same key as endAddr, so poi1 and ePoi0 always carry the same value.
                String endCom = PreferenceUtil.getStringPref(getApplicationContext(), "endAddress", "");

                StringBuffer sbParams = new StringBuffer();
                sbParams.append(url);
                sbParams.append(phoneNum);
                sbParams.append("&x0=").append(strLongitude);
                sbParams.append("&y0=").append(strLatitude);
                sbParams.append("&poi0=").append(Uri.encode(strAddr));
                sbParams.append("&x1=").append(endLongitude);
                sbParams.append("&y1=").append(endLatitude);
                sbParams.append("&poi1=").append(Uri.encode(endAddr));
                sbParams.append("&comment=").append(Uri.encode(strCom));
                sbParams.append("&ePoi0=").append(Uri.encode(endCom));

                URL urlChk = new URL(sbParams.toString());
                HttpURLConnection urlConn = (HttpURLConnection) urlChk.openConnection();
                urlConn.setReadTimeout(5000);
                urlConn.setConnectTimeout(5000);
                urlConn.setRequestMethod("POST");
                urlConn.connect();
                InputStream is;
                if (urlConn.getResponseCode() == 200) {
                    is = urlConn.getInputStream();
                } else {
                    is = urlConn.getErrorStream();
                }
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                StringBuilder builder = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
                br.close();
                String retCode = builder.toString();

                // The reply starts with a three-letter status. "suc" opens WatingActivity with
                // c_Division 1 and closes this screen; "fai" leaves the user here with a toast. A
                // reply shorter than three characters throws and is caught below.
                String tempCode = retCode.substring(0, 3);
                if (tempCode.equals("suc")) {
                    Intent intent = new Intent(BaroCallActivity.this, WatingActivity.class);
                    intent.putExtra("c_Division", 1);
                    startActivity(intent);
                    finish();
                } else if (tempCode.equals("fai")) {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "콜 접수에 실패하였습니다.", Toast.LENGTH_SHORT).show());
                }

            } catch (Exception e) {
                // Failures are logged and shown, and the user stays on this screen with the
                // confirm button still shown.
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "콜 접수에 실패하였습니다.", Toast.LENGTH_SHORT).show());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both providers registered in getLocation before the threads are interrupted.
        locationManager.removeUpdates(BaroCallActivity.this);
        if(mainThread!=null&&mainThread.isAlive()) mainThread.interrupt();
        if(receptThread!=null&&receptThread.isAlive()) receptThread.interrupt();
        // Also shuts down the speech engine; tts cannot be used once this returns.
        stopsay();
    }

    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the location settings with GPS on: the lookup starts now.
        if (mainThread.getState() == Thread.State.NEW && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mainThread.start();
        }
    }

    /**
     * A dialog that cannot be dismissed by back or outside touches. "GPS켜기" opens the system
     * location settings and "취소" closes it; neither button starts mainThread, onResume does once
     * GPS is on.
     */
    private void buildAlertMessageNoGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("현재 고객님 단말기의 GPS가 꺼져있어 서비스에 제한이 있습니다 GPS를 켜주세요.")
                .setCancelable(false)
                .setPositiveButton("GPS켜기", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
