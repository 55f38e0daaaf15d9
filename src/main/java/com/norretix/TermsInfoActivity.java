/*
 * Shows the terms layout with a fade transition. Tapping the confirm button opens TermsActivity
 * with no extras and finishes this activity, so Back does not return here.
 */
package com.norretix;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.norretix.service.MainService;

public class TermsInfoActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_FOR_PERMISSION_START = 100;
    private static final int REQUEST_PERMISSION_SETTINGS = 200;
    // Create Instances
    private Button btn_termsok;
    MainService m_Service;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default window animation with the platform fade-in and fade-out.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_termsinfo);

        Log.e("terms","terms Info");
        btn_termsok=findViewById(R.id.btn_ok_terms);

        btn_termsok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( TermsInfoActivity.this, TermsActivity.class);
                startActivity(intent);
                // Removes this screen from the back stack once TermsActivity is started.
                finish();
            }
        });

    }



}
