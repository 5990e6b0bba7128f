/*
 * Hosts the settings screen for the creatinine options and the registration number, and validates
 * edits as they are saved. onCreate loads the preference XML, caches the stored values as
 * fallbacks, and fills in summaries. The change listener is only attached between onResume and
 * onPause. It shows stored values while their checkbox is on. It checks each edited number against
 * a fixed range. When a value fails, it writes the cached fallback back, restarts the screen and
 * shows a toast carrying the message the check left in errMessage. The registration number counts
 * as valid only if it equals a code built from the phone number's digits.
 */
package com.selderex.abpk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import selderex.abpk.R;

public class EditPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private EditTextPreference mEditTextSN;
	private EditTextPreference prefMinSrCr;
	private EditTextPreference prefIDMSslope;
	private EditTextPreference prefIDMSy;
	/**
	 * Holds only the most recent failure. Each Check* method sets it just before returning false,
	 * and the listener shows it right afterwards.
	 */
	private String errMessage = "";
	/**
	 * These three fallbacks are read once in onCreate. They serve as getString defaults, and as
	 * the value written back when an edit fails its range check.
	 */
	private String defaultMinSrCr = "";
	private String defaultIDMSslope = "";
	private String defaultIDMSy = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		mEditTextSN = (EditTextPreference) getPreferenceScreen()
				.findPreference("editTextSN");

		// initialize all default data if needed
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		Boolean ApplyMinSrCr = sharedPreferences.getBoolean("checkboxMinSrCr",
				false);
		prefMinSrCr = (EditTextPreference) getPreferenceScreen()
				.findPreference("editTextMinSrCr");
		this.defaultMinSrCr = sharedPreferences.getString("editTextMinSrCr",
				"0.8");
	    // The stored value appears as the summary only while its checkbox is on; otherwise the XML
	    // summary stays.
	    if (ApplyMinSrCr){
			setPrefSubtitle("editTextMinSrCr", this.defaultMinSrCr);
		}

		Boolean ApplyIDMS = sharedPreferences.getBoolean("checkboxApplyIDMS",
				false);
		prefIDMSslope = (EditTextPreference) getPreferenceScreen()
				.findPreference("editTextIDMSslope");
		this.defaultIDMSslope = sharedPreferences.getString("editTextIDMSslope",
				"1.065");
		prefIDMSy = (EditTextPreference) getPreferenceScreen()
				.findPreference("editTextIDMSy");
		this.defaultIDMSy = sharedPreferences.getString("editTextIDMSy",
				"0.067");
		if (ApplyIDMS) {
			setPrefSubtitle("editTextIDMSslope", this.defaultIDMSslope);
			setPrefSubtitle("editTextIDMSy", this.defaultIDMSy);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister the listener whenever preference activity goes into
		// background
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// The editor is only used on the failure branches below, to put the fallback back.
		SharedPreferences.Editor prefEditor = sharedPreferences.edit();

		// Check for applying Minimum SrCr
		if (key.equals("checkboxMinSrCr")) {
			// Toggling the checkbox switches the summary between the stored value and an entry
			// prompt.
			boolean ApplyMinSrCr = sharedPreferences.getBoolean(key, false);
			if (ApplyMinSrCr) {
				setPrefSubtitle("editTextMinSrCr",
						sharedPreferences.getString("editTextMinSrCr",
								defaultMinSrCr));
			} else {
				setPrefSubtitle("editTextMinSrCr",
						"Tap to enter minimum SrCr:");
			}
		}

		// Check for checkbox requesting IDMS
		if (key.equals("checkboxApplyIDMS")) {
			boolean ApplyIDMS = sharedPreferences.getBoolean(key, false);
			if (ApplyIDMS) {
				setPrefSubtitle("editTextIDMSslope",
						sharedPreferences.getString("editTextIDMSslope", defaultIDMSslope));
				setPrefSubtitle("editTextIDMSy",
						sharedPreferences.getString("editTextIDMSy", defaultIDMSy));
			} else {
				setPrefSubtitle("editTextIDMSslope",
						"Tap to enter slope of IDMS regression:");
				setPrefSubtitle("editTextIDMSy",
						"Tap to enter y-intercept of IDMS regression:");
			}
		}

		// process requests for acceptance or rejection of editable contents
		if (key.equals("editTextMinSrCr")) {
			String MinSrCr = sharedPreferences.getString(key, defaultMinSrCr);
			if (CheckMinSrCr(MinSrCr)) {
				prefMinSrCr.setSummary(MinSrCr);
			} else {
				// commit writes synchronously, so the restarted screen below already reads the
				// restored fallback.
				prefEditor.putString(key, defaultMinSrCr);
				prefEditor.commit();
				// The screen is restarted so the edit field shows the restored value rather than
				// the rejected text.
				reload();
				getCustomToast(errMessage);
			}
		}

		if (key.equals("editTextIDMSslope")) {
			String IDMSslope = sharedPreferences.getString(key, defaultIDMSslope);
			if (CheckIDMSslope(IDMSslope)) {
				prefIDMSslope.setSummary(IDMSslope);
			} else {
				prefEditor.putString(key, defaultIDMSslope);
				prefEditor.commit();
				reload();
				getCustomToast(errMessage);
			}
		}
		
		if (key.equals("editTextIDMSy")) {
			String IDMSy = sharedPreferences.getString(key, defaultIDMSy);
			if (CheckIDMSy(IDMSy)) {
				prefIDMSy.setSummary(IDMSy);
			} else {
				prefEditor.putString(key, defaultIDMSy);
				prefEditor.commit();
				reload();
				getCustomToast(errMessage);
			}
		}

		// process registration number request
		if (key.equals("editTextSN")) {
			String SerialNum = sharedPreferences.getString(key, "");
			// An empty number is ignored, so clearing the field leaves the previous summary
			// untouched.
			if (!SerialNum.equals("")) {
				boolean IsRegistered = CheckSN(SerialNum);
				if (IsRegistered) {
					mEditTextSN.setSummary("You are now registered.");
				} else {
					Toast.makeText(this,
							"The registration number you entered is invalid.",
							Toast.LENGTH_SHORT).show();
					mEditTextSN
							.setSummary("The registration number you entered is invalid. Tap here to re-enter.");
				}
			}
		}
	}

	/**
	 * Besides updating the summary for the given key, every call also re-checks the saved
	 * registration number and resets that summary. As a result, onCreate refreshes it only when
	 * one of the checkboxes is on.
	 */
	private void setPrefSubtitle(String key, String value) {
		// Update the minSrCr field
		if (key.equals("editTextMinSrCr")) {
			prefMinSrCr.setSummary(value);
		}
		// Update the IDMSslope field
		if (key.equals("editTextIDMSslope")) {
			prefIDMSslope.setSummary(value);
		}
		// Update the IDMSy field
		if (key.equals("editTextIDMSy")) {
			prefIDMSy.setSummary(value);
		}
		
		// Check the registration summary
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String SerialNum = sharedPreferences.getString("editTextSN", "");
		boolean IsRegistered = CheckSN(SerialNum);
		Preference preference = this.findPreference("editTextSN");
		if (IsRegistered) {
			preference.setSummary("You are currently registered.");
		} else {
			preference.setSummary("Tap to enter your registration number.");
		}
	}

	private boolean numberCheck(Object newValue) {
		if (newValue.toString().equals(""))
			return false;
		return newValue.toString().matches("\\d*");
	}
	
	/**
	 * The accepted range is 0.5 to 1.5 inclusive. For example, "0.4" fails with the range message,
	 * and "abc" makes Float.valueOf throw, which is caught as "not valid".
	 */
	private boolean CheckMinSrCr(String strMinSrCr) {
		boolean IsOkay = false;
		if (strMinSrCr.length() > 0) {

			try {
				double MinSrCr = Float.valueOf(strMinSrCr);
				if ((MinSrCr < 0.5) || (MinSrCr > 1.5))  {
					// not a good value
					errMessage = "Minimum SrCr must be between 0.5 and 1.5.";
				} else {
					IsOkay = true;
				}
			} catch (Exception e) {
				errMessage = "Minimum SrCr value is not valid.";
			}
		} else {
			// fall through if no data is entered
			errMessage = "Minimum SrCr is missing";
		}

		return IsOkay;
	}

	private void reload() {
	    // The activity is relaunched with its own intent, and the current instance is finished, so
	    // every preference view rebuilds from storage.
	    startActivity(getIntent());
	    finish();
	}
	
	void resetPrefs(String key, String value) {
		SharedPreferences prefs = getSharedPreferences(key, Context.MODE_PRIVATE);
		prefs.edit().putString(key, value).commit();
		reload();
	}

	private boolean CheckIDMSslope(String strIDMSslope) {
		boolean IsOkay = false;
		if (strIDMSslope.length() > 0) {

			try {
				double IDMSslope = Float.valueOf(strIDMSslope);
				// Accepts slopes from 1 to 1.5 inclusive, so the default 1.065 passes.
				if ((IDMSslope < 1) || (IDMSslope > 1.5))  {
					// not a good value
					errMessage = "IDMS slope must be between 1 and 1.5.";
				} else {
					IsOkay = true;
				}
			} catch (Exception e) {
				errMessage = "IDMS slope value is not valid.";
			}
		} else {
			// fall through if no data is entered
			errMessage = "IDMS slope is missing";
		}

		return IsOkay;
	}
	
	private boolean CheckIDMSy(String strIDMSy) {
		boolean IsOkay = false;
		if (strIDMSy.length() > 0) {

			try {
				double IDMSy = Float.valueOf(strIDMSy);
				// Accepts intercepts from 0 to 0.2 inclusive, so the default 0.067 passes.
				if ((IDMSy < 0) || (IDMSy > 0.2))  {
					// not a good value
					errMessage = "IDMS y intercept must be between 0 and 0.2.";
				} else {
					IsOkay = true;
				}
			} catch (Exception e) {
				errMessage = "IDMS y intercept is not valid.";
			}
		} else {
			// fall through if no data is entered
			errMessage = "IDMS y intercept is missing";
		}

		return IsOkay;
	}
	
	/**
	 * Builds a ten-character code from the first ten digits of the line-1 number and compares it
	 * to the entered text. Example: digits 5551234567 give pairs 55, 51, 23, 45 and 67. 55%4=3,
	 * then "0". 51/5 is integer division, giving 10. 23%3=2, then "9". 45%6=3. 67/2=33, then "0".
	 * Together that yields "3010293330". Any exception, including a missing number, returns false.
	 */
	public boolean CheckSN(String SNtext) {
		// function takes the phone number and calculates for a matching SN
		try {

			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNum = mTelephonyMgr.getLine1Number();
			// Non-digits are stripped, so formatting such as "+", spaces or dashes does not shift
			// the pairs.
			phoneNum = phoneNum.replaceAll("\\D", "");
			if (phoneNum == "") {
				// no phone number available
				return false;
			} else {
				String SN = "";
				String[] PV = new String[5];
				// If fewer than ten digits remain, substring throws here and the catch below
				// returns false.
				for (int i = 0; i <= 4; i = i + 1) {
					PV[i] = phoneNum.substring(i * 2, ((i * 2) + 2));
				}
				// Begin calculation
				SN = String.format(
						"%d",
						Integer.valueOf(PV[0]) % 4);
				SN = SN + "0";
				SN = SN
						+ String.format(
								"%d",
								Math.round(Integer.valueOf(PV[1]) / 5));
				SN = SN + String.format("%d", Integer.valueOf(PV[2]) % 3);
				SN = SN + "9";
				SN = SN + String.format("%d", Integer.valueOf(PV[3]) % 6);
				SN = SN
						+ String.format(
								"%d",
								Math.round(Integer.valueOf(PV[4]) / 2));
				SN = SN + "0";
				if (SN.equals(SNtext)) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * The message is inflated into the custom toast layout and shown for the long duration.
	 */
	protected void getCustomToast(String message) {

		LayoutInflater li = getLayoutInflater();
		View toastlayout = li.inflate(R.layout.custom_toast,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) toastlayout.findViewById(R.id.toastText);
		text.setText(message);

		Toast toast = new Toast(this);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastlayout);

		toast.show();
	}
}
