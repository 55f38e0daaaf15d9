/*
 * Asks for a runtime permission set chosen by Android version through TedPermission and, once
 * every permission is granted, picks the next screen from the "state" extra and the stored
 * "personal_agree" flag. For agreed states other than "9", it first starts MainService and binds
 * to it. The ServiceConnection keeps the bound service in m_Service and in the static
 * PreferenceUtil.m_Service, and registers mCallback. isService records whether a binding exists,
 * so onDestroy unregisters and unbinds only in that case.
 */
package com.norretix;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.norretix.service.MainService;
import com.norretix.util.PreferenceUtil;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.List;

public class TermsActivity extends Activity {
    /**
     * Set in onServiceConnected; _start_service clears it before starting the service.
     */
    MainService m_Service;
    /**
     * True from onServiceConnected until onServiceDisconnected; it guards the unregister and
     * unbind in onDestroy.
     */
    boolean isService = false;

    /**
     * Registered with the service once connected; only the two state notifications do anything,
     * logging their info string.
     */
    private MainService.maincallback mCallback = new MainService.maincallback() {
        @Override
        public void serviceDrvState(int drvState, String info) {
            Log.e("serviceDrvState",info);
        }

        @Override
        public void serviceSetOn(boolean set) {}

        @Override
        public void serviceState(int state, String info) {
            Log.e("serviceState",info);
        }

        @Override
        public void getLocations(Location location) {}
    };

    ServiceConnection conn = new ServiceConnection() {
        @Override
        //서비스 연결 완료.
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only holds for the binder type MainService returns from binding; any other
            // binder would throw ClassCastException here.
            MainService.MainBinder mb = (MainService.MainBinder) service;
            m_Service = mb.getService();
            m_Service.registerCallback(mCallback);
            // Publishes the bound instance through a static field so code outside this activity
            // can reach the service without binding itself.
            PreferenceUtil.m_Service = m_Service;
            isService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when a live connection is lost unexpectedly, not after
            // unbindService.
            isService = false;
            Toast.makeText(getApplicationContext(), "서비스 연결 해제", Toast.LENGTH_LONG).show();
        }
    };

    //oncreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termsinfo);

        // A missing "state" extra yields null: TermsInfoActivity sends none, and the granted
        // callback then goes to LoginActivity.
        String state = getIntent().getStringExtra("state");
        // Read from the "collid" key and forwarded under that same key to the next screen.
        String callid = getIntent().getStringExtra("collid");
        String spcid = getIntent().getStringExtra("spcid");

        // Runs only after tedPermission.check() has resolved every requested permission.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Without the "personal_agree" flag, or without a state, the user goes to
                // LoginActivity.
                if( state == null || !PreferenceUtil.getBooleanPref(getBaseContext(), "personal_agree", false)){
                    Intent is_personal = new Intent( TermsActivity.this, LoginActivity.class);
                    startActivity(is_personal);
                    finish();
                } else {
                    // State "9" goes straight to MainActivity without starting the service,
                    // passing the fixed string "0.0/0.0/999999" as "nowLocations".
                    if (state.equals("9")) {
                        Intent call = new Intent(TermsActivity.this, MainActivity.class);
                        call.putExtra("nowLocations", "0.0/0.0/999999");
                        startActivity(call);
                        finish();
                    } else {
                            // The service is started and bound before either follow-up screen
                            // opens; a state other than "1" or "2" starts it but leaves this
                            // activity open.
                            _start_service();
                        if (state.equals("1")) {
                            Intent wating = new Intent(TermsActivity.this, WatingActivity.class);
                            wating.putExtra("collid", callid);
                            wating.putExtra("spcid", spcid);
                            startActivity(wating);
                            finish();
                        } else if (state.equals("2")) {
                            Intent drvpnt = new Intent(TermsActivity.this, DriverPntActivity.class);
                            drvpnt.putExtra("collid", callid);
                            drvpnt.putExtra("spcid", spcid);
                            startActivity(drvpnt);
                            finish();
                        }
                    }
                }
            }

            /**
             * 권한이 거부되었으면 호출된다. [거부 버튼]을 누르면 호출된다.
             *
             * @param deniedPermissions 권한이 거부된 이름 목록
             */
            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                // Denied names are only logged, so no screen is started and this activity stays
                // open.
                for (int i = 0; i < deniedPermissions.size(); i++) {
                    Log.e(i + "번째 denied", deniedPermissions.get(i));
                }

            }
        };
        // Holds the builder from whichever of the three version branches runs, so check() is
        // called once.
        TedPermission.Builder tedPermission;
        // API 33 and up requests notification and media permissions; API 30–32 asks for external
        // storage and READ_PHONE_NUMBERS; below 30, READ_PHONE_STATE replaces READ_PHONE_NUMBERS.
        // For example, a device on API 31 takes the middle branch.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            tedPermission = TedPermission.with(this)
                    .setPermissionListener(permissionlistener)
                    .setRationaleTitle("권한 설정")
                    .setRationaleMessage("몇몇 권한이 필요합니다.")
                    .setDeniedTitle("권한 거부")
                    .setDeniedMessage("거부완료")
                    .setDeniedCloseButtonText("앱종료")
                    .setGotoSettingButtonText("설정하기")
                    .setPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_NUMBERS
                            , Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES
                            , Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO );
        } else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R && Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU){
            tedPermission = TedPermission.with(this)
                    .setPermissionListener(permissionlistener)
                    .setRationaleTitle("권한 설정")
                    .setRationaleMessage("몇몇 권한이 필요합니다.")
                    .setDeniedTitle("권한 거부")
                    .setDeniedMessage("거부완료")
                    .setDeniedCloseButtonText("앱종료")
                    .setGotoSettingButtonText("설정하기")
                    .setPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                            , Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                            , Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE);
        } else {
            tedPermission = TedPermission.with(this)
                    .setPermissionListener(permissionlistener)
                    .setRationaleTitle("권한 설정")
                    .setRationaleMessage("몇몇 권한이 필요합니다.")
                    .setDeniedTitle("권한 거부")
                    .setDeniedMessage("거부완료")
                    .setDeniedCloseButtonText("앱종료")
                    .setGotoSettingButtonText("설정하기")
                    .setPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        }
        // Shows the rationale or denial dialogs as needed, then reports the outcome to
        // permissionlistener.
        tedPermission.check();
    } //oncreate end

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
     * Unbinds any earlier connection and waits one second. It then starts the service, waits
     * another second, and binds if m_Service is still null. Clearing m_Service first makes that
     * last check bind unless a new connection has set it in between.
     */
    private void _start_service(){
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        // Restricts the intent to the named package, so only a component there can receive it.
        intent.setPackage("com.norretix.client.c.goma");
        try{
            unbindService(conn);
            Thread.sleep(1000);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        } catch (IllegalArgumentException iae) { }
        m_Service = null;
        // From API 26, startForegroundService is used, and the started service then has to call
        // startForeground shortly after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(intent);
        } else {
            startService(intent);
        }
        try{
            Thread.sleep(1000);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        if(m_Service == null){
            Intent i = new Intent(getApplicationContext(), MainService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
            // through conn.onServiceConnected.
            bindService(i, conn, BIND_AUTO_CREATE);
        }
    }
}
