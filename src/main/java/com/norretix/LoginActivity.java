/*
 * Shows two terms texts behind a pair of tab-like buttons, fills in the phone number field from
 * the device's line number, and lets the user continue only after agreeing. The agreement checkbox
 * is saved under "personal_agree" by saveCommit on every click and read back in onCreate, so an
 * earlier agreement carries over. On confirm, the typed number is stored as "user_phone_num" and
 * MainActivity is started with a fixed location string, after which this screen finishes.
 */
package com.norretix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.norretix.util.PreferenceUtil;

public class LoginActivity extends AppCompatActivity {

    EditText editPhoneNum;
    Button btnOK, btnPersonArticle, btnLocationArticle;
    CheckBox chkArticleAgree;
    TextView txtLocationArticle, txtPersonArticle;

    /**
     * Copy of the checkbox state and the "personal_agree" preference; the confirm button reads
     * this field, not the checkbox itself.
     */
    private boolean chkAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_detailterms);

        // "renew_update" is written as true every time this screen is created.
        PreferenceUtil.savePref(getBaseContext(), "renew_update", true);
        // Must run before any view is touched below, because every view field is assigned in
        // initControl and is null until then.
        initControl();

        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        try {
            // Any one of the three permissions being granted is enough to try reading the line
            // number.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                String num = telManager.getLine1Number();
                if (num == null) {
                    Toast.makeText(this, "핸드폰 번호를 표시할 수 없습니다.", Toast.LENGTH_LONG).show();
                } else {
                    // Turns the +82 country prefix into a leading 0, e.g. "+821012345678" becomes
                    // "01012345678".
                    if (num.startsWith("+82")) {
                        num = num.replace("+82", "0");
                    }
                    editPhoneNum.setText(num);
                }
            }
        } catch (Exception e) { }

        // Starting tab state: personal-info terms selected and location terms hidden; text colors
        // stay as the layout sets them until a tab is clicked.
        btnPersonArticle.setBackgroundResource(R.drawable.btn_maincolor_round_main_solid);
        btnLocationArticle.setBackgroundResource(R.drawable.btn_gray_line_white_solid);
        txtPersonArticle.setVisibility(View.VISIBLE);
        txtLocationArticle.setVisibility(View.GONE);

        // Reads back the saved agreement and falls back to not agreed.
        chkAgree = PreferenceUtil.getBooleanPref(getBaseContext(), "personal_agree", false);
        chkArticleAgree.setChecked(chkAgree);


        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Continues only when agreed; the phone field is saved even when it is empty.
                if(chkAgree) {
                    String _phonenum = editPhoneNum.getText().toString();
                    PreferenceUtil.savePref(getBaseContext(), "user_phone_num", _phonenum);

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    // Same "latitude/longitude/accuracy" format, and the same fixed value, that
                    // MainMenuActivity sends when it holds no location.
                    intent.putExtra("nowLocations", "0.0/0.0/999999");

                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), "약관을 동의 해주세요.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        btnPersonArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Selecting the personal tab swaps backgrounds and text colors and shows only its
                // text; the location handler below does the mirror image.
                btnPersonArticle.setBackgroundResource(R.drawable.btn_maincolor_round_main_solid);
                btnLocationArticle.setBackgroundResource(R.drawable.btn_gray_line_white_solid);
                btnPersonArticle.setTextColor(Color.parseColor("#ffffff"));
                btnLocationArticle.setTextColor(Color.parseColor("#000000"));
                txtPersonArticle.setVisibility(View.VISIBLE);
                txtLocationArticle.setVisibility(View.GONE);

            }
        });

        btnLocationArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btnPersonArticle.setBackgroundResource(R.drawable.btn_gray_line_white_solid);
                btnLocationArticle.setBackgroundResource(R.drawable.btn_maincolor_round_main_solid);
                btnPersonArticle.setTextColor(Color.parseColor("#000000"));
                btnLocationArticle.setTextColor(Color.parseColor("#ffffff"));
                txtPersonArticle.setVisibility(View.GONE);
                txtLocationArticle.setVisibility(View.VISIBLE);

            }
        });

        chkArticleAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both branches save the new checked state at once, so unchecking withdraws a
                // saved agreement.
                if(chkArticleAgree.isChecked()) {
                    chkAgree = true;
                    saveCommit(chkAgree);
                }else {
                    chkAgree = false;
                    saveCommit(chkAgree);
                }

            }
        });

    }
    /**
     * XOR toggles each of the three flags, so calling this twice brings back the original
     * visibility instead of hiding again.
     */
    private void hideNavigationBar() {
        int temp_uiSetting;
        temp_uiSetting = getWindow().getDecorView().getSystemUiVisibility();

        temp_uiSetting ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        temp_uiSetting ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        temp_uiSetting ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(temp_uiSetting);
    }

    /**
     * Binds the view fields and lets both terms texts scroll inside their TextViews.
     */
    private void initControl() {

        editPhoneNum = findViewById(R.id.edit_login_phonenum);
        btnOK = findViewById(R.id.btn_login_ok);

        btnPersonArticle = findViewById(R.id.btn_person_article);
        btnLocationArticle = findViewById(R.id.btn_location_article);
        chkArticleAgree = findViewById(R.id.chkbox_agree);
        txtLocationArticle = findViewById(R.id.txt_location_article);
        txtPersonArticle = findViewById(R.id.txt_person_article);

        txtPersonArticle.setMovementMethod(new ScrollingMovementMethod());
        txtLocationArticle.setMovementMethod(new ScrollingMovementMethod());

    }


    /**
     * Logs and saves the agreement state that onCreate reads back on the next launch.
     */
    private void saveCommit(boolean chk) {
        Log.e("chkAgree is ", chk+"");
        PreferenceUtil.savePref(getBaseContext(), "personal_agree", chk);
    }


}
