/*
 * Shows an about screen with an OK button that closes it with RESULT_OK. The label beneath shows
 * either the device's line-1 phone number or an unregistered notice. Which one is chosen by a
 * boolean the launching intent passes under the "Main.term" extra.
 */
package com.selderex.abpk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import selderex.abpk.R;

public class About extends Activity {

    private boolean IsRegistered = false;

    private Button cmdOk;
    private TextView lblRegisteredTo;

    private View.OnClickListener onOk = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle fromBundle = this.getIntent().getExtras();
        // The launching activity must supply this extra, because getExtras() is dereferenced
        // directly here.
        IsRegistered = fromBundle.getBoolean("Main.term");
        setContentView(R.layout.about);
        cmdOk = (Button) findViewById(R.id.btnAboutOk);
        lblRegisteredTo = (TextView) findViewById(R.id.lblAboutRegTo);

        cmdOk.setOnClickListener(onOk);

        if (IsRegistered){

            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // This is the same phone number that EditPreferences.CheckSN derives the registration
            // number from.
            String phoneNum = mTelephonyMgr.getLine1Number();
            lblRegisteredTo.setText(phoneNum);

        }
        else
        {
            lblRegisteredTo.setText("Unregistered copy");
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
