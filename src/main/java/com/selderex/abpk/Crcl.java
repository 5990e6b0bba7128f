package com.selderex.abpk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import selderex.abpk.R;

public class Crcl extends Activity {
	
	private String DataPassed;
	
	// CrCl parameters
	private Button cmdCopy;
	private Button cmdCancel;
	private EditText txtCrCl;
	private TextView lblCrCl;
	private Spinner cboCrClMethod;
	private CheckBox chkAfrican;
	private CheckBox chkIDMS;
	private int CrClMethod = 0;
	
	// JSON fields
	private double WeightKg; 
	private double LBW;
	private double HeightCm;
	private double AgeYears;
	private double SrCrMg; 
	private boolean IsMale;
	private double BSA;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crcl);

		// Collect data from calling activity
		Bundle fromBundle = this.getIntent().getExtras();
		DataPassed = fromBundle.getString("Main.term"); 
		// Link the XML objects from the layout
		cmdCopy = (Button) findViewById(R.id.btnCrClCopy);
		cmdCancel = (Button) findViewById(R.id.btnCrClCancel);
		txtCrCl = (EditText) findViewById(R.id.CrClentry);
		cboCrClMethod = (Spinner) findViewById(R.id.crclmethod);
		chkAfrican = (CheckBox) findViewById(R.id.chkAfrican);
		chkIDMS = (CheckBox) findViewById(R.id.chkIDMS);
		lblCrCl = (TextView) findViewById(R.id.lblMethod1);
		// Set the listeners to handle user actions
		cmdCopy.setOnClickListener(onCopy);
		cmdCancel.setOnClickListener(onCancel);
		chkAfrican.setOnClickListener(onClickAfrican);
		chkIDMS.setOnClickListener(onClickIDMS);
		// initialize the spinners
		String[] items = { "C/G ABW", "C/G LBW", "C/G TBW", "C/G normalized",
				"Jelliffe 1973", "Jelliffe multistep", "MDRD", "Salazar/Corcoran" };
		Spinner CrClMethodSpinner = (Spinner) findViewById(R.id.crclmethod);
		ArrayAdapter<String> CrClMethodAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		CrClMethodAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		CrClMethodSpinner.setAdapter(CrClMethodAdapter);
		cboCrClMethod.setOnItemSelectedListener(onCrClMethodSelect);

		// Populate the screen data fields
		PopulateScreen();

	} 
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Event Listeners
	private View.OnClickListener onCancel = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	};

	private View.OnClickListener onCopy = new View.OnClickListener() {
		public void onClick(View v) {
			// if this fails, display toast
			if (CheckCrCl()) {
				// if this fails, display toast
				String strDataPassed = UpdateDataString();
				if (strDataPassed.length() > 0) {
					Intent i = new Intent(Crcl.this, ViewModel.class);
					i.putExtra("Main.term", strDataPassed);
					startActivity(i);
				} else {
					getCustomToast("Unable to update CrCl");
				}

			} else {
				getCustomToast("Unable to update CrCl");
			}
		}
	};

	// CrCl select events
	private View.OnClickListener onClickAfrican = new View.OnClickListener() {
		public void onClick(View v) {
			// re-calculate CrCl
			txtCrCl.setText(String.format("%d", CalcCrCl()));
		}
	};

	// onClick listener for CrCl for IDMS
	private View.OnClickListener onClickIDMS = new View.OnClickListener() {
		public void onClick(View v) {
			// re-calculate CrCl
			txtCrCl.setText(String.format("%d", CalcCrCl()));
		}
	};

	// spinner select events
	private AdapterView.OnItemSelectedListener onCrClMethodSelect = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// re-calculate CrCl
			txtCrCl.setText(String.format("%d", CalcCrCl()));
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};	

	// Show a message using the custom toast layout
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
	
	private boolean PopulateScreen() {
		// Create the JSON Object from the data string just sent
		JSONObject jo;
		try {
			// Get data from JSON string
			jo = new JSONObject(DataPassed);
			AgeYears = jo.getDouble("ptAgeYears");
			HeightCm = jo.getDouble("ptHtCm");
			WeightKg = jo.getDouble("ptWtKg");
			LBW = jo.getDouble("ptLBW");
			SrCrMg = jo.getDouble("ptSrCrMg");
			IsMale = jo.getBoolean("ptIsMale");
			BSA = jo.getDouble("ptBSA");
			jo.getLong("ptCrCl");
			CrClMethod = Integer.valueOf(jo.getString("CrClMethod"));
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		// Set the CrCl method
		cboCrClMethod.setSelection(CrClMethod);
		// Hide the check boxes
		switch (CrClMethod) {
		default:
			chkAfrican.setVisibility(View.INVISIBLE);
			chkIDMS.setVisibility(View.INVISIBLE);
			break;
		}
		return true;
	}
	
	private boolean CheckCrCl() {
		boolean IsOkay = false; 
		if (txtCrCl.getText().length() != 0) { // zero length if field cleared
												// by user
			int intCrCl = Integer.valueOf(txtCrCl.getText().toString());
			if (intCrCl > 0) { // valid CrCl > zero
				IsOkay = true;
			}
		}
		return IsOkay;
	}
	
	private String UpdateDataString() {
		int CrCl = Integer.valueOf(txtCrCl.getText().toString());

		String s;
		// Create the JSON Object
		try {
			JSONObject jo = new JSONObject(DataPassed);
			jo.put("ptCrCl", CrCl);
			s = jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return s;
	}

	// CRCL calculations
	private long CalcCrCl() {
		
		double CrCl = 0.0;
		// Work on a copy so repeated recalculation does not compound corrections
		double SrCrMg = this.SrCrMg;
		
		// Identify CrCl method
		
		int intCrClType = cboCrClMethod.getSelectedItemPosition();
		switch (intCrClType) {
		case 6: // MDRD
			chkAfrican.setVisibility(View.VISIBLE);
			chkIDMS.setVisibility(View.VISIBLE);
			lblCrCl.setText("GFR");
			break;
		case 7: // Salazar/Corcoran
			chkAfrican.setVisibility(View.INVISIBLE);
			chkIDMS.setVisibility(View.INVISIBLE);
			lblCrCl.setText("CrCl");
			break;
		default: // all others
			chkAfrican.setVisibility(View.INVISIBLE);
			chkIDMS.setVisibility(View.INVISIBLE);
			lblCrCl.setText("CrCl");
			break;
		}

		// Weight corrected for the amount obesity is over LBW
		double CrWt;
		if (WeightKg <= LBW * 1.9) { // weight not considered
			CrWt = LBW;
		} else { // use equation for weight- assume rate factor = 0.3
			CrWt = LBW + 0.3 * (WeightKg - LBW);
		}
		
		 
		if (intCrClType != 6) { // do this for all but MDRD; IDMS is for SrCr only
			// See if IDMS corrections are called
			// Apply IDMS correction if needed
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    Boolean ApplyIDMS = prefs.getBoolean("checkboxApplyIDMS", false);  // default: do not do IDMS
		    double IDMSslope = Float.valueOf(prefs.getString("editTextIDMSslope", "1.065"));
		    double IDMSy = Float.valueOf(prefs.getString("editTextIDMSy", "0.067"));
			if (ApplyIDMS) { 
				SrCrMg = (SrCrMg * IDMSslope) + IDMSy;
			} 
			// See if minimum SrCr requested
			Boolean ApplyMinSrCr = prefs.getBoolean("checkboxMinSrCr", false); 
			double MinSrCr  = Float.valueOf(prefs.getString("editTextMinSrCr", "0.8"));
			if (ApplyMinSrCr) { 
				if (SrCrMg < MinSrCr){
					SrCrMg = MinSrCr;
				}
			} 
		}
		// Method-by-method calculation
		switch (intCrClType) {
		case 0: // CrCl adjusted weight only
			CrCl = ((140 - AgeYears) * CrWt) / (SrCrMg * 72); 
			if (!IsMale) { // assume that female CrCl is 85% of male 
				CrCl = CrCl * 0.85;
			}
			break;
		case 1: // CrCl using LBW only
			CrCl = LBW * (140 - AgeYears) / (SrCrMg * 72);
			if (!IsMale) { // assume that female CrCl is 85% of male
				CrCl = CrCl * 0.85;
			}
			break;
		case 2: // CrCl using total weight
			CrCl = (WeightKg * (140 - AgeYears)) / (SrCrMg * 72);
			if (!IsMale) { // assume that female CrCl is 85% of male
				CrCl = CrCl * 0.85;
			}
			break;
		case 3: // CrCl using normalized total weight
			CrCl = (140 - AgeYears) / SrCrMg;
			if (!IsMale) { // assume that female CrCl is 85% of male
				CrCl = CrCl * 0.85;
			}
			break;
		case 4: // Jelliffe (simplified)	
			CrCl = (98 - 0.8 * (AgeYears - 20)) / SrCrMg;
			if (!IsMale) { // assume that female GFR is 90% of male
				CrCl = CrCl * 0.9;
			}
			break;
		case 5: // Jelliffe with correction for Cr production
			double CrProd = 0;
			if (IsMale) {
				CrProd = LBW * (29.305 - 0.203 * AgeYears);
			} else {
				CrProd = LBW * (25.3 - 0.18 * AgeYears);
			}
			// Multiply by 0.12 to convert units to mg/kg
			CrCl = (0.12 * CrProd) / (SrCrMg * BSA);
			break;
		case 6: // MDRD equation
			// Following IDMS guidelines, use a factor of 175 rather than 186 if
			// IDMS corrections applied
	         
			if (chkIDMS.isChecked()) {
				CrCl = 175 * Math.pow(SrCrMg, -1.154) * Math.pow(AgeYears, -0.203);
			} else {
				CrCl = 186 * Math.pow(SrCrMg, -1.154) * Math.pow(AgeYears, -0.203);
			}

			if (IsMale == false) {
				CrCl = CrCl * 0.742;
			}
			if (chkAfrican.isChecked()) {
				CrCl = CrCl * 1.21;
			}

			// Normalize to body surface area: 1.73 is average adult BSA
			CrCl = CrCl * (BSA / 1.73);
			getCustomToast("GFR does not directly correlate to CrCl");
			break;
		case 7: // Salazar/Corcoran
			if (IsMale==true) {
				CrCl = ((137 - AgeYears) * ((.285 * WeightKg) + (12.1 * Math.pow(HeightCm * .01, 2)))) / (51 * SrCrMg);
			} else {
				CrCl = ((146 - AgeYears) * ((.287 * WeightKg) + (9.74 * Math.pow(HeightCm * .01, 2)))) / (60 * SrCrMg);
			}
			break;
		}
		
		// finished with calculating correct CrCl by any method
		if (AgeYears >= 65) { // CrCl limited to 100 in these guys
			if (CrCl > 100) {
				CrCl = 100;
			}
		} else { // CrCl maximum of 120 in normal guys
			if (CrCl > 120) {
				CrCl = 120;
			}
		}
		return Math.round(CrCl);
	}
}
