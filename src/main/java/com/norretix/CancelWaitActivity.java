package com.norretix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.norretix.service.MainService;
import com.norretix.util.PreferenceUtil;

/**
 * Shown after a cancel: tells the user with the cancel sound, sets the service back to state 0
 * and returns to MainActivity after a moment.
 */
public class CancelWaitActivity extends AppCompatActivity {
    MainService m_Service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_cancel_wait);

        Log.e("cancel", getIntent().getStringExtra("collid") + " / " + getIntent().getStringExtra("spcid"));
        m_Service = PreferenceUtil.m_Service;
        m_Service.setSoundPlayState(2, "");
        m_Service.setState(0);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(CancelWaitActivity.this, MainActivity.class);
            intent.putExtra("nowLocations", "0.0/0.0/999999");
            startActivity(intent);
            finish();
        }, 2000);
    }
}
