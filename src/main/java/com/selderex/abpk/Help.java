/*
 * Shows a help page: the activity reads a file name from the "Help.term" intent extra and loads
 * that file from the app's assets folder into a WebView.
 */
package com.selderex.abpk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import selderex.abpk.R;

public class Help extends Activity {
	private String HtmlPage;
	WebView browser; 

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
    	//Get passed values
		HtmlPage = getIntent().getExtras().getString("Help.term");
    	//Load WebKit screen
    	browser = (WebView) findViewById(R.id.webkit);
        // The extra is used as a path relative to the assets root, so it may include subfolders.
        browser.loadUrl("file:///android_asset/" + HtmlPage); 

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
}
