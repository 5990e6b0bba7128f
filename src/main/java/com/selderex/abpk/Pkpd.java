package com.selderex.abpk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import selderex.abpk.R;

/**
 * Shows steady-state peak, trough and AUC from a JSON extra, then derives the AUC/MIC ratio, the
 * peak/MIC ratio and the percent of the interval spent above the MIC.
 */
public class Pkpd extends Activity {
	private TextView lblTitle;
	private TextView lblCpMax;
	private TextView lblCpMin;
	private TextView lblAUC;
	private TextView lbl24hrAUC;
	private TextView lblPkMIC;
	private TextView lblTimeMIC;
	private EditText txtMIC;
	private TextWatcher textWatcher;
    private Button cmdCalcPkPd;
    private Button cmdReturn;
    private String DataPassed;
    private double dblVd = 0;
    private double dblKel = 0;
    private double dblInf = 0;
    private double dblDose = 0;
    private int intInterval = 0;
    
    double AUC = 0;
    double ssTruePeak = 0;
    double ssTrough = 0;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pkpd);
		//Get passed values
    	DataPassed = getIntent().getExtras().getString("DoseSelect.term");

	    //Wire up the buttons
	    cmdCalcPkPd = (Button) findViewById(R.id.btnCalcPkPd);
	    cmdReturn = (Button) findViewById(R.id.btnPkPdReturn);
	    
	    txtMIC = (EditText) findViewById(R.id.MIC);
	    
	    //Wire up the data labels
	    lblTitle = (TextView) findViewById(R.id.lblPkPdTitle);
	    lblCpMax = (TextView) findViewById(R.id.lblCPmax);
	    lblCpMin = (TextView) findViewById(R.id.lblCPmin);
	    lblAUC = (TextView) findViewById(R.id.lblAUC);
	    lbl24hrAUC = (TextView) findViewById(R.id.lbl24hrAUC);
	    lblPkMIC = (TextView) findViewById(R.id.lblPkMIC);
	    lblTimeMIC = (TextView) findViewById(R.id.lblTimeMIC);
	    
	    cmdReturn.setOnClickListener(onReturn);
	    cmdCalcPkPd.setOnClickListener(onCalcPkPd);
	    
	    //Set change event for MIC manual data entry
        textWatcher = new TextWatcher() {            
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	// Recalculates on every keystroke. Invalid or empty text leaves the previous
            	// results shown; only the button clears them.
            	CalcPkPd();
                
            }
        };
        txtMIC.addTextChangedListener(textWatcher);
	    
	    //Fill screen with model data
	    PopulateScreen();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	//Function to fill the screen with appropriate data
	private boolean PopulateScreen() {
		boolean result = true;
		String strTitle;
		try {
			// Every key read here must be present. If one is missing, the method returns false and
			// the labels keep their layout defaults.
			JSONObject jo = new JSONObject(DataPassed);
			
			strTitle = jo.getString("ModelName") + " PKPD parameters";
			intInterval = jo.getInt("Interval");
			dblVd = jo.getDouble("Vd");
			dblKel = jo.getDouble("Kel");
			dblInf = jo.getDouble("Infusion");
			dblDose = jo.getDouble("Dose");	
			ssTruePeak = jo.getDouble("TruePeak");
			ssTrough = jo.getDouble("Trough");
			
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}		

		lblTitle.setText(strTitle);
		lblCpMax.setText(String.format("%.1f", ssTruePeak));
		lblCpMin.setText(String.format("%.1f", ssTrough));
		// Daily AUC is dose × doses per day / (Kel × Vd). For example, 1000 every 12 h with Kel
		// 0.1 and Vd 50 gives 2000 / 5 = 400. The double cast keeps 24/16 at 1.5 rather than 1.
		AUC = (dblDose * (24 / (double) intInterval) / (dblKel * dblVd));
		lblAUC.setText(String.format("%.0f", AUC));
		lbl24hrAUC.setText("");
		lblPkMIC.setText("");
		lblTimeMIC.setText("");
		return result;
		
	}
	
	//On return command close this screen
	private View.OnClickListener onReturn  =
        new View.OnClickListener()
	{

		public void onClick(View v) {
            setResult(Activity.RESULT_OK);
			finish();
		}
	};
	
	//Button click event to calculate PKPD values
	private View.OnClickListener onCalcPkPd  =
        new View.OnClickListener()
	{
		public void onClick(View v) {
			if(!CalcPkPd()) {
				//Display empty values
				lbl24hrAUC.setText("");
				lblPkMIC.setText("");
				lblTimeMIC.setText("");
			}
		}
	};
	
	//Function to actually calculate the PKPD parameters
	private boolean CalcPkPd() {
		float MIC = 0;
		boolean result = false;
		
		// Empty input yields false with nothing computed.
		if(txtMIC.getText().length() != 0) {
			try {
				 MIC = Float.valueOf(txtMIC.getText().toString());
				 // A zero MIC or unparsable text is rejected before any division by MIC.
				 if (MIC == 0) {
					 return result;
				 }
			} catch (Exception e) {
				return result;
			}
			//Calculate parameters and display output
			double AUCmicRatio = AUC / MIC;
			lbl24hrAUC.setText(String.format("%.0f", AUCmicRatio));
			double PkMICratio = ssTruePeak / MIC;
			lblPkMIC.setText(String.format("%.1f", PkMICratio));
			double TimeMIC = 0;
			//Calculate time over MIC
			if(ssTrough > MIC) {
				TimeMIC = intInterval;
			} else {
				// Infusion time plus the time for the peak to decay to the MIC. For example, peak
				// 40, MIC 10 and Kel 0.2 give ln 4 / 0.2 ≈ 6.93, plus 1 = 7.93. dblInf must use
				// the same time unit as the interval. A peak at or below the MIC gives 0, and the
				// result is capped at the interval.
				TimeMIC = dblInf + (Math.log(ssTruePeak / MIC) / dblKel);
			    if(ssTruePeak <= MIC) {
					 TimeMIC = 0;
				 } else if (TimeMIC > intInterval) {
					 TimeMIC = intInterval;
				 }
			}
			// For example, 7.93 over a 12 h interval shows as 66%.
			double TimeMICpct = (TimeMIC / intInterval) * 100;
			if(TimeMICpct > 100) {
				TimeMICpct = 100;
			}
			lblTimeMIC.setText(String.format("%.0f", TimeMICpct) + "%");
			result = true;
		}
		return result;
	}

}
