package com.selderex.abpk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import selderex.abpk.R;

/* This is the task that lets you choose between traditional dosing
 * or extended interval dosing.
 * It graphs trad doses and displays extended interval dosing information
 * It also displays recommended dose and design pk model info.
 * Finally, it graphs and displays current dose levels to let you compare
 * proposed dosing to the current regimen.
 */

public class DoseSelect extends Activity {
	private TextView lblTitle;
	private TextView lblIdealLoad;
	private TextView lblLoadMg;
	private TextView lblIdealDose;
	private TextView lblPeak;
	private TextView lblTrough;
	private TextView lblPeakDesc;
	private Button cmdPrev;
	private Button cmdGraph;
	private Button cmdPKPD;
	private Button cmdModel;
	private Button cmdMgKg;
	private Button cmdEmail;
	private RadioGroup radioGroupMethod;
	private EditText txtLoad;
	private EditText txtDose;
	private EditText txtInterval;
	private TextWatcher textWatcher;
	private RadioButton radioCheckedTrad;
	private RadioButton radioCheckedEI;
	/**
	 * JSON text that each method parses again, reading only the keys it needs. A missing key makes
	 * that method return its empty or false result.
	 */
	private String DataPassed; // Data passed from previous task
	/**
	 * Filled by GraphPrep or NomogramPrep just before ViewGraph is started.
	 */
	private String GraphData; // Graph data to pass on to ViewGraph
	private boolean booProspective = true;
	private boolean IsRegistered = false;
	private int intPediatric = 0;
	/**
	 * Written only by a successful CalcLevels and read by GraphPrep and CreatePKPDstring, so those
	 * reflect the last dose and interval that passed through it. It stays 0 until then, which puts
	 * the graph on its smallest Y scale.
	 */
	private double ssTruePeak = 0;
	// Values used for nomogram
	private long ptCrCl = 0;
	private double ptAgeYears = 0;
	private double ModelQDdose = 0;
	private boolean ptEIdosing = false;
	private double PtCpmax = 0;
	private double PtCpmin = 0;
	private double PtEILevel = 0;
	private double PtEITime = 0;
	// End nomogram values

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dose_select);
        Bundle bundle = getIntent().getExtras();
        DataPassed = bundle.getString("ViewModel.term"); // Store data passed from previous task
    // Set up UI elements
		cmdPrev  = (Button)findViewById(R.id.btnPrevDose);
		cmdEmail  = (Button)findViewById(R.id.btnEmail);
		cmdGraph = (Button)findViewById(R.id.btnGraph);
		cmdPKPD  = (Button)findViewById(R.id.btnPKPD);
		cmdModel = (Button)findViewById(R.id.btnViewModel);
		cmdMgKg = (Button)findViewById(R.id.btnMgKg);
		txtLoad = (EditText)findViewById(R.id.load);
		txtDose = (EditText)findViewById(R.id.dose);
		txtInterval = (EditText)findViewById(R.id.interval);
		lblTitle = (TextView)findViewById(R.id.lblTitle);
		lblIdealLoad = (TextView)findViewById(R.id.lblIdealLoad);
		lblIdealDose = (TextView)findViewById(R.id.lblIdealDose);
		lblPeak = (TextView)findViewById(R.id.lblPeakLevel);
		lblTrough = (TextView)findViewById(R.id.lblTroughLevel);
		lblPeakDesc = (TextView)findViewById(R.id.lblPeakDesc);
		lblLoadMg = (TextView)findViewById(R.id.lblld1);
		radioGroupMethod = (RadioGroup) findViewById(R.id.groupMethod);
		radioCheckedTrad = (RadioButton) findViewById(R.id.optTrad);
		radioCheckedEI = (RadioButton) findViewById(R.id.optEI);
		cmdPrev.setOnClickListener(onPrev);
		cmdGraph.setOnClickListener(onGraph);
		cmdPKPD.setOnClickListener(onPKPD);
		cmdModel.setOnClickListener(onModel);
		cmdMgKg.setOnClickListener(onMgKg);
		cmdEmail.setOnClickListener(onEmail);
		radioGroupMethod.setOnCheckedChangeListener(onMethodChange);
	// End UI setup

	// Extract class variables from JSON string
		GetClassVariables();

	// Add TextWatcher to edittext views
		textWatcher = new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		        // Runs on every edit of either field. The labels are blanked whenever a field is
		        // empty or CalcLevels rejects the values.
		        if (DoseIntervalPresent()) {
		        	if (!CalcLevels( txtDose.getText().toString(), txtInterval.getText().toString())) {
		        		lblPeak.setText("");
		        		lblTrough.setText("");	        		
		        	}
		        } else {
		    		lblPeak.setText("");
		    		lblTrough.setText("");	        		
		        }
		    }
		};
		txtDose.addTextChangedListener(textWatcher);
		txtInterval.addTextChangedListener(textWatcher);
	// End TextWatcher setup

	// Display nag screen if not registered
		if (!IsRegistered) {
	    		// IsRegistered keeps its false default when the passed JSON fails to parse, so the
	    		// splash screen shows then as well.
	    		Intent i = new Intent(DoseSelect.this, Splash.class);
	        		startActivity(i);
		}
	// If prospective model, predict ideal doses for trad and EI
		boolean booTrad = true;
		// If parsing failed, booProspective keeps its true default and this branch runs.
		if (booProspective) { 
			// The load is calculated before the dose. Both calls set the title, and the load call
			// also decides whether txtLoad can take focus.
			lblIdealLoad.setText(CalculateIdealLoad(booTrad)); // Calculate the ideal loading dose
			lblIdealDose.setText(CalculateIdealDose(booTrad)); // Calculate the ideal dose
			// EI is offered only for age over 11, a positive once-daily dose and CrCl above 30.
			if ((ptAgeYears > 11) && (ModelQDdose > 0) && (ptCrCl > 30))
				radioCheckedEI.setVisibility(View.VISIBLE); // Allow EI dosing
			else
				radioCheckedEI.setVisibility(View.INVISIBLE); // Don't allow EI dosing
		} else { // Retrospective analysis
			txtLoad.setVisibility(View.INVISIBLE);
			lblLoadMg.setVisibility(View.INVISIBLE);
			lblIdealLoad.setText(CalculateIdealDose(booTrad));
			lblIdealDose.setText("");
			if (ptEIdosing) { 
				radioCheckedTrad.setChecked(false); 
				radioCheckedTrad.setVisibility(View.INVISIBLE); // Don't allow trad dosing
				// The group listener is already attached, so checking EI here runs onMethodChange.
				// That recomputes both labels for EI dosing and replaces the text set just above.
				radioCheckedEI.setChecked(true); 
				if( NomogramPrep() ) {
					// Set up intent to pass data to graph window
					Intent i = new Intent(DoseSelect.this, ViewGraph.class);
			    		i.putExtra("DoseSelect.term", GraphData); 
					startActivity(i); // Start the graph window
				} else getCustomToast("Unable to graph nomogram");
			} else radioCheckedEI.setVisibility(View.INVISIBLE);
		}
    }

  // Listener for prev dose button
    private View.OnClickListener onPrev = new View.OnClickListener() {
        public void onClick(View v) {
        		// Returns RESULT_OK with no data to the calling activity.
        		setResult(RESULT_OK);
        		finish();
        } // End onClick
    }; // End onPrev

  // Listener for MgKg button
    private View.OnClickListener onMgKg = new View.OnClickListener() {
      public void onClick(View v) {
          if( DoseIntervalOkay() ) {
            	getCustomToast(GetMgKg());
          } else getCustomToast("Please enter recommended dose.");
      } // End onClick
    }; // End onMgKg
    
  // Listener for model info button
    private View.OnClickListener onModel = new View.OnClickListener() {
      public void onClick(View v) {
          if(IsPkModel()) {
        	    	getCustomToast(GetModelParameters());
          } else getCustomToast("This dosing method is nomogram based.\nNo model is calculated.");
      } // End onClick
    }; // End onModel
    
  // Listener for PKPD button
    private View.OnClickListener onPKPD = new View.OnClickListener() {
      public void onClick(View v) {
          // Needs a model plus a nonzero dose and interval. The message shown depends on which
          // check failed.
          if(IsPkModel() && DoseIntervalOkay()) { 
            	// Set up intent to pass data to PKPD task
        		Intent i = new Intent(DoseSelect.this, Pkpd.class);
            	i.putExtra("DoseSelect.term", CreatePKPDstring() ); 
            	startActivity(i);
          } else {
       		  if(IsPkModel()) getCustomToast("Please enter recommended dose.");
       		  else getCustomToast("This dosing method is nomogram based.\nNo model is calculated.");
          }
      } // End onClick
    }; // End onPKPD
    
  // Listener for graph button
    private View.OnClickListener onGraph = new View.OnClickListener() {
      public void onClick(View v) {
          if( GraphPrep() ) {
            // Set up intent to pass data to graph task
        		Intent i = new Intent(DoseSelect.this, ViewGraph.class);
            	i.putExtra("DoseSelect.term", GraphData); 
            	startActivity(i); // Start the graph task
          } else {
        	  if(IsPkModel()) getCustomToast("Please enter recommended dose.");
        	  else getCustomToast("This dosing method is nomogram based.\nNo model is calculated.");
          }
      } // End onClick
    }; // End onGraph
    
  // Listener for email button
    private View.OnClickListener onEmail = new View.OnClickListener() {
      public void onClick(View v) {
          if( DoseIntervalOkay() ) {
            // Set up intent to send email
          	   Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
          	   emailIntent.setType("text/plain");
          	   emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PK consult");
          	   emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, CreateEmailBody() );
          	   startActivity(emailIntent); // Start the send email intent
          } else getCustomToast("Please enter recommended dose.");
      } // End onClick
    }; // End onEmail

  // Listener for radiogroup
    private RadioGroup.OnCheckedChangeListener onMethodChange = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Both labels are recomputed in either case. CalculateIdealLoad(false) always clears
			// the load field and makes it unfocusable.
			if (radioCheckedTrad.isChecked()) {
    				lblIdealDose.setText(CalculateIdealDose(true));
    				lblIdealLoad.setText(CalculateIdealLoad(true));
			} else {
    				lblIdealDose.setText(CalculateIdealDose(false));
    				lblIdealLoad.setText(CalculateIdealLoad(false));
			}
			
		} // End onCheckedChanged
	};

   // Inflate menu options
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.dosemenu, menu );
		return true;
	} // end method onCreateOptionsMenu

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

   // Handle menu selection
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean boo = false;
		
		// Determine which menu option was selected
		switch ( item.getItemId() ) {
			case R.id.mnuDoseHelp: // Launch help
				Intent i = new Intent(DoseSelect.this, Help.class); // Set up intent to show help
				i.putExtra("Help.term", "abpk_help.html#dose"); // Pass address of help info
				startActivity(i); // Start the help task
				boo = true;
				break;
			case R.id.mnuClearDose: // Clear dose entries
				lblPeak.setText("");
				lblTrough.setText("");
				txtLoad.setText("");
				txtDose.setText("");
				txtInterval.setText("");
				if (txtLoad.isShown())
					txtLoad.requestFocus(View.FOCUS_DOWN);
				else
					txtDose.requestFocus(View.FOCUS_DOWN);
				boo = true;
				break;
			default:
				boo = super.onOptionsItemSelected( item ); // call super method
		} // End switch
		return boo;
	} // End onOptionsItemSelected

  // Show a toast with a custom layout
   protected void getCustomToast(String message) {
	   LayoutInflater li = getLayoutInflater();
	   View toastlayout = li.inflate(R.layout.custom_toast, (ViewGroup)findViewById(R.id.toast_layout_root));
	   TextView text = (TextView)toastlayout.findViewById(R.id.toastText);
	   text.setText(message);
	   Toast toast = new Toast(this);
	   toast.setDuration(Toast.LENGTH_LONG);
	   toast.setView(toastlayout);
	   toast.show();
   } // end method getCustomToast

   // Get and set class variables
	private boolean GetClassVariables() {
	  	try {
	      	JSONObject jo = new JSONObject(DataPassed); // Create JSON object from data string
	      	IsRegistered = jo.getBoolean("IsRegistered");
	      	intPediatric = jo.getInt("ptPediatric"); // Pediatric flag
	        booProspective = jo.getBoolean("Prospective");
	        ModelQDdose = jo.getDouble("ModelQDdose"); // Once-daily mg/kg dose
	  		ptCrCl   = jo.getLong("ptCrCl");
	  		ptAgeYears = jo.getDouble("ptAgeYears"); // Age in years
	  		ptEIdosing = jo.getBoolean("PtEIdosing"); // EI dosing flag
	  		PtCpmax = jo.getDouble("PtCpmax"); // Extrapolated peak
	  		PtCpmin = jo.getDouble("PtCpmin"); // Extrapolated trough
	  		PtEILevel = jo.getDouble("PtEILevel"); // Extrapolated EI level
	  		PtEITime = jo.getDouble("PtEITime"); // Extrapolated EI time
	  		return true;
	  	} catch (JSONException e) { // Json conversion error
	  		e.printStackTrace();
	  	}
	  	return false;
	} // End GetClassVariables

  // See if model information is available (ie "prospective" or extended-interval dosing)
	private boolean IsPkModel() {
		// True for prospective non-pediatric models and for retrospective analysis with EI
		// unchecked. False for prospective pediatric and for retrospective EI.
		boolean result = false;
		if (booProspective) { if(intPediatric!=1) result = true; } // Pkpd dosing
		else { if(!radioCheckedEI.isChecked()) result = true; } // Retrospective and traditional dosing
		return result;
	} // End IsPkModel

  // Prepare data string to pass to PKPD task
	private String CreatePKPDstring() {
		// Stays empty and is returned as is when the passed JSON lacks a field.
		String DataToPass = "";
    	// Extract model parameters from JSON
		double dblModelVd=0;
		double dblModelKel=0;
		String strModelName="";
		int intInf=0;
		int intModelCalcKel=1;
		double ssTrough=0;
		double dblPtVd=0;
		double dblPtKel=0;
		double dblVd=0;
		double dblKel=0;
		try {
	      	JSONObject jo = new JSONObject(DataPassed); // Create JSON object from data string
	  		strModelName = jo.getString("ModelName");
	  		intModelCalcKel = jo.getInt("ModelCalcKel");
	  		dblModelVd = jo.getDouble("ModelVd");
	  		dblModelKel = jo.getDouble("ModelKel");
	  		intInf = jo.getInt("ModelInfusion");
	  		intModelCalcKel = jo.getInt("ModelCalcKel");
	  		jo.getInt("ModelPeakPredict");
	  		dblPtVd = jo.getDouble("PtModelVd");
	  		dblPtKel = jo.getDouble("PtModelKel");
		} catch (JSONException e) { // Json conversion error
			e.printStackTrace();
			return DataToPass;
		}
		// Determine if population or extracted model should be used
		if (booProspective) {
			dblVd = dblModelVd;
			// Any ModelCalcKel other than 1 is treated as a clearance and divided by Vd.
			if (intModelCalcKel == 1)
				dblKel = dblModelKel;
			else dblKel = dblModelKel/dblModelVd;
		} else{
			dblVd = dblPtVd;
			dblKel = dblPtKel;
		}
		// Create new object with variables needed for pkpd
		float dblDose= Float.valueOf(txtDose.getText().toString());
		int intInterval = Integer.valueOf(txtInterval.getText().toString());
		// Reads the trough back from the label CalcLevels filled, so the label must hold a number
		// whenever the PKPD button passes its checks. The label follows the locale, so a decimal
		// comma is read as a point.
		ssTrough = Float.valueOf(lblTrough.getText().toString().replace(',', '.'));
		// Infusion minutes to hours, e.g. 30 becomes 0.5.
		float dblInf = (float) intInf/60;
		try {
			DataToPass = new JSONStringer()
			.object()
			.key("ModelName").value(strModelName)
			.key("Vd").value(dblVd)
			.key("Kel").value(dblKel)
			.key("Infusion").value(dblInf)
			.key("Dose").value(dblDose)
			.key("Interval").value(intInterval)
			.key("TruePeak").value(ssTruePeak)
			.key("Trough").value(ssTrough)
			.endObject().toString();
		} catch (JSONException e) {	// Json conversion error
				e.printStackTrace();
		}
		return DataToPass;
	} // End CreatePKPDstring
	
  // Calculate the ideal loading dose
	private String CalculateIdealLoad(boolean PKdosing) {
		double dblModelVd=0, dblModelKel=0;
		double dblTargetPeak=0, dblTargetTr=0;
		double ZeroTargetPeak=0,IdealLoad=0, IdealDose=0;
		double PredictTime=1;
		int intModelCalcKel=1, intPeakPredict=0, IdealInterval=0;
		double tInf=1;
		int intInf=0;
    	String strTemp;
    			
	    try {
	      	JSONObject jo = new JSONObject(DataPassed);
	    	strTemp = jo.getString("ModelName") + " dose selection";
	    	lblTitle.setText(strTemp);
	  		dblModelVd = jo.getDouble("ModelVd");
	  		dblModelKel = jo.getDouble("ModelKel");
	  		dblTargetPeak = jo.getDouble("ModelTargetPeak");
	  		intPeakPredict = jo.getInt("ModelPeakPredict");
	  		dblTargetTr = jo.getDouble("ModelTargetTr");
	  		intInf = jo.getInt("ModelInfusion");
	  		jo.getDouble("ModelQDdose");
	  		jo.getDouble("ModelPedDose");
	  		jo.getDouble("ModelNeoDose");
	  		jo.getInt("ModelPedInt");
	  		jo.getInt("ModelNeoInt");
	  		intModelCalcKel = jo.getInt("ModelCalcKel");
	  		jo.getLong("ptCrCl");
	  		jo.getDouble("DosingWt");
	  		jo.getDouble("ptAgeYears");
	  		jo.getDouble("PtModelVd");
	  		jo.getDouble("PtModelKel");
			PredictTime = (float) intPeakPredict/60; // Time after dose to predict peak (in hours)
			tInf = (float) intInf/60; // tInfusion (in hours)
			// ModelCalcKel 0 means ModelKel holds a clearance, and dividing by Vd gives Kel, e.g.
			// 4 over 20 is 0.2 per hour.
			if ((intModelCalcKel == 0)) { // dblModelKel originally a clearance estimate
				dblModelKel = dblModelKel/dblModelVd;
			} // Model kel is now an elimination rate constant
		} catch (JSONException e) { // Json conversion error
			e.printStackTrace();
			return "";
		}
		if(booProspective) {
			// Prospective pediatric dosing is a fixed mg/kg dose, so no load is offered and the
			// load field is cleared and made unfocusable.
			if(intPediatric==1) {
				txtLoad.setText("");
				txtLoad.setFocusable(false);
				return "Loading dose not calculated";
			} else { // Prospective pk modeling
				if (!PKdosing) {
					txtLoad.setText("");
					txtLoad.setFocusable(false);
					return "Loading dose not necessary";
				} else txtLoad.setFocusableInTouchMode(true);
			// Back-extrapolates the target peak, taken PredictTime hours after the infusion ends,
			// to the level at the end of infusion. Example: target 8, Kel 0.2 and PredictTime 0.5
			// give 8 / exp(-0.1) = 8.84.
			ZeroTargetPeak = dblTargetPeak/Math.exp(-dblModelKel*PredictTime);
			IdealInterval = CalcInterval(PredictTime, tInf, dblTargetPeak, dblTargetTr, dblModelKel);
			IdealDose = CalcDose(tInf, ZeroTargetPeak, dblTargetTr, dblModelKel, IdealInterval, dblModelVd);
			// Because load/dose is 1/(1 - exp(-Kel*interval)), the 1.2 test below shows a load
			// only when Kel*interval is under ln 6, about 1.79. Kel 0.1 with interval 12 gives a
			// ratio of 1.43 and a load. Kel 0.2 with interval 12 gives 1.10 and none.
			// Retrospective traditional dosing leaves both values at 0, so it always gets the "not
			// necessary" text.
			IdealLoad = CalcLoad(tInf, ZeroTargetPeak, dblTargetTr, dblModelKel, dblModelVd);
			}
		} else { // Retrospective modeling
			if(!PKdosing) {
				txtLoad.setText("");
				txtLoad.setFocusable(false);
				return "Loading dose not necessary";
			}
		}
		// Determine if loading dose is needed
		if(IdealLoad>(1.2*IdealDose))
			// Loading dose calculated to be more than 20% above maintenance dose
			if (IdealLoad<20) return String.format("%.1f",IdealLoad) + " mg load then ";
			else return String.format("%d", Math.round(IdealLoad)) + " mg load then ";
		else return "Loading dose not necessary";
	} // End CalculateIdealLoad

  // Calculate the ideal dose for prospective and traditional dosing
	private String CalculateIdealDose(boolean PKdosing) {
		double dblModelVd=0, dblModelKel=0, dblModelPedDose=0, dblModelNeoDose=0, dblModelQDdose=0;
		double bodyWt=0, dblAgeYears=0, dblTargetPeak=0, dblTargetTr=0;
		double ZeroTargetPeak=0, IdealDose=0;
		double PredictTime=1;
		int intModelCalcKel=1, intPeakPredict=0, IdealInterval=0;
		double tInf=1;
		int intInf=0, intModelPedInt=24, intModelNeoInt=48, PtEIinterval=0;
		double dblPtVd=0, dblPtKel=0, PtEIdose = 0;
		long lngCrCl = 0;
    	String strTemp;

	    try {
	      	JSONObject jo = new JSONObject(DataPassed);
	    	strTemp = jo.getString("ModelName") + " dose selection";
	    	lblTitle.setText(strTemp);
	  		dblModelVd = jo.getDouble("ModelVd");
	  		dblModelKel = jo.getDouble("ModelKel");
	  		dblTargetPeak = jo.getDouble("ModelTargetPeak");
	  		intPeakPredict = jo.getInt("ModelPeakPredict");
	  		dblTargetTr = jo.getDouble("ModelTargetTr");
	  		intInf = jo.getInt("ModelInfusion");
	  		dblModelQDdose = jo.getDouble("ModelQDdose");
	  		dblModelPedDose = jo.getDouble("ModelPedDose");
	  		dblModelNeoDose = jo.getDouble("ModelNeoDose");
	  		intModelPedInt = jo.getInt("ModelPedInt");
	  		intModelNeoInt = jo.getInt("ModelNeoInt");
	  		intModelCalcKel = jo.getInt("ModelCalcKel");
	  		lngCrCl = jo.getLong("ptCrCl");
	  		bodyWt = jo.getDouble("DosingWt");
	  		dblAgeYears = jo.getDouble("ptAgeYears");
	  		dblPtVd = jo.getDouble("PtModelVd");
	  		dblPtKel = jo.getDouble("PtModelKel");
	  		PtEIinterval = jo.getInt("PtEIinterval");
	  		PtEIdose = jo.getDouble("PtEIdose");
			// Display time displacement for ss determination
			if (intPeakPredict==0) { lblPeakDesc.setText("0 min Peak"); }
			else { lblPeakDesc.setText(String.format("%d", intPeakPredict) + " min Peak"); }
			// Minutes to hours, e.g. a 30 min peak time becomes 0.5.
			PredictTime = (float) intPeakPredict/60; // Time after dose to predict peak (in hours)
			tInf = (float) intInf/60; // tInfusion (in hours)
			if ((intModelCalcKel == 0)) { // dblModelKel originally a clearance estimate
				dblModelKel = dblModelKel/dblModelVd;
			} // Model kel is now an elimination rate constant
		} catch (JSONException e) { // Json conversion error
			e.printStackTrace();
			return "";
		}
	    if(booProspective) { // Prospective scenario
	    	if(intPediatric==1) {
				// Nomogram static dosing
	    		if (dblAgeYears > .02) { // Pediatric
	    			// 0.02 years is about 7 days. Older patients get the pediatric mg/kg dose and
	    			// interval, younger ones the neonate values.
	    			IdealDose = dblModelPedDose * bodyWt; // Pediatric dose
	    			IdealInterval = intModelPedInt; // Pediatric interval
	    		} else { // Neonate
	    			IdealDose = dblModelNeoDose * bodyWt; // Neonate dose
	    			IdealInterval = intModelNeoInt; // Neonate interval
	    		}
	    	} else {
				// Need to calculate different depending on traditional or extended interval dosing
				if (PKdosing) { // Ideal traditional parameters for prospective
					ZeroTargetPeak = dblTargetPeak/Math.exp(-dblModelKel*PredictTime);
					IdealInterval = CalcInterval(PredictTime, tInf, dblTargetPeak, dblTargetTr, dblModelKel);
					IdealDose = CalcDose(tInf, ZeroTargetPeak, dblTargetTr, dblModelKel, IdealInterval, dblModelVd);
				} else { // Extended interval dosing
					IdealDose = dblModelQDdose * bodyWt; // Once-daily dose
					// EI interval by CrCl: 30 to 39 gives 48 h, 40 to 59 gives 36 h, and 60 or
					// more gives 24 h. Below 30 no dose is offered.
					if (lngCrCl >= 30 && lngCrCl < 40) {
						IdealInterval = 48;
					} else if (lngCrCl >= 40 && lngCrCl < 60) {
						IdealInterval = 36;
					} else if (lngCrCl >= 60) {
						IdealInterval = 24;
					} else return "N/A (CrCl out of range)"; // Calculated CrCl less than 30
				}
	    	}
		} else { // Retrospective scenario
			if (PKdosing) { // Ideal traditional parameters from patient model
				ZeroTargetPeak = dblTargetPeak/Math.exp(-dblPtKel*PredictTime);
				IdealInterval = CalcInterval(PredictTime, tInf, dblTargetPeak, dblTargetTr, dblPtKel);
				IdealDose = CalcDose(tInf, ZeroTargetPeak, dblTargetTr, dblPtKel, IdealInterval, dblPtVd);
			} else { // Display dose given
				IdealDose = PtEIdose;
				IdealInterval = PtEIinterval; 
			}
		}
		// Format results for view
		if (IdealDose<20)
			return String.format("%.1f",IdealDose) + " mg Q " + String.format("%d",IdealInterval) + " hours";
		else return String.format("%d", Math.round(IdealDose)) + " mg Q " + String.format("%d",IdealInterval) + " hours";
	} // End CalculateIdealDose

  // Calculate the interval based on peak and trough requirements
	private int CalcInterval(double PeakTime, double tinf, double TargetPeak, double TargetTrough, double Kel) {
		// Interval in hours is the time for the level to fall from target peak to target trough,
		// ln(peak/trough)/Kel, plus the infusion time and the peak prediction delay, rounded to
		// the nearest hour. Example: PeakTime 0.5, tinf 1, peak 8, trough 1 and Kel 0.2 give 0.5 +
		// 1 + 10.4 = 11.9, so 12.
		return (int) Math.round(PeakTime + tinf + Math.log(TargetPeak/TargetTrough)/Kel);
	} // End CalcInterval

  // Calculate the ideal maintenance dose
	private double CalcDose(double tinf, double ZeroTargetPeak, double TargetTrough, double Kel, int IdInterval, double Vd) {
		// Intermittent-infusion maintenance dose that reaches ZeroTargetPeak at the end of each
		// infusion at steady state. Example: ZeroTargetPeak 8.84, Vd 20, Kel 0.2, tinf 1 and
		// interval 12 give 35.37 x 0.9093 / 0.1813, about 177 mg.
		return ZeroTargetPeak*Vd*Kel*tinf*((1-Math.exp(-Kel*IdInterval))/(1-Math.exp(-Kel*tinf)));
	} // End CalcDose

  // Calculate the ideal loading dose
	private double CalcLoad(double tinf, double ZeroTargetPeak, double TargetTrough, double Kel, double Vd) {
		// Same as CalcDose with the accumulation term removed, so load equals the maintenance dose
		// divided by (1 - exp(-Kel*interval)). With the CalcDose example, 35.37 / 0.1813 gives
		// about 195 mg.
		return ZeroTargetPeak*Vd*Kel*tinf/(1-Math.exp(-Kel*tinf));
	} // End CalcLoad
	
  // Create the bulk of the email composition
	private String CreateEmailBody() {
    	String strModelName, strTemp, strDose, strPtData, strAge, strPkModel="", strLevels="";
  		double dblModelVd=0, dblModelKel=0;
		double bodyWt=0;
  		double dblPtVd=0, dblPtKel=0; 
  		int intInf=0, intModelCalcKel=1;
  		double dblT90;
  		double dblT95;
  		double HalfLife;
	    
	    try {
	      	JSONObject jo = new JSONObject(DataPassed);
	    	strTemp = jo.getString("ModelName");
	    	// Keeps the model name up to the first space. A name with no space, or one starting
	    	// with a space, is kept whole.
	    	int pos = strTemp.indexOf(' ');
	    	if (pos > 0)
	    		strTemp = strTemp.substring(0,pos);
	    	strModelName = strTemp + " dosing recommendation\n";
	  		dblModelVd = jo.getDouble("ModelVd");
	  		dblModelKel = jo.getDouble("ModelKel");
	  		jo.getDouble("ModelTargetTr");
	  		intInf = jo.getInt("ModelInfusion");
	  		intModelCalcKel = jo.getInt("ModelCalcKel");
	  		bodyWt = jo.getDouble("DosingWt");
	  		dblPtVd = jo.getDouble("PtModelVd");
	  		dblPtKel = jo.getDouble("PtModelKel");
			if ((intModelCalcKel == 0)) { // dblModelKel originally a clearance estimate
				dblModelKel = dblModelKel/dblModelVd;
			} // Model kel is now an elimination rate constant	  		
	  	} catch (JSONException e) { // Json conversion error
	  		e.printStackTrace();
  			return "";
	  	}
  		// Prepare patient data
  		if(ptAgeYears<1) { // need to display age in months or years
      	  // Age cut-offs in years: under 0.019 (about 7 days) shows "< 1 week", under 0.08 (about
      	  // 29 days) "< 1 month", and under 1 "< 1 year". Older ages are rounded to whole years.
      	  if(ptAgeYears<.08) { // less than one month
      	   if(ptAgeYears<.019) strAge = "< 1 week"; // less than one week
  		   else strAge = "< 1 month"; // less than one month
      	  } else strAge = "< 1 year"; // less than one year
  		} else strAge = String.format("%.0f",ptAgeYears)+" yrs";
  		strPtData = "\nPatient data:" +
  			"\n  Age: " + strAge + 
  			"\n  Dosing wt: " + String.format("%.1f",bodyWt) + " kg"+
  			"\n  CrCl: " + String.format("%d",ptCrCl) + " ml/min\n";
		// Prepare pk model 
		if (IsPkModel() ) { // prospective modeling or extended-interval dosing
			// Calculate t1/2
			if (booProspective) { // Calculated using estimated population kel
				// 0.693 is ln 2, so Kel 0.2 gives a half-life of about 3.5 hours.
				HalfLife = .693/dblModelKel;
				strPkModel = strPkModel + "\nPopulation model:";
				strPkModel = strPkModel + "\n  Vd= " + String.format("%.1f", dblModelVd) + " (" +
					String.format("%.1f", dblModelVd/bodyWt)+ " L/kg)" +
					"\n  Kel= " + String.format("%.4f", dblModelKel) + " 1/hr";
			} else { // model extracted from patient serum levels
				HalfLife = .693/dblPtKel;
				strPkModel = strPkModel + "\nModel derived from serum level analysis:";
				strPkModel = strPkModel + "\n  Extrapolated Cpmax= " + String.format("%.1f", PtCpmax) + " mcg/ml" + 
					"\n  Extrapolated Cpmin= " + String.format("%.1f", PtCpmin) + " mcg/ml" + 
					"\n  Vd= " + String.format("%.1f", dblPtVd) + " (" +
					String.format("%.1f", dblPtVd/bodyWt)+ " L/kg)" +
					"\n  Kel= " + String.format("%.4f", dblPtKel) + " 1/hr";
			}
			//Include other model parameters
			strPkModel = strPkModel + "\n  HalfLife= " + String.format("%.1f", HalfLife) + " hrs";
			// Time to steady state
			dblT90 = (HalfLife*3.33);
			// After 3.33 half-lives about 10% of the rise to steady state remains, and after 4.5
			// about 4.4%. With a 3.5 h half-life these are 11.7 and 15.8 hours.
			dblT95 = (HalfLife*4.5);
			strPkModel = strPkModel + 
				"\n  Time to 90% SS= " + String.format("%.1f", dblT90) + " hrs" +
				"\n  Time to 95% SS= " + String.format("%.1f", dblT95) + " hrs";
			// Levels are copied from the labels, so they are empty when CalcLevels has not filled
			// them.
			strLevels = "\n\nProjected serum levels:" +
				"\n  Peak = " + lblPeak.getText().toString() + "mcg/ml" +
				"\n  Trough = " + lblTrough.getText().toString() + "mcg/ml";
		} else strPkModel = "\nNo pk model calculated for the selected dosing method.";
	  	// Get Recommended dose
  		strDose = "\n\nRecommended dose:"
  			+ "\n  " + txtDose.getText().toString() + " mg Q "
  			+ txtInterval.getText().toString() + " hrs"
  			+ "\n  Infused over " + String.format("%d",intInf) + " min";
  		return strModelName + strPtData + strPkModel + strDose + strLevels;
  	} // End CreateEmailBody
	
  // Calculate mg/kg doses for dosing and total weight
	private String GetMgKg() { 	 	
  		double dblDose, dblInterval=24, dblDW=0, dblTBW=0;
		double MgKgDoseDW=0, MgKgDoseTBW=0, MgKgDayDW=0, MgKgDayTBW=0;

		try {
	      	JSONObject jo = new JSONObject(DataPassed);
	  		dblDW = jo.getDouble("DosingWt"); // Dosing weight
	  		dblTBW = jo.getDouble("ptWtKg"); // Total bodyweight
	  	} catch (JSONException e) { // Json conversion error
	  		e.printStackTrace();
  			return "";
	  	}
	  	// Get Recommended dose and interval
		dblDose = Float.valueOf(txtDose.getText().toString());
	   	dblInterval  = Integer.valueOf(txtInterval.getText().toString());

   	MgKgDoseTBW = (dblDose / dblTBW);
   	MgKgDoseDW = (dblDose / dblDW);
   	// Scales one dose to a 24 hour total, e.g. 500 mg Q 12 becomes 1000 mg/day. With a 70 kg
   	// dosing weight that is 7.1 mg/kg/dose and 14.3 mg/kg/day.
   	dblDose = (dblDose * (24F / (float) dblInterval)); // Daily dose
   	MgKgDayTBW = (dblDose / dblTBW);
   	MgKgDayDW = (dblDose / dblDW);
   	
   	return "Dosing weight:" +
	   			"\n   " + String.format("%.1f", MgKgDoseDW) + " mg/kg/dose" +
	   			"\n   " + String.format("%.1f", MgKgDayDW) + " mg/kg/day" +
	   		"\n\nTotal weight:" + 
	   			"\n   " + String.format("%.1f", MgKgDoseTBW) + " mg/kg/dose" +
       		"\n   " + String.format("%.1f", MgKgDayTBW) + " mg/kg/day";
	} // End GetMgKg
	
  // Display all model parameters and target range
	private String GetModelParameters() {
    	String strTemp;
  		double dblModelVd=0, dblModelKel=0;
  		double bodyWt=0;
  		double dblPtVd=0, dblPtKel=0;
  		double dblTargetPeak=0, dblTargetTr=0;
  		int intInf=0, intPeakPredict=0, intModelCalcKel=1;
	  	long lngCrCl=0;
  		double dblT90;
  		double dblT95;
  		double HalfLife;		
    
	    try {
	      	JSONObject jo = new JSONObject(DataPassed);
	  		dblModelVd = jo.getDouble("ModelVd");
	  		dblModelKel = jo.getDouble("ModelKel");
	  		dblPtVd = jo.getDouble("PtModelVd");
	  		dblPtKel = jo.getDouble("PtModelKel");
	  		dblTargetPeak = jo.getDouble("ModelTargetPeak");
	  		intPeakPredict = jo.getInt("ModelPeakPredict");
	  		dblTargetTr = jo.getDouble("ModelTargetTr");
	  		intInf = jo.getInt("ModelInfusion");
	  		intModelCalcKel = jo.getInt("ModelCalcKel");
	  		lngCrCl = jo.getLong("ptCrCl");
	  		bodyWt = jo.getDouble("DosingWt");
	  		jo.getDouble("ptAgeYears");
	  	} catch (JSONException e) { // Json conversion error
	  		e.printStackTrace();
  			return "";
	  	}
	    // Produce modeling information
	    if(booProspective) {
	  		strTemp = "Population model\n\nCrCl= " + String.format("%d",lngCrCl) + " ml/min";
	  	} else {
	  		strTemp = "Derived from serum level analysis";
	  		// Extrapolated levels are listed only when PtCpmax is positive.
	  		if (PtCpmax > 0)
		  		strTemp = strTemp + "\n\nExtrapolated Cpmax= " + String.format("%.1f", PtCpmax) + " mcg/ml" + 
					"\nExtrapolated Cpmin= " + String.format("%.1f", PtCpmin) + " mcg/ml";
	  	}
  		strTemp = strTemp + "\n\nTarget Peak= " + String.format("%.1f",dblTargetPeak) + " mcg/ml" +
	  		"\nTarget Trough= " + String.format("%.1f",dblTargetTr) + " mcg/ml" +
	  		"\nPeak predict time= " + String.format("%d",intPeakPredict) + " min" +
	  		"\nInfusion time= " + String.format("%d",intInf) + " min";
		if ((intModelCalcKel == 0)) { // dblModelKel originally a clearance estimate
			dblModelKel = dblModelKel/dblModelVd;
		} // Model kel is now an elimination rate constant	  		
		// Calculate t1/2
		if (booProspective) { // Calculated using estimated population kel
			HalfLife = .693/dblModelKel;
			strTemp = strTemp + "\n\nVd= " + String.format("%.1f", dblModelVd) + " (" +
				String.format("%.1f", dblModelVd/bodyWt)+ " L/kg)" +
				"\nKel= " + String.format("%.4f", dblModelKel) + " 1/hr";
		} else { // model extracted from patient serum levels
			HalfLife = .693/dblPtKel;
			strTemp = strTemp + "\n\nVd= " + String.format("%.1f", dblPtVd) + " (" +
				String.format("%.1f", dblPtVd/bodyWt)+ " L/kg)" +
				"\nKel= " + String.format("%.4f", dblPtKel) + " 1/hr";
		}
		//Include other model parameters
		strTemp = strTemp + "\nHalfLife= " + String.format("%.1f", HalfLife) + " hrs";
		// Time to steady state
		dblT90 = (HalfLife*3.33);
		dblT95 = (HalfLife*4.5);
		strTemp = strTemp + 
			"\nTime to 90% SS= " + String.format("%.1f", dblT90) + " hrs" +
			"\nTime to 95% SS= " + String.format("%.1f", dblT95) + " hrs";
		return strTemp;
	} // End GetModelParameters
	
  // Submit parameters to graph activity
	public boolean GraphPrep() {    	
		// Get Recommended dose
    	double dblDose, dblInterval=24, dblPtVd=0, dblPtKel=0, dblVd=0, dblKel=0, dblTargetTr=0, tInf=1, T12;
    	double loadLevel=0, trueLoadPeak = 0, Peak = 0, StartLevel = 0, HoursPerPoint = 0;
    	int HoursToGraph = 0, TotalPoints = 0, MinHours = 0, MinCycles = 0, DosingCycles = 0, PointsPerDose = 0, point = 0;
    	int doseCycle = 0, intInf = 0, intModelCalcKel = 0;
    	long TruePeak=0;
    	int NumTics=0, YMax=0;
    	double Time = 0, Residual = 0, Level = 0, PeakFraction = 0, Accumulation = 0;
    	String strTemp, strModelName;
    	JSONArray SerumLevel = null;
    	boolean result = true;
	   
	   if ( !IsPkModel() ) return false; // If pk model not defined, get out of here.
	   if (!DoseIntervalPresent() ) return false; // not much to do if values not available
    	
	    try { // get passed parameters
	      	JSONObject jo = new JSONObject(DataPassed);
	  		strTemp = jo.getString("ModelName");
	    	int pos = strTemp.indexOf(' ');
	    	if (pos > 0) // Want only the first part of the model name
	    		strTemp = strTemp.substring(0,pos); // Truncate model name
	  		strModelName = strTemp + " " + txtDose.getText().toString() + "mg Q " + txtInterval.getText().toString() + "hrs";
	  		dblVd = jo.getDouble("ModelVd");
	  		dblKel = jo.getDouble("ModelKel");
	  		dblTargetTr = jo.getDouble("ModelTargetTr");
	  		intInf = jo.getInt("ModelInfusion");
	  		jo.getInt("ModelPeakPredict");
	  		intModelCalcKel = jo.getInt("ModelCalcKel");
	  		dblPtVd = jo.getDouble("PtModelVd");
	  		dblPtKel = jo.getDouble("PtModelKel");
			if ((intModelCalcKel == 0)) { // dblKel originally a clearance estimate
				dblKel = dblKel/dblVd;
			} // Model kel is now an elimination rate constant	
			tInf = (float) intInf/60; // tInfusion (in hours)
	   } catch (JSONException e) { // Json conversion error
   		e.printStackTrace();
   		return false;
	  	}
	    // Some error checking
	    try {
	    	dblDose = Float.valueOf(txtDose.getText().toString());
	    } catch (Exception e) { return false; }
	   	dblInterval  = Integer.valueOf(txtInterval.getText().toString());
	   	if (dblInterval ==0) return false;
	   	if (dblDose ==0) return false;
	   	if (!booProspective) { // retrospective, use patient estimates
	   		dblVd = dblPtVd;
	   		dblKel = dblPtKel;
	    } // otherwise keep population estimates
	   	// Calculate starting level
	    if (txtLoad.getText().length() ==0) trueLoadPeak = 0;
	    else {
	        try {
	        	// An empty or zero load leaves trueLoadPeak at 0, which selects the no-load branch
	        	// in the loop. Unparsable text fails the whole graph.
	        	loadLevel = Float.valueOf(txtLoad.getText().toString());
	        	if (loadLevel!=0) // If not, just keep trueLoadPeak = 0
	        		trueLoadPeak = (loadLevel/tInf) / (dblKel * dblVd) * (1 - Math.exp(-dblKel*tInf));
	        } catch (Exception e) { return false;}
	    }
	    // Retrospective graphs start from the patient's extrapolated trough, which then decays as
	    // Residual. Prospective graphs start from zero.
	    if (booProspective) StartLevel = 0;
	    else StartLevel = PtCpmin;

	    // Graph points are spaced one infusion apart, so the interval must hold a whole number of
	    // infusions. 8 h over 0.5 h leaves 0. A 20 min infusion, about 0.3333 h, leaves a
	    // remainder and is rejected. A zero infusion time gives NaN, which also fails this test.
	    if( (dblInterval  % tInf) !=0 ) {
	    	// Interval must be evenly divisible by infusion time
        		getCustomToast("Infusion length cannot be evenly divided by interval");
	    	return false;
	    }
	    HoursPerPoint = tInf; // Use infusion time by default
	    T12 = .693/dblKel;	    
	    // Graph points according to prediction time
		MinHours = (int) Math.round(6.0*T12); // Graph 6 half-lives
		MinCycles = (int) dblInterval *5; // Graph a minimum of 5 dosing cycles
		if(MinHours<MinCycles) MinHours = MinCycles;
		if(MinHours<=24) HoursToGraph = 24; // Just 24 hours total...
		else if (MinHours>24 && MinHours<49) HoursToGraph = 48; // 48 hours
		else if (MinHours>48 && MinHours<73) HoursToGraph = 72; // 72 hours
		else if (MinHours>72 && MinHours<97) HoursToGraph = 96; // 96 hours
		else if (MinHours>96 && MinHours<121) HoursToGraph = 120; // 120 hours
		else HoursToGraph = 144; // 144 hours
		// Integer division, so Math.round has nothing left to round and leftover hours are
		// dropped. A 10 h interval over 72 hours gives 7 cycles.
		DosingCycles = Math.round(HoursToGraph/ (int) dblInterval);  // Total number of dosing cycles to graph
		if (DosingCycles<4) { // graph at least 4 dosing intervals of hours
			HoursToGraph = 4 * (int) dblInterval;
			DosingCycles = 4;
		}
		TotalPoints = (int) Math.round (HoursToGraph/HoursPerPoint); // Total points available to plot
		// Keeps the point count near 144 by shortening the time span, not by widening the spacing.
		// Example: tInf 0.5 over 96 hours would be 192 points, so the span drops to 72 hours and
		// an 8 h interval gives 9 cycles.
		if (TotalPoints>144) {  // Graph no more than 144 points
			HoursToGraph =  (int) Math.round(144.0*HoursPerPoint);
			DosingCycles = Math.round(HoursToGraph/ (int) dblInterval);  // Total number of dosing cycles to graph
		}
		// Point at which dose given
		PointsPerDose = (int) Math.round (dblInterval/HoursPerPoint);
		// One point for StartLevel plus PointsPerDose per cycle, matching the values put into
		// SerumLevel below. Nine cycles of 16 points give 145.
		TotalPoints = DosingCycles * PointsPerDose + 1;
		//Determine Y axis range and number of tics
		TruePeak = Math.round(ssTruePeak);
		if(TruePeak<5) { YMax = 5; NumTics = 5; }
		else if(TruePeak>=5 && TruePeak<9) { YMax = 10; NumTics = 5; }
		else if(TruePeak>=9 && TruePeak<18) { YMax = 20; NumTics = 4; }
		else if(TruePeak>=18 && TruePeak<36) { YMax = 40; NumTics = 8; }
		else if(TruePeak>=36 && TruePeak<56) { YMax = 60; NumTics = 6; }
		else if(TruePeak>=56 && TruePeak<92) { YMax = 100; NumTics = 5; }
		else if(TruePeak>=92 && TruePeak<148) { YMax = 160; NumTics = 8; }
		else if(TruePeak>=148 && TruePeak<276) { YMax = 300; NumTics = 6; }
		else if(TruePeak>=276 && TruePeak<368) { YMax = 400; NumTics = 8; }
		else { YMax = 500; NumTics = 5; }
		//Calculate serum levels
	    SerumLevel = (new JSONArray());  // Add list of serum levels
	    // Level at the end of one infusion with no drug already present. Example: 100 mg over 0.5
	    // h, Kel 0.2 and Vd 20 give 200 / 4 x 0.0952 = 4.76. trueLoadPeak above uses the same
	    // formula for the loading dose.
	    Peak = (dblDose/tInf) / (dblKel * dblVd) * (1 - Math.exp(-dblKel*tInf) );   
        try {
	        	SerumLevel.put(StartLevel);
		    // Fill the array with serum level information
			for (doseCycle=1; doseCycle<DosingCycles+1; doseCycle++) {
				for (point=1; point<PointsPerDose+1; point++) {
					// Time is counted from the end of the current infusion. The first point of
					// each cycle is its peak, and the rise during the infusion is not plotted.
					Time = (point-1)*HoursPerPoint;
					double TotalTime = Time + (doseCycle-1)*dblInterval;
					Residual = StartLevel*Math.exp(-dblKel*TotalTime);
					// Accumulation after n doses is (1 - exp(-nKτ)) / (1 - exp(-Kτ)). It is 1 in
					// the first cycle and approaches 1/(1 - exp(-Kτ)).
					Accumulation = (1-Math.exp(-dblKel*doseCycle*dblInterval))/(1-Math.exp(-dblKel*dblInterval));
					PeakFraction = Math.exp(-dblKel*Time);
			        if (trueLoadPeak > 0) { // Dosing includes a loading dose
	        			if (doseCycle==1) { // First dose with a loading dose
	        				// In cycle 1 Accumulation is 1, so the loading dose takes the place of
	        				// the first maintenance dose.
	        				Level = trueLoadPeak*Accumulation*PeakFraction + Residual; 
	        			} else { // Subsequent doses
		        			// Later cycles count one fewer maintenance dose, since the load filled
		        			// the first interval, and add the decaying load on top.
		        			Accumulation = (1-Math.exp(-dblKel*(doseCycle-1)*dblInterval))/(1-Math.exp(-dblKel*dblInterval));
		        			Level = trueLoadPeak*Math.exp(-dblKel*TotalTime) + Residual + Peak*Accumulation*PeakFraction;
	        			}
	        		} else { // No loading dose
	        			Level = Peak*Accumulation*PeakFraction + Residual; 
	        		}
	        		SerumLevel.put(Level);
				}
			}
	  	} catch (JSONException e) { // Json conversion error
	   		e.printStackTrace();
	   		return false;
	  	}
	  	try { // Add graphing info to JSON string
	   		GraphData = new JSONStringer()
				.object()
				.key("ModelName").value(strModelName)
				.key("ModelTargetTr").value(dblTargetTr)
		    		.key("HoursPerPoint").value(HoursPerPoint)
		    		.key("HoursToGraph").value(HoursToGraph)
				.key("YMax").value(YMax)
				.key("NumTics").value(NumTics)
				.key("TotalPoints").value(TotalPoints)
				.key("SerumLevelData").value(SerumLevel)
				.key("PtEITime").value(0)
				.key("IsNomogram").value(false)
				.endObject().toString();
		} catch (JSONException e) { // Json conversion error
	   		e.printStackTrace();
	   		result = false;
	   	}
	    return result;
	} // end GraphPrep

  // Submit nomogram to graph activity
	public boolean NomogramPrep() {
	  		String strModelName;
    	// Receives three start/end pairs, six values, which matches TotalPoints of 6.
    	JSONArray SerumLevel = (new JSONArray());  // Add list of serum levels
	    int YMax=0, NumTics = 0, HoursPerPoint = 1, HoursToGraph = 10, TotalPoints = 6;
    	double StartingPoint, EndingPoint; 
    	boolean result = true;
    	
 // Starting peak and troughs
	    if(ModelQDdose>10) { // Consensus graph
	    		strModelName = "Consensus nomogram";
	    		StartingPoint = 28; // Peak
	    		EndingPoint = 10; // Trough
	    } else if(ModelQDdose>6) { // Hartford graph
	    		strModelName = "Hartford nomogram";
	    		StartingPoint = 13; // Peak
	    		EndingPoint = 3; // Trough
	    } else { // Consensus graph
	    		strModelName = "Consensus nomogram";
	    		StartingPoint = 9.25; // Peak
	    		EndingPoint = 3.2; // Trough
	    }
	    try {
	    		SerumLevel.put(StartingPoint);
	    		SerumLevel.put(EndingPoint);
		    // set yscale baseed on peak
		    if (StartingPoint>40) { YMax = 60; NumTics = 12; }
		    else if (StartingPoint>20 && StartingPoint <=40) { YMax = 40; NumTics = 8; }
		    else if (StartingPoint>10 && StartingPoint <=20) { YMax = 20; NumTics = 10; }
		    else { YMax = 10; NumTics = 10; }
	    } catch (JSONException e) { // Json conversion error
	   		e.printStackTrace();
	   		return false;
	  	}
	    // revise yscale based on mg/kg/day
	    if (ModelQDdose>YMax) {
		    if (ModelQDdose>40) { YMax = 60; NumTics = 12; }
		    else if (ModelQDdose>20 && ModelQDdose <=40) { YMax = 40; NumTics = 8; }
		    else { YMax = 20; NumTics = 10; }
	    }
	    if(ModelQDdose>10) { // Consensus graph
	    		StartingPoint = 22.5; // Peak
	    		EndingPoint = 4.35; // Trough
	    } else if(ModelQDdose>6) { // Hartford graph
	    		StartingPoint = 11; // Peak
	    		EndingPoint = 1; // Trough
	    } else { // Consensus graph
	    		StartingPoint = 7.5; // Peak
	    		EndingPoint = 1.45; // Trough
	    }
	    try {
    			SerumLevel.put(StartingPoint);
    			SerumLevel.put(EndingPoint);
	  	} catch (JSONException e) { // Json conversion error
	   		e.printStackTrace();
	   		return false;
	  	}
    
	    if(ModelQDdose>10) { // Consensus graph
    			StartingPoint = 14.25; // Peak
    			EndingPoint = 0.2; // Trough
	    } else if(ModelQDdose>6) { // Hartford graph
    			StartingPoint = 7.6; // Peak
    			EndingPoint = 0.6; // Trough
	    } else { // Consensus graph
    			StartingPoint = 4.75; // Peak
    			EndingPoint = 0.05; // Trough
	    }
	    try {
    			SerumLevel.put(StartingPoint);
    			SerumLevel.put(EndingPoint);
	  	} catch (JSONException e) { // Json conversion error
	   		e.printStackTrace();
	   		return false;
	  	}
    
	    try { // Add graphing info to JSON string
        		// For nomograms, ModelTargetTr carries the patient's EI level and PtEITime its
        		// time. GraphPrep sends the target trough and 0 in these keys.
        		GraphData = new JSONStringer()
				.object()
				.key("ModelName").value(strModelName)
				.key("ModelTargetTr").value(PtEILevel)
		    	.key("HoursPerPoint").value(HoursPerPoint)
		    	.key("HoursToGraph").value(HoursToGraph)
				.key("YMax").value(YMax)
				.key("NumTics").value(NumTics)
				.key("TotalPoints").value(TotalPoints)
				.key("SerumLevelData").value(SerumLevel)
				.key("PtEITime").value(PtEITime)
				.key("IsNomogram").value(true)
				.endObject().toString();
		} catch (JSONException e) { // Json conversion error
			e.printStackTrace();
			result = false;
		}
	    return result;
	} // end NomogramPrep

   // Determine if interval and dose have been entered
	private boolean DoseIntervalPresent() {
		// Checks only that both fields hold text. DoseIntervalOkay adds the parse and nonzero
		// checks.
		int intInterval = txtInterval.getText().length();
	   	int intDose = txtDose.getText().length();
   		if (intInterval > 0 && intDose > 0 ) return true;
   		else return false;
	} // End DoseIntervalPresent
   
   // Check values for okay-ness
	private boolean DoseIntervalOkay() {
	   	boolean result = false;
	   	
	   	if ( DoseIntervalPresent() ) { // both dose and interval entered
		   	double dblInterval = 24.0;
		    double dblDose;
       	try {
       		dblDose = Float.valueOf(txtDose.getText().toString());
       	} catch (Exception e) { return result; }
	    	dblInterval  = Integer.valueOf(txtInterval.getText().toString());
	   		if (dblInterval !=0 && dblDose !=0) { result = true; }
	   	}
	   	return result;
	} // End DoseIntervalOkay

   // Calculate model levels to display at bottom of page
	private boolean CalcLevels(String Dose, String Interval) {
	   	double dblDose =0, dblVd=0, dblKel=0, dblPtKel = 0, dblVdTot = 0, dblPtVd=0;
	   	double tInf=1.0, PredictTime=1.0;
	   	int intInf=0,intPeakPredict=0, intModelCalcKel=1;
	   	int intInterval = 24;
	   	double Cpss = 0;
	   
	   	// Nomogram-based dosing has no model, so the watcher blanks the level labels.
	   	if ( !IsPkModel() ) return false; // If pk model not defined, get out of here.
        try {
	      	JSONObject jo = new JSONObject(DataPassed);
	  		dblVd = jo.getDouble("ModelVd");
	  		dblKel = jo.getDouble("ModelKel");
	  		intInf = jo.getInt("ModelInfusion");
	  		intPeakPredict = jo.getInt("ModelPeakPredict");
	  		intModelCalcKel = jo.getInt("ModelCalcKel");
	  		dblPtVd = jo.getDouble("PtModelVd");
	  		dblPtKel = jo.getDouble("PtModelKel");
			if ((intModelCalcKel == 0)) { // dblKel is a clearance estimate
				dblKel = dblKel/dblVd;
			} // Model kel is now an elimination rate constant	  		
   		PredictTime = (float) intPeakPredict/60; // Time after dose to predict peak (in hours)
   		tInf = (float) intInf/60; // tInfusion (in hours)
	   	} catch (JSONException e) { // Json conversion error
	   		e.printStackTrace();
	   		return false;
	   	}
	    // Retrospective analysis replaces both Vd and Kel with the patient estimates. Prospective
	    // keeps the population values, with Kel already converted from clearance above.
	    if (booProspective) { // Population model
	   		dblVdTot = dblVd;
	    } else { // retrospective model
	   		dblVdTot = dblPtVd;
	   		dblKel = dblPtKel;
	    }
	    // predict steady state peak
	    try {
	    	dblDose = Float.valueOf(Dose);
	    } catch (NumberFormatException e) { return false; }
	   	// The interval is parsed as a whole number of hours.
	   	intInterval = Integer.valueOf(Interval);
	   	// A zero dose or interval returns false, so the text watcher blanks both level labels.
	   	if (intInterval!=0 && dblDose !=0) {
		    // Steady-state level at the end of an infusion of Dose over tInf hours, repeated every
		    // intInterval hours. Example: 100 mg, tInf 1, Vd 20, Kel 0.2 and interval 8 give 25 x
		    // 0.1813 / 0.7981 = 5.68.
		    Cpss = dblDose / (tInf*dblVdTot*dblKel) * ((1.0 - Math.exp(-dblKel*tInf))/(1.0 - Math.exp(-dblKel*intInterval)));
		    // Record Cpss
		    ssTruePeak = Cpss;
		    // calculate peak level
		   	Cpss = Cpss * Math.exp(-dblKel*PredictTime);
		   	// The peak shown is that level decayed over the prediction time, 5.68 x exp(-0.1) =
		   	// 5.14 for 30 min. The trough below decays it over interval minus infusion, 5.68 x
		   	// exp(-1.4) = 1.40.
		   	lblPeak.setText(String.format("%.1f", Cpss));
		   	// calculate trough level
		   	Cpss = ssTruePeak * Math.exp(-dblKel*(intInterval-tInf));
		   	// display on screen
			lblTrough.setText(String.format("%.1f",Cpss));
		   } else return false;
	   return true;
	}

}
