/*
 * Main menu that starts or reuses a background MainService, tracks the device location, and opens
 * call screens with the latest location encoded as "latitude/longitude/accuracy". On the first
 * creation (PreferenceUtil.OnFirstSet) it starts the service and binds to it, and
 * onServiceConnected publishes the bound instance in PreferenceUtil.m_Service; later creations
 * reuse that shared instance and only register the callback. Fixes arrive through
 * onLocationChanged and the service callback, and the buttons prefer nowLocation, then
 * tmpLocation, then a fixed zero string. A double back press or onDestroy stops the service and
 * ends the process.
 */
package com.norretix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.norretix.service.MainService;
import com.norretix.util.OnSingleClickListener;
import com.norretix.util.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainMenuActivity extends Activity implements LocationListener {

    /**
     * Set by onServiceConnected or copied from PreferenceUtil.m_Service; onBackPressed and
     * onDestroy call stopSelf on it, so it must be set by then.
     */
    MainService m_Service;
    boolean isService = false;
    private Button btn_BaroCall, btn_normalCall, btn_CallCenter;
    private Intent goIntent = null;

    protected LocationManager locationManager;
    Location location;
    Thread gpsThread;
    /**
     * nowLocation holds fixes with accuracy from 0 to 20 m, plus any fix from the service
     * callback; tmpLocation holds less accurate or negative-accuracy fixes.
     */
    private Location nowLocation, tmpLocation;

    /**
     * Time of the last back press that showed the exit hint; 0 before any press.
     */
    private long backKeyPressedTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menus);

        // Static flag shared through PreferenceUtil; clearing it here means only the first
        // creation starts the service, and later ones take the already published instance.
        if(PreferenceUtil.OnFirstSet) {
            PreferenceUtil.OnFirstSet = false;
            PreferenceUtil.set_MainIntent(this, MainMenuActivity.class);
            _start_service();
        } else {
            m_Service = PreferenceUtil.m_Service;
            m_Service.registerCallback(mCallback);
        }

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // With GPS off, no updates are requested at all, not even from the network provider; the
        // dialog sends the user to settings instead.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        } else {
            nowLocation = getLocation();
        }

        btn_BaroCall = findViewById(R.id.btn_barocall);
        btn_normalCall = findViewById(R.id.btn_normalcall);
        btn_CallCenter = findViewById(R.id.btn_callcenter);

        // Swaps to the pressed drawable on ACTION_DOWN and back on ACTION_UP; returning false
        // leaves the event unconsumed, so the click listener still fires.
        btn_BaroCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn_BaroCall.setBackgroundResource(R.drawable.new_menu_btnbaro_off);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    btn_BaroCall.setBackgroundResource(R.drawable.new_menu_btnbaro_on);
                }
                return false;
            }
        });

        // Checks GPS again at click time, since it may have been switched off after onCreate.
        btn_BaroCall.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(getApplicationContext(), "GPS 사용이 필요합니다.", Toast.LENGTH_LONG).show();
                } else {
                    goIntent = new Intent(MainMenuActivity.this, BaroCallActivity.class);

                    // Nested ternary: nowLocation if set, else tmpLocation, else the fixed string;
                    // e.g. a fix at 37.5, 127.0 with accuracy 8.0 gives "37.5/127.0/8.0".
                    String getLocations = (nowLocation == null) ? (tmpLocation == null) ? "0.0/0.0/999999" : tmpLocation.getLatitude()+"/"+tmpLocation.getLongitude()+"/"+tmpLocation.getAccuracy() : nowLocation.getLatitude()+"/"+nowLocation.getLongitude()+"/"+nowLocation.getAccuracy();
                    goIntent.putExtra("nowLocations", getLocations);

                    startActivity(goIntent);
                }
            }
        });

        btn_normalCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn_normalCall.setBackgroundResource(R.drawable.new_menu_btnnmcall_off);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    btn_normalCall.setBackgroundResource(R.drawable.new_menu_btnnmcall_on);
                }
                return false;
            }
        });


        // Unlike the first button there is no GPS check, so MainActivity may receive the fixed
        // zero string.
        btn_normalCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goIntent = new Intent(MainMenuActivity.this, MainActivity.class);

                String getLocations = (nowLocation == null) ? (tmpLocation == null) ? "0.0/0.0/999999" : tmpLocation.getLatitude()+"/"+tmpLocation.getLongitude()+"/"+tmpLocation.getAccuracy() : nowLocation.getLatitude()+"/"+nowLocation.getLongitude()+"/"+nowLocation.getAccuracy();

                goIntent.putExtra("nowLocations", getLocations);

                startActivity(goIntent);
            }
        });


        btn_CallCenter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn_CallCenter.setBackgroundResource(R.drawable.new_menu_btncenter_off);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    btn_CallCenter.setBackgroundResource(R.drawable.new_menu_btncenter_on);
                }
                return false;
            }
        });


        btn_CallCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials at once and needs the CALL_PHONE permission.
                Intent stdcall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-0000-0000"));
                stdcall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(stdcall);
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Casts the binder to MainService.MainBinder, so it only works with MainService's local
     * binder; the instance is published to PreferenceUtil.m_Service for later activity instances.
     */
    ServiceConnection conn = new ServiceConnection() {
        //서비스 연결시
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            MainService.MainBinder mb = (MainService.MainBinder) service;
            m_Service = mb.getService();
            m_Service.registerCallback(mCallback);
            PreferenceUtil.m_Service = m_Service;
            isService = true;

        }

        //서비스 연결 해제시
        @Override
        public void onServiceDisconnected(ComponentName name) {
            isService = false;
            Toast.makeText(getApplicationContext(), "서비스 연결 해제", Toast.LENGTH_LONG).show();
        }
    };


    @Override
    public void onBackPressed() {
        // Two-step exit: a press more than 2500 ms after the last hint records the time and shows
        // the hint again; a press within that window exits. E.g. hint at t=10,000 ms: a press at
        // 11,000 (≤ 12,500) exits, while a press at 13,000 shows the hint again.
        if(System.currentTimeMillis() > backKeyPressedTime + 2500) {
            backKeyPressedTime = System.currentTimeMillis();
            Toast.makeText(this, "뒤로 가기 버튼을 한 번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        if(System.currentTimeMillis() <= backKeyPressedTime + 2500) {

            // Stops the service, finishes, removes the task and kills the process, so nothing
            // after this point in the process runs.
            m_Service.stopSelf();
            finish();
            Toast.makeText(this, "이용해 주셔서 감사합니다.", Toast.LENGTH_SHORT).show();

            moveTaskToBack(true);
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat sdfNow = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat sdfNowTime = new SimpleDateFormat("HH:mm:ss");
        String formatDate = sdfNow.format(date);
        String formatTime = sdfNowTime.format(date);

        // Accuracy is in meters: 35.0 goes to tmpLocation and 12.0 to nowLocation; exactly 0 and
        // exactly 20 both count as precise.
        if (location.getAccuracy() < 0 || location.getAccuracy() > 20) {
            tmpLocation = location;
        } else {
            nowLocation = location;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Registers this activity for network and GPS updates every 1000 ms or 1 m of movement when
     * either location permission is granted; fixes arrive later in onLocationChanged. The return
     * value is the location field, not a fresh fix.
     */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // 네트워크 위치 갱신 요청
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        1000,
                        1, this
                );
                // GPS 위치 갱신 요청
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1000,
                        1, this
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }

    // GPS 설정 요쳥창
    private void buildAlertMessageNoGps() {

        // setCancelable(false) means only the two buttons close the dialog; the positive button
        // opens location settings without waiting for a result.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("현재 고객님 단말기의 GPS가 꺼져있어 서비스에 제한이 있습니다 GPS를 켜주세요.")
                .setCancelable(false)
                .setPositiveButton("GPS켜기", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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

    /**
     * Service state reports are only logged; getLocations overwrites nowLocation without the 20 m
     * accuracy filter used in onLocationChanged.
     */
    private MainService.maincallback mCallback = new MainService.maincallback() {
        @Override
        public void serviceState(int state, String info) {
            Log.e("Menu] state", state +" / "+ info);

        }

        @Override
        public void serviceDrvState(int drvState, String info) {
            Log.e("Menu] DrvState", drvState +" / "+ info);
        }

        @Override
        public void serviceSetOn(boolean set) {
            Log.e("Menu] setOn", set +"");

        }

        @Override
        public void getLocations(Location location) {
            Log.e("Menu] Location", location.getLatitude() +" / "+ location.getLongitude());
            nowLocation = location;
        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the service through both the instance and stopService; _stop_service then calls
        // System.exit(0), ending the process.
        m_Service.stopSelf();
        _stop_service();
    }


    private void _stop_service() {
        stopService(new Intent(getApplicationContext(), MainService.class));
        m_Service = null;
        System.exit(0);
    }
    /**
     * Unbinds any earlier connection first, ignoring the IllegalArgumentException thrown when conn
     * is not bound, and sleeps 1 s on the main thread both before and after starting. On API 26
     * and later startForegroundService is used, which requires the service to call startForeground
     * promptly.
     */
    private void _start_service() {
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        // The package is set only on this start intent; the bind below builds a new intent without
        // it.
        intent.setPackage("com.norretix.client.c.goma");
        try {
            unbindService(conn);
            Thread.sleep(1000);
        } catch(InterruptedException ie) {
            ie.printStackTrace();
        } catch (java.lang.IllegalArgumentException ae) {
            ;
        }
        m_Service = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(intent);
        } else {
            startService(intent);
        }

        try {
            Thread.sleep(1000);
        } catch(InterruptedException ie) {
            ie.printStackTrace();
        }
        // onServiceConnected is delivered on the main thread, which is still busy here, so
        // m_Service is still null and the bind always happens.
        if(m_Service == null)
            bindService(new Intent(getApplicationContext(), MainService.class), conn, Context.BIND_AUTO_CREATE);
    }

    /***
     * 콜백 인터페이스

     */

    public interface maincallback {
        void getLocationsData(Location location, int serial);
    }

    /**
     * Calls getLocation once a second until nowLocation is set or the thread is interrupted; an
     * interrupt during the sleep throws InterruptedException, and the outer catch ends the loop.
     */
    class GPSThread implements Runnable {

        @Override
        public void run() {
            try {
                while(!Thread.currentThread().isInterrupted()) {
                    getLocation();
                    if(nowLocation != null) {
                        break;
                    }

                    Thread.sleep(1000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
