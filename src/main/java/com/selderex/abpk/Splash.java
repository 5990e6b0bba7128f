/*
 * Shows the splash layout with a single OK button; pressing it sets RESULT_OK and finishes the
 * activity, returning that result to whichever activity started it for a result.
 */
package com.selderex.abpk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import selderex.abpk.R;

public class Splash extends Activity {
	private Button cmdOk;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	    
	    //Wire up the buttons
	    cmdOk = (Button) findViewById(R.id.btnSplashOk);
	    
	    // The listener field is already initialised here, because field initialisers run when the
	    // activity object is constructed, before onCreate.
	    cmdOk.setOnClickListener(onOk);
	}
	
	private View.OnClickListener onOk  =
        new View.OnClickListener()
	{
			public void onClick(View v) 
			{
	            // The result is set before finish so the caller receives RESULT_OK instead of the
	            // default cancelled result.
	            setResult(Activity.RESULT_OK);
				finish();
			}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
