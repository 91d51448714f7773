/*
 * Shows one campaign's title, text and button from the intent. The button sends the campaign back
 * as an MSG_ACTION message, and MessageHandler then opens its link.
 */
package com.brivirel.appmessages;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brivirel.notepad.free.R;

/**
 * Shows one campaign (extra "CampainHolder"). Its button hands the result back through
 * AppMessagesManager.dispatchMessage; "Close" just leaves.
 */
public class AppMessagesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The "is_full_screen" extra, false when absent, decides whether the window hides the
        // status bar.
        if (getIntent().getBooleanExtra("is_full_screen", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_app_messages);

        // The class loader must be set first, or the intent's extras cannot create a CampainHolder
        // when they are unparceled.
        getIntent().setExtrasClassLoader(CampainHolder.class.getClassLoader());
        final CampainHolder holder = getIntent().getParcelableExtra("CampainHolder");
        ((TextView) findViewById(R.id.app_message_title)).setText(holder.title);
        ((TextView) findViewById(R.id.app_message_text)).setText(holder.text);
        Button action = findViewById(R.id.app_message_action);
        action.setText(holder.button);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder goes back under the same "CampainHolder" key that MessageHandler
                // reads for MSG_ACTION; the message has no target until
                // AppMessagesManager.dispatchMessage routes it.
                Bundle data = new Bundle();
                data.putParcelable("CampainHolder", holder);
                Message message = Message.obtain(null, MessageHandler.MSG_ACTION);
                message.setData(data);
                AppMessagesManager.dispatchMessage(RESULT_OK, message);
                finish();
            }
        });
        findViewById(R.id.app_message_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
