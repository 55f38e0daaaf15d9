/*
 * Start-up screen that pins the font scale, makes sure the bundled database file is in place,
 * creates notification channels, and starts and binds MainService when terms are agreed and
 * location permission is held. The choice of the next screen is asynchronous. onCreate sends a
 * version check through NetworkTask, and its onPostExecute either shows a blocking update dialog
 * or sets updateCheck and sends a second NetworkTask for the call-state lookup, whose reply
 * selects the target activity. updateCheck is shared by both stages and decides which request
 * doInBackground sends and which branch reads the reply, while goIntent and updateUse stop a late
 * reply from navigating after onCreate or the dialog already took over.
 */
package com.norretix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.norretix.service.MainService;
import com.norretix.util.PreferenceUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class IntroActivity extends AppCompatActivity {

    /**
     * Filled by onServiceConnected and set to null in _start_service before the service is
     * started; onDestroy only dereferences it when isService shows a live binding.
     */
    MainService m_Service;
    boolean isService = false;

    AlertDialog.Builder mDialog;
    /**
     * Non-null once a target screen has been chosen; the call-state branch of onPostExecute skips
     * navigation when onCreate already set it.
     */
    private Intent goIntent = null;
    /**
     * updateCheck stays false until the version reply lets start-up go on, and while false both
     * doInBackground and onPostExecute take their version branch. updateUse marks that the update
     * dialog is showing. chkPermission becomes true only when both location permissions are
     * granted and is never set back to false.
     */
    private boolean updateCheck = false, updateUse = false, chkPermission = false;//중복 auto 업데이트 창 방지
    private String phoneNumber = "", status="";

    private boolean db_update = false, renewUpdate, chkAgree;
    /**
     * Raising now_db_version above the stored "database_ver" preference makes the next start drop
     * and recopy the asset database and then store the new number; with stored 0 and current 1
     * this happens once, on first launch.
     */
    private int db_version = 0, now_db_version = 1;
    private String dbName = "history_db_01.db";
    private LodingHandler mCLodingHandler;

    private NotificationManager ntfManager;
    private NotificationChannel ntfChannel;
    private NotificationChannel ntfStateChannel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //비율 보정
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = 1.0f;

        // scaledDensity is made equal to density so text scales like other dimensions, e.g.
        // density 3.0 gives scaledDensity 3.0 whatever the system font setting; densityDpi is
        // taken from the horizontal physical dpi.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        configuration.densityDpi = (int) getResources().getDisplayMetrics().xdpi;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);

        renewUpdate = PreferenceUtil.getBooleanPref(getBaseContext(), "renew_update", false);
        db_update = PreferenceUtil.getBooleanPref(getBaseContext(), "db_updates", false);
        db_version = PreferenceUtil.getIntPref(getBaseContext(), "database_ver", 0);

        // A stored agreement only counts when renew_update is set; otherwise chkAgree is false and
        // the user is sent to TermsInfoActivity below.
        if(renewUpdate)chkAgree = PreferenceUtil.getBooleanPref(getBaseContext(), "personal_agree", false);
        else chkAgree = false;

        mDialog = new AlertDialog.Builder(IntroActivity.this);//업데이트 메시지 전역변수로 사용

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_intro);
        phoneNumber = PreferenceUtil.getStringPref(this, "user_phone_num");

        // updateCheck is false on every new instance, so the version request is sent on each
        // creation.
        if (updateCheck == false) {
            version_check();
        }

        // Notification channels exist from API 26 (O). The service channel uses minimum
        // importance and the state channel uses high importance, so state alerts can interrupt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ntfManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            ntfChannel = new NotificationChannel("com.norretix.client.c.goma_service","SERVICE", NotificationManager.IMPORTANCE_MIN);
            ntfChannel.setDescription("taxi_main");
            ntfChannel.enableVibration(true);
            ntfManager.createNotificationChannel(ntfChannel);

            ntfStateChannel = new NotificationChannel("com.norretix.client.c.goma", "STATE", NotificationManager.IMPORTANCE_HIGH);
            ntfStateChannel.setDescription("taxi_main");
            ntfStateChannel.enableVibration(true);
            ntfManager.createNotificationChannel(ntfStateChannel);

        }

        Log.e("test",chkAgree+" / "+chkPermission);
        // The && short-circuits, so rePermissionCheck, and with it chkPermission, is only
        // evaluated after terms are agreed, which is also the only case in which onPostExecute
        // reads chkPermission.
        if(chkAgree && rePermissionCheck()) {
            PreferenceUtil.set_MainIntent(this, IntroActivity.class);
            _start_service(); //서비스 실행
        }else PreferenceUtil.OnFirstSet = true;

        if(db_version < now_db_version){
            dropDB(getApplicationContext());
            copyDataBase(getApplicationContext());
            PreferenceUtil.savePref(getBaseContext(),"database_ver", now_db_version);
        }else{
            if (!isCheckDB(getApplicationContext())) {
                copyDataBase(getApplicationContext());
            }
        }

        if(!chkAgree){
            goIntent = new Intent(IntroActivity.this, TermsInfoActivity.class);
            startActivity(goIntent);
            // goIntent is assigned before finish, so the call-state reply arriving later does not
            // start a second screen.
            finish();
        }else {

            if (!phoneNumber.equals("")) {
                while (updateCheck) {
                    call_state(phoneNumber);
                }
            } else {
                // LoginActivity is started without finish(), and the non-null goIntent keeps
                // onPostExecute from navigating again.
                goIntent = new Intent(IntroActivity.this, LoginActivity.class);
                startActivity(goIntent);
            }
        }
    }

    public boolean isCheckDB(Context context){
        // The path is built by hand under /data/data/<package>/databases, the same path dropDB and
        // copyDataBase use, so all three work on one file.
        String filePath = "/data/data/" + context.getPackageName() + "/databases/"+dbName;

        File file = new File(filePath);

        if (file.exists())
            return true;
        else
            return false;
    }

    public boolean dropDB(Context context){
        String filePath = "/data/data/" + context.getPackageName() + "/databases/"+dbName;

        File file = new File(filePath);

        // Returns false when the file is absent or cannot be deleted; onCreate ignores the result
        // and copies anyway.
        if (file.delete()) {
            Log.e("db delete","suc");
            return true;
        }
        else{
            Log.e("db delete","false");
            return false;
        }
    }


    /**
     * Copies the asset named dbName byte for byte into the databases directory, creating the
     * directory first and replacing any existing file.
     */
    public void copyDataBase(Context context) {
        String packageName = context.getPackageName();

        AssetManager assetManager = context.getAssets();

        String databasePath = "/data/data/" + packageName + "/databases";
        String databaseFilePath = "/data/data/" + packageName + "/databases/"+dbName;

        File dir = new File(databasePath);
        File files = new File(databaseFilePath);

        try {
            InputStream is = assetManager.open(dbName);
            BufferedInputStream bis = new BufferedInputStream(is);

            //디렉토리 없으면 만들기
            if (dir.exists() == false) {
                dir.mkdirs();
            }
            //기존 db 있으면 새 파일로 교체
            if (files.exists()) {
                files.delete();
                files.createNewFile();
            }
            //에셋 db 파일복사
            FileOutputStream fos = new FileOutputStream(files);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            int read = -1;
            byte[] buffer = new byte[1024];
            // read returns the number of bytes it actually filled, so only that many are written;
            // a last chunk of 300 bytes writes 300, not 1024.
            while ((read = bis.read(buffer, 0, 1024)) != -1) {
                bos.write(buffer, 0, read);
            }
            bos.flush();

            bos.close();
            fos.close();
            bis.close();
            is.close();
        } catch (IOException e) {
            // A partial copy is removed, so the next start finds no database and copies again.
            files.delete();
        }
    }

    public void version_check() {
        // The arguments go unused: while updateCheck is false, doInBackground ignores them and
        // queries the fixed vCheck address.
        new NetworkTask().execute("https://play.google.com/store/apps/details", "com.norretix.client.c.goma");
    }

    public void call_state(String id) {
        // The id is sent as the phone query parameter; the call-state branch is only taken when
        // updateCheck is already true by the time doInBackground runs.
        new NetworkTask().execute("https://gm.taxiapi.example/was42/call/state", id);
    }

    //앱 시작 권한체크
    private  boolean rePermissionCheck(){
        // Both coarse and fine location must be granted; a denial leaves chkPermission as it was.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            chkPermission = true;
        }
        return chkPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled; the first and second grant entries must both be granted,
        // and anything else shows the GPS-required toast without changing chkPermission.
        switch (requestCode){
            case 1 :
                if( grantResults.length > 0 ) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {


                        chkPermission = true;

                    } else {
                        Toast.makeText(this,"사용 시 GPS권한이 꼭 필요합니다.", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(this,"사용 시 GPS권한이 꼭 필요합니다.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * One task class serves both requests; which request it sends and how the reply is handled
     * depend on updateCheck, read once in doInBackground on the worker thread and again in
     * onPostExecute on the main thread.
     */
    public class NetworkTask extends AsyncTask<String, Void, String> {
        private String url;
        private ContentValues values;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) { // 통신 완료 후 처리
            super.onPostExecute(result);
            if(!updateCheck){
                Log.e("version is ",result);
                // An empty reply, "null", "no" or any other reply that is not a number counts as a
                // failed check and the start continues to the call-state lookup without blocking.
                if(result != null && result !="" && !result.equals("null") && !result.equals("no") && result.matches("\\d+(\\.\\d+)?")) {
                    // Versions compare as decimals against the built-in 2.05: "2.1" gives 2.1 >
                    // 2.05 and shows the dialog, while "2.05", "2.050" or "2.04" continue to the
                    // call-state lookup.
                    Double now_ver = Double.parseDouble(result);
                    Double use_ver = Double.parseDouble("2.05");
                    if(now_ver > use_ver) { /*버전 업데이트 공지 창 띄우고 비활성화 */
                        // The dialog cannot be dismissed; its only button opens the store page and
                        // finishes this screen.
                        mDialog.setMessage("업데이트 후 사용해주세요.").setCancelable(false).setPositiveButton("업데이트 바로가기", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.norretix.client.c.goma"));
                                startActivity(intent);
                                finish();
                            }
                        });
                        //Show updated alert
                        AlertDialog dialog = mDialog.create();
                        dialog.setTitle("안 내");
                        dialog.show();
                        // updateCheck stays false here, so no call-state request is sent, and
                        // updateUse keeps any later reply from navigating.
                        updateUse = true;
                    }else{ /*버전 동일*/
                        updateCheck = true;
                        call_state(phoneNumber);
                    }
                }else { /*Error*/
                    updateCheck = true;
                    call_state(phoneNumber);
                }
            }else if(!updateUse && goIntent == null) { //버전업데이트 미확인시 진행, onCreate에서 이미 이동했으면 무시
                String stateCheck = "9";
                String cols = "";
                String spcNum = "";
                Log.e("state check",result);
                Log.e("TaskCount","on");
                // Replies with at least three slash-separated parts fill state, call id and second
                // id, e.g. "1/abc/xyz" gives state "1", cols "abc" and spcNum "xyz"; shorter
                // replies such as "no" keep state "9" and empty ids.
                if(result.length() > 1){
                    String[] results = result.split("/");
                    if(results.length > 2) {
                        stateCheck = results[0];
                        cols = results[1];
                        spcNum = results[2];
                    }
                }

                // The terms flag read in onCreate decides the target here. Without agreement the
                // user always ends on TermsInfoActivity, whatever the call state.
                //약관 동의 여부 확인
                if(chkAgree) {
                    if(chkPermission) {
                        // States 1 and 2 carry both ids to their screens; 9, 3 and any other value
                        // open MainActivity with the same location extra and store a MainActivity
                        // intent in PreferenceUtil.g_MainIntent.
                        switch (stateCheck) {
                            case "1":
                                //콜 대기상태
                                goIntent = new Intent(IntroActivity.this, WatingActivity.class);
                                goIntent.putExtra("collid", cols);
                                goIntent.putExtra("spcid", spcNum);
                                break;
                            case "2":
                                //콜 승차상태
                                goIntent = new Intent(IntroActivity.this, DriverPntActivity.class);
                                goIntent.putExtra("collid", cols);
                                goIntent.putExtra("spcid", spcNum);
                                break;
                            case "9":
                                //일반 상태
                                goIntent = new Intent(IntroActivity.this, MainActivity.class);
                                goIntent.putExtra("nowLocations", "0.0/0.0/999999");
                                PreferenceUtil.g_MainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                break;
                            case "3":
                                goIntent = new Intent(IntroActivity.this, MainActivity.class);
                                goIntent.putExtra("nowLocations", "0.0/0.0/999999");
                                PreferenceUtil.g_MainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                break;
                            default:
                                //그 외 상태
                                goIntent = new Intent(IntroActivity.this, MainActivity.class);
                                goIntent.putExtra("nowLocations", "0.0/0.0/999999");
                                PreferenceUtil.g_MainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                break;
                        }
                    }else{
                            // Without location permission TermsActivity opens and receives the
                            // state; for 9 the ids are blanked, and a state outside 1, 2 and 9
                            // gets no extras at all.
                            goIntent = new Intent(IntroActivity.this, TermsActivity.class);
                            switch (stateCheck) {
                                case "9":
                                    goIntent.putExtra("collid", "");
                                    goIntent.putExtra("spcid", "");
                                    goIntent.putExtra("state", "9");
                                    break;
                                case "1":
                                    goIntent.putExtra("collid", cols);
                                    goIntent.putExtra("spcid", spcNum);
                                    goIntent.putExtra("state", "1");
                                    break;
                                case "2":
                                    goIntent.putExtra("collid", cols);
                                    goIntent.putExtra("spcid", spcNum);
                                    goIntent.putExtra("state", "2");
                                    break;
                            }
                    }
                }else {
                    //미 동의 상태
                    goIntent = new Intent(IntroActivity.this, TermsInfoActivity.class);
                }
                // Every branch above assigns goIntent, so a screen is always started here.
                startActivity(goIntent);
                finish();
            }
        }

        @Override
        protected String doInBackground(String... urls) { // 네트워크 연결(통신)
            BufferedReader reader;

            if (updateCheck == false) { //버전 업데이트확인
                // A non-200 reply leaves receiveMsg empty and any exception turns it into "no";
                // onPostExecute treats both as a failed check.
                String receiveMsg = "";
                try {
                    URL url = new URL("https://test.taxiapi.example/was/vCheck?ctCode=1042");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();     // 접속

                    conn.setReadTimeout(5000);
                    conn.setConnectTimeout(5000);

                    conn.setRequestMethod("GET");
                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        // Lines are joined without separators, so a multi-line body arrives as one
                        // string.
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String inputLine;
                        while ((inputLine = bufferedReader.readLine()) != null) {
                            receiveMsg += inputLine;
                        }
                        Log.e("data", receiveMsg);
                        bufferedReader.close();
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    receiveMsg = "no";
                }
                return receiveMsg;
            }else{ //콜상태확인


                String url = urls[0];
                // Both parameters travel in the query string; no request body is written.
                String postParameters = "?phone=" + urls[1] + "&request=true";

                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url + postParameters).openConnection();
                    conn.setReadTimeout(5000);
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("POST");
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    InputStream inputStream;
                    // A non-200 reply is read from the error stream so its body still reaches
                    // onPostExecute; any exception, including one from a missing error body,
                    // returns "no".
                    if (responseCode == 200) {
                        inputStream = conn.getInputStream();
                    } else {
                        inputStream = conn.getErrorStream();
                    }

                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    reader = new BufferedReader(inputStreamReader);

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    reader.close();
                    return sb.toString();
                } catch (Exception e) {
                    return "no";
                }
            }
        }
    }

    /**
     * Only logs the call ids; location and on/off events are ignored on this screen.
     */
    private MainService.maincallback mCallback = new MainService.maincallback() {
        @Override
        public void serviceState(int state, String callId) {
            Log.e("serviceState",callId);
        }

        @Override
        public void serviceDrvState(int state, String callId) {
            Log.e("serviceDrvState",callId);
        }

        @Override
        public void getLocations(Location lat_long) {

        }

        @Override
        public void serviceSetOn(boolean set) {

        }
    };

    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works when the binder is the MainService.MainBinder handed out by a
            // service running in this process.
            MainService.MainBinder mb = (MainService.MainBinder) service;
            m_Service = mb.getService();
            m_Service.registerCallback(mCallback);
            // Also published through PreferenceUtil.m_Service, so code outside this activity can
            // reach the running service.
            PreferenceUtil.m_Service = m_Service;
            isService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isService = false;
            Toast.makeText(getApplicationContext(), "서비스 연결 해제", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service outlives this screen, which no longer takes its callbacks.
        if (isService) {
            m_Service.unregisterCallback(mCallback);
            unbindService(conn);
        }
    }

    /**
     * Drops any earlier binding, starts MainService, waits, then binds with BIND_AUTO_CREATE so
     * that onServiceConnected fills m_Service. Each sleep blocks the calling thread for one
     * second; called from onCreate, that is the main thread.
     */
    private void _start_service() {
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        intent.setPackage("com.norretix.client.c.goma");
        try {
            // unbindService throws IllegalArgumentException when conn is not bound, as on a first
            // start; that case is ignored.
            unbindService(conn);
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e){

        }
        m_Service = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the service is started through startForegroundService, and the platform
            // then requires it to call startForeground shortly after starting.
            getApplicationContext().startForegroundService(intent);
        }
        else {
            startService(intent);
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (m_Service == null) {
            Intent i = new Intent(getApplicationContext(), MainService.class);
            bindService(i, conn, Context.BIND_AUTO_CREATE);
        }
    }


    /**
     * Navigates to goIntent after a delay: the constructor queues message 0, and handleMessage
     * starts that screen, finishes this one and clears mCLodingHandler. goIntent must be set
     * before the delay ends; cancelMessage removes the queued message so nothing happens.
     */
    class LodingHandler extends Handler {
        public LodingHandler(int delay) {
            super.sendEmptyMessageDelayed(0, delay);
        }

        @Override
        public void handleMessage(Message msg) {
            startActivity(goIntent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            mCLodingHandler = null;
        }

        public void cancelMessage() {
            removeMessages(0);
            mCLodingHandler = null;
        }
    }



    /**
     * The parent of the cache directory is the app's data directory, so each entry found in it,
     * databases and preferences included, is removed recursively.
     */
    public static void clearAppData(Context context) {
        File cacheDirectory = context.getCacheDir();
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                deleteDir(new File(applicationDirectory, fileName));
            }
        }
    }

    /**
     * Works depth first: children are deleted before their directory, the first failure returns
     * false and leaves the rest in place, and a plain file is simply deleted.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
