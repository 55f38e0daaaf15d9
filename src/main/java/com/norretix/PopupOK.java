package com.norretix;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Asks to confirm the cancel of the call: 네 returns RESULT_CONFIRM to the screen that opened it,
 * 아니오 only closes.
 */
public class PopupOK extends Activity {
    protected int RESULT_CONFIRM = 1001;
    protected String message = "호출을 취소하시겠습니까?";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_popup);

        ((TextView) findViewById(R.id.tv_popup_msg)).setText(message);
        findViewById(R.id.btn_popup_yes).setOnClickListener(v -> {
            setResult(RESULT_CONFIRM);
            finish();
        });
        findViewById(R.id.btn_popup_no).setOnClickListener(v -> finish());
    }
}
