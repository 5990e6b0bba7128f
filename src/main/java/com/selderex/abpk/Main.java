/*
 * Collects a patient's age, height, weight, serum creatinine and sex, plus a drug model chosen
 * from a spinner backed by a SQLite table. It turns them into metric values, body measures and a
 * whole-number creatinine clearance. Each edit, unit change or age-unit change reruns CalcPtData
 * with alerts off and updates the clearance label. The buttons rerun it with alerts on and then
 * show a summary toast or pass a JSON string to another activity. The pt fields are written only
 * by CalcPtData and read by GetPatientParameters and CreateDataString, so those two are called
 * only after it returns true. onPause saves the form inputs to a private file as JSON, and
 * onResume reloads the preferences and restores those inputs.
 */
package com.selderex.abpk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import selderex.abpk.R;

public class Main extends Activity {

	public static final String ID_EXTRA="selderex.abpk._ID";
    /**
     * Name of the app-private file where onPause writes the form inputs as one JSON object and
     * onResume reads them back.
     */
    private static final String PT_DATA = "patient.dat";
     
    // GUI objects
    private EditText txtAge, txtWeight, txtHeight, txtSrCr;
    private RadioButton radioCheckedKg, radioCheckedLb, radioCheckedCm, radioCheckedIn, 
    	radioCheckedMale, radioCheckedFemale, radioCheckedMg, radioCheckedIU;
    private RadioGroup radioGroupHeight, radioGroupWeight, radioGroupSrCr, radioGroupSex;
    private Spinner cboAgeUnit, cboModel;
    private TextView txtCrCl;
    private Button cmdClear, cmdCalc, cmdCrCl, cmdView;
    private TextWatcher textWatcher;
    
    // PT objects
    private String ModelName = "";
    /**
     * Row id of the model picked in the model spinner; onModelSelect sets it and onPause saves it
     * under "idModel" so onResume can select the same row again.
     */
    private long id_Model = 0;
    /**
     * The pt fields hold the last values derived by CalcPtData, all in years, cm, kg and mg. They
     * are only current after a call that returned true.
     */
    private double ptAgeYears = 0;
    private int ptPediatric = 0;
    private double ptWtKg = 0;
    private double ptLBW = 0;
    private double ptBSA = 0;
    private double ptBMI = 0;
    /**
     * Clearance after the age caps in CalcCrCl, rounded to the nearest whole number and shown in
     * txtCrCl.
     */
    private long ptCrCl = 0;
    private double ptHtCm = 0;
    private double ptSrCrMg = 0;
    private boolean ptIsMale = true;
	/**
	 * Formula index kept as a string, "0" to "5", parsed with Integer.valueOf by CalcCrCl and
	 * GetPatientParameters. onResume replaces it from the "listCrCl" preference, whose default
	 * there is "1".
	 */
	private String CrClMethod = "0";
	/**
	 * Default units used by onClear: SrCrIU selects the IU creatinine button, and HtWtUS selects
	 * inches and pounds.
	 */
	private boolean SrCrIU = false;
	private boolean HtWtUS = false;
	private boolean IsRegistered = false;
	/**
	 * Opened in onCreate and closed in onDestroy. model is the cursor over all models that feeds
	 * the spinner, and thismodel is the row loaded by onModelSelect.
	 */
	SQLiteDatabase dbModel = null;
    Cursor model = null;
	Pkmodel thismodel = null;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Get controls
        this.txtAge = (EditText)this.findViewById(R.id.age);
        this.txtWeight = (EditText)this.findViewById(R.id.weight);
        this.txtHeight = (EditText)this.findViewById(R.id.height);
        this.txtSrCr = (EditText)this.findViewById(R.id.srcr);
        this.txtCrCl = (TextView)this.findViewById(R.id.lblCrCl);
        this.cmdCalc = (Button)this.findViewById(R.id.btnCalc);
        this.cmdClear = (Button)this.findViewById(R.id.btnClear);
        this.cmdCrCl = (Button)this.findViewById(R.id.btnCrCl);
        this.cmdView = (Button)this.findViewById(R.id.btnView);
        this.cboAgeUnit = (Spinner)this.findViewById(R.id.ageunit);
        this.cboModel = (Spinner)this.findViewById(R.id.cboModel);
        this.radioCheckedKg = (RadioButton)this.findViewById(R.id.optkg);
        this.radioCheckedLb = (RadioButton)this.findViewById(R.id.optlb);
        this.radioCheckedCm = (RadioButton)this.findViewById(R.id.optcm);
        this.radioCheckedIn = (RadioButton)this.findViewById(R.id.optin);
        this.radioCheckedMg = (RadioButton)this.findViewById(R.id.optmg);
        this.radioCheckedIU = (RadioButton)this.findViewById(R.id.optIU);
        this.radioCheckedMale = (RadioButton)this.findViewById(R.id.optMale);
        this.radioCheckedFemale = (RadioButton)this.findViewById(R.id.optFemale);
        this.radioGroupHeight = (RadioGroup)this.findViewById(R.id.groupHeight);
        this.radioGroupWeight = (RadioGroup)this.findViewById(R.id.groupWeight);
        this.radioGroupSrCr = (RadioGroup)this.findViewById(R.id.groupSrCr);
        this.radioGroupSex = (RadioGroup)this.findViewById(R.id.groupSex);
        
        // Age spinner for age units
        String items[]={ "Years", "Months", "Days" };

        Spinner AgeUnitSpinner = (Spinner) this.findViewById(R.id.ageunit);
        ArrayAdapter<String> AgeUnitAdapter = new ArrayAdapter<String>(this,
        	android.R.layout.simple_spinner_item, items);
        AgeUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        AgeUnitSpinner.setAdapter(AgeUnitAdapter);

        // Model spinner
        dbModel = new PkmodelSQLiteHelper(this).getWritableDatabase();
        model = Pkmodel.getAll(dbModel);
        // The activity manages the cursor's lifecycle. The adapter shows the Drug column, and each
        // item's id is the row id, which onModelSelect receives.
        startManagingCursor(model);
        Spinner list = (Spinner)this.findViewById(R.id.cboModel);
        SimpleCursorAdapter ModelAdapter = new SimpleCursorAdapter(this,
        	android.R.layout.simple_spinner_item, model, new String[]{"Drug"},
        	new int[] { android.R.id.text1 });
        ModelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        list.setAdapter(ModelAdapter);
        list.setOnItemSelectedListener(onModelSelect);
        	
        // Hook buttons to listeners
        this.cmdClear.setOnClickListener(onClear);
        this.cmdCalc.setOnClickListener(onCalc);
        this.cmdCrCl.setOnClickListener(onCrCl);
        this.cmdView.setOnClickListener(onView);
        
        // Hook radio buttons to listeners
        this.radioGroupHeight.setOnCheckedChangeListener(onCheckedHtUnitChange);
        this.radioGroupWeight.setOnCheckedChangeListener(onCheckedWtUnitChange);
        this.radioGroupSrCr.setOnCheckedChangeListener(onCheckedSrCrUnitChange);
        this.radioGroupSex.setOnCheckedChangeListener(onCheckedSexChange);
        
        // Hook spinner to listener
        this.cboAgeUnit.setOnItemSelectedListener(onAgeUnitSelect);
        
        // Create text watcher to recalculate when data change and add to controls
        this.textWatcher = new TextWatcher() {
    		public void afterTextChanged(Editable s) { }
		 
    		public void beforeTextChanged(CharSequence s, int start,
    			int count, int after) { }
		 
    		public void onTextChanged(CharSequence s, int start,
    			int before, int count) {
    			// Runs on every keystroke in any of the four fields with alerts off, so partial
    			// input only updates the label or sets it to "0", never a toast.
    			CalcPtData(false);
    		}
        };
        this.txtAge.addTextChangedListener(this.textWatcher);
        this.txtWeight.addTextChangedListener(this.textWatcher);
        this.txtHeight.addTextChangedListener(this.textWatcher);
        this.txtSrCr.addTextChangedListener(this.textWatcher);
        
        // Check if app is registered
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Registration is checked here and again in onResume, so a serial entered in settings
    	// takes effect when the user returns to this screen.
    	final String SerialNum = prefs.getString("editTextSN", "");
        IsRegistered = CheckSN(SerialNum);
        
        // Call splash screen
        Intent i = new Intent(this, Splash.class);
    	// Splash is started on top of this screen each time onCreate runs.
    	startActivity(i);
    	
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.mainmenu, menu);
            return true;
    }
    
    @Override
	protected void onResume() {
	    super.onResume();
	    
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Get preferences
	    this.CrClMethod = prefs.getString("listCrCl", "1");
	    this.SrCrIU = prefs.getBoolean("checkboxSrCr", false);
    	this.HtWtUS = prefs.getBoolean("checkboxHtWt", false);
    	final String SerialNum = prefs.getString("editTextSN", "");
        IsRegistered = CheckSN(SerialNum);        
	    
	    // Read data from patient data file
        String dataString = "";
        // The whole file is read line by line into one string. A missing file is ignored and
        // leaves dataString empty, so nothing is restored.
        try {
            InputStream in = openFileInput(PT_DATA);
            if (in != null) {
                InputStreamReader streamReader = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(streamReader);
                StringBuffer buf = new StringBuffer();
                String str;
                while ((str = reader.readLine()) != null) {
                    buf.append(str + "\n" );
                }
                in.close();
	            dataString = buf.toString();
            }
        }
        catch (FileNotFoundException e) {
        }
        catch (Throwable t) {
        	this.getCustomToast("Exception: " + t.toString());
        }

        // Extract values to controls
        if (dataString.length() > 0) {
            try {
            	// Each setText, setSelection and setChecked below fires its listener, so
            	// CalcPtData(false) runs several times during the restore. A missing key throws
            	// JSONException, which stops the restore at that key and keeps the values already
            	// set.
            	JSONObject jo = new JSONObject(dataString);
    		    int intTemp = 0;
    		    String strTemp = "";
    		    boolean boolTemp = false;
    		    
    		    intTemp = jo.getInt("AgeUnit");
    		    // "AgeUnit" was saved as the spinner's selected item id, which for this
    		    // ArrayAdapter equals the position, so it can be used directly as the selection
    		    // index.
    		    this.cboAgeUnit.setSelection(intTemp);
    		    
    		    strTemp = jo.getString("Age");
    		    this.txtAge.setText(strTemp);
    		    
                strTemp = jo.getString("Height");
                this.txtHeight.setText(strTemp);
    			
                strTemp = jo.getString("Weight");
                this.txtWeight.setText(strTemp);
    			
                strTemp = jo.getString("SrCr");
                this.txtSrCr.setText(strTemp);
            
            	boolTemp = jo.getBoolean("HeightUnit");
            	// Only the first button's state is stored for each group. When it is false, the
            	// other button is checked explicitly so the group is not left empty.
            	this.radioCheckedCm.setChecked(boolTemp);
            	if (!boolTemp) {
            		this.radioCheckedIn.setChecked(true);
            	}
            	boolTemp = jo.getBoolean("WeightUnit");
            	this.radioCheckedKg.setChecked(boolTemp);
            	if (!boolTemp) {
            		this.radioCheckedLb.setChecked(true);
            	}
            	boolTemp = jo.getBoolean("SrCrUnit");
            	this.radioCheckedMg.setChecked(boolTemp);
            	if (!boolTemp) {
            		this.radioCheckedIU.setChecked(true);
            	}
            	boolTemp = jo.getBoolean("Gender");
            	this.radioCheckedMale.setChecked(boolTemp);
            	if (!boolTemp) {
            		this.radioCheckedFemale.setChecked(true);
            	}
            	// The row id saved by onPause is turned back into the spinner position that holds
            	// it: the list is sorted by name, and added or deleted models break any id order.
            	intTemp = jo.getInt("idModel");
            	for (int pos = 0; pos < this.cboModel.getCount(); pos++) {
            		if (this.cboModel.getItemIdAtPosition(pos) == intTemp) this.cboModel.setSelection(pos);
            	}
            } 
            catch (JSONException e) {
            	e.printStackTrace();
            }
        }
	}
   
	@Override
    public void onPause() {
        super.onPause();
        String dataString = "";
        
        // Save patient data
        try
        {
               // Text is saved exactly as typed, not as parsed numbers, so incomplete entries come
               // back unchanged.
               dataString = new JSONStringer().object()
            	.key("Age").value(this.txtAge.getText().toString())
            	.key("AgeUnit").value(this.cboAgeUnit.getSelectedItemId())
                .key("Height").value(this.txtHeight.getText().toString())
                .key("HeightUnit").value(this.radioCheckedCm.isChecked())
                .key("Weight").value(this.txtWeight.getText().toString())
                .key("WeightUnit").value(this.radioCheckedKg.isChecked())
                .key("SrCr").value(this.txtSrCr.getText().toString())
                .key("SrCrUnit").value(this.radioCheckedMg.isChecked())
                .key("Gender").value(this.radioCheckedMale.isChecked())
                .key("idModel").value(id_Model)
                .endObject().toString();
        } 
        catch (JSONException e) {
        	e.printStackTrace();
        }

        try {
            // MODE_PRIVATE overwrites the file. If serializing failed, an empty string is
            // written, and the next onResume skips it.
            OutputStreamWriter out = new OutputStreamWriter(openFileOutput(PT_DATA, MODE_PRIVATE));
            out.write(dataString);
            out.close();
       } 
        catch (Throwable t) {
        	this.getCustomToast("Exception: " + t.toString());
        }     
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate.
        this.dbModel.close();
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            boolean bReturn = true;
            

            // About receives the registration flag, and Help receives the name of the page to
            // show.
            if (item.getItemId() == R.id.mnuAbout) {
                    Intent i = new Intent(this, About.class);
                    i.putExtra("Main.term",IsRegistered);
                    startActivity(i);
            }
            else if (item.getItemId() == R.id.mnuHelp) {
                    Intent i = new Intent(this, Help.class);
                    i.putExtra("Help.term", "abpk_help.html");
                    startActivity(i);
            }
            else if (item.getItemId() == R.id.mnuModels) {
                    Intent i = new Intent(this, Editor.class);
                    startActivity(i); 
            }
            else if (item.getItemId() == R.id.mnuSettings) {
                    Intent i = new Intent(this, EditPreferences.class);
                    startActivity(i); 
            }
            else {
                    bReturn = super.onOptionsItemSelected(item);
            }
            return bReturn;
    }
    
    
////////////////////////////////////////////////////////////////////////////////////

    protected void getCustomToast(String message) {
    	// Inflates custom_toast, puts the message in its text view and shows it as a long toast.
    	// It is used for the exception and error messages and for the summary from
    	// GetPatientParameters.
    	LayoutInflater li = getLayoutInflater();

        // Inflate the custom toast layout
        View toastlayout = li.inflate(R.layout.custom_toast,
           (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = (TextView) toastlayout.findViewById(R.id.toastText);
        text.setText(message);

        Toast toast = new Toast(Main.this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastlayout);
        toast.show();
    }

    private String GetPatientParameters() {
    	String strCrClMethod = "";
    	// Maps the method index to its label. An index outside 0 to 5 leaves the label empty, but
    	// the rest of the text is still built.
    	int intCrClType = Integer.valueOf(CrClMethod);
    	switch(intCrClType) {
	    	case 0:
	    		strCrClMethod = "C&G ABW";
		    	break;
	    	case 1:
	    		strCrClMethod = "C&G LBW";
		    	break;
	    	case 2:
	    		strCrClMethod = "C&G TBW";
		    	break;
	    	case 3:
	    		strCrClMethod = "C&G normalized";
		    	break;
	    	case 4:
	    		strCrClMethod = "Jelliffe 1973";
		    	break;
	    	case 5:
	    		strCrClMethod = "Jelliffe multistep";
		    	break;
    	}
    	// For example, ptCrCl 101, ptBSA 1.988, ptBMI 25.3 and ptLBW 73 give "CrCl= 101 ml/min",
    	// "BSA= 1.99 m2", "BMI= 25.3" and "LBW= 73.0 kg".
    	return 
    	"Calculated data\n\n" +
    	"  CrCl Method= " + strCrClMethod + "\n" +
    	"  CrCl= " + String.format("%d", ptCrCl) + " ml/min\n" +
    	"  BSA= " + String.format("%.2f", ptBSA) + " m2\n" +
    	"  BMI= " + String.format("%.1f", ptBMI) + "\n" +
    	"  LBW= " + String.format("%.1f", ptLBW) + " kg";
    }
    
    private String CreateDataString() {
    	String dataString = "";
        try {
        	// Payload for Crcl and ViewModel: the chosen model's parameters, the patient values
        	// from the last CalcPtData and the registration flag. thismodel must already be set by
        	// onModelSelect. On JSONException an empty string is returned.
        	dataString = new JSONStringer().object()
				.key("IsRegistered").value(IsRegistered)
				.key("ModelName").value(ModelName)
				.key("ModelVdPerKg").value(thismodel.getVD())
				.key("ModelCF").value(thismodel.getCF())
				.key("ModelNonRenal").value(thismodel.getNonRenal())
				.key("ModelRenal").value(thismodel.getRenal())
				.key("ModelInfusion").value(thismodel.getInfusion())
				.key("ModelTargetPeak").value(thismodel.getTargetPeak())
				.key("ModelPeakPredict").value(thismodel.getPeakPredict())
				.key("ModelTargetTr").value(thismodel.getTargetTr())
				.key("ModelQDdose").value(thismodel.getQDdose())
				.key("ModelPedDose").value(thismodel.getPedDose())
				.key("ModelNeoDose").value(thismodel.getNeoDose())
				.key("ModelPedInt").value(thismodel.getPedInt())
				.key("ModelNeoInt").value(thismodel.getNeoInt())
				.key("ModelAllowLevels").value(thismodel.getAllowLevels())
				.key("ModelCalcKel").value(thismodel.getCalcKel())
				.key("ptAgeYears").value(this.ptAgeYears)
				.key("ptPediatric").value(this.ptPediatric)					         
				.key("ptWtKg").value(this.ptWtKg)
				.key("ptHtCm").value(this.ptHtCm)
				.key("ptSrCrMg").value(this.ptSrCrMg)
				.key("ptIsMale").value(this.ptIsMale)
				.key("ptLBW").value(this.ptLBW)
				.key("ptBSA").value(this.ptBSA)
				.key("ptCrCl").value(this.ptCrCl)
				.key("CrClMethod").value(this.CrClMethod)						
				.endObject().toString();
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        }
     return dataString;
    }
    
    /**
     * All four fields must be filled. The method converts them to metric and derives age in years,
     * the pediatric flag, LBW, BSA, BMI and creatinine in mg, then calls CalcCrCl, returning true
     * only when a clearance was stored. Empty or out-of-range input sets the label to "0". A parse
     * failure or a failed CheckPtData returns false and leaves the label as it was.
     */
    public boolean CalcPtData(boolean ShowAlert) {
    	
    	// Check that all fields have data
    	if ((this.txtAge.getText().length() > 0) && (this.txtWeight.getText().length() > 0)
			&& (this.txtHeight.getText().length() > 0) && (this.txtSrCr.getText().length() > 0)) {

    		// All textbox entries were non-zero length
            // Get and check age
    		// Convert to years from selected unit
    		int Age = Integer.valueOf(this.txtAge.getText().toString());
        	// Position 0 means years, 1 months and 2 days. For example, 18 months gives 1.5 years
        	// and 30 days gives about 0.082 years.
        	int AgeUnit = this.cboAgeUnit.getSelectedItemPosition();
    		switch (AgeUnit) {
    			case 1:
    				this.ptAgeYears = Age / 12f;
    				break;
    			case 2:
    				this.ptAgeYears = Age / 365f;
    				break;
    			default:
    				this.ptAgeYears = Age;
    				break;
    		}
    		// Determine if pediatric
    		if (ptAgeYears < 12) {
    			this.ptPediatric = 1;
    		}
        	else {
    			this.ptPediatric = 0;
    		}
        	
        	// Height
        	double HeightIn;
        	// Height is parsed as a whole number. Inches are kept for the adult LBW formula: 70 in
        	// gives ptHtCm 177.8 and HeightIn 70, and 180 cm gives HeightIn about 70.9.
        	int Height = Integer.valueOf(this.txtHeight.getText().toString());
        	if (this.radioCheckedCm.isChecked()) {
        		// In cm
        		this.ptHtCm = Height ;
        		HeightIn = Height * 0.3937f ;
        	}
        	else {
        		// Migrate to cm
        		this.ptHtCm = Height * 2.54f;
        		HeightIn = Height;
        	}
        	
        	// Weight
        	double Weight;
        	try {
        		// A weight that does not parse returns false with no toast and no change to the
        		// label.
        		Weight = Float.valueOf(this.txtWeight.getText().toString());
        	}
	        catch(Exception ex) {
	        	return false;
	        }
        	if (this.radioCheckedKg.isChecked()) {
        		// In kg
        		this.ptWtKg = Weight ;
        	}
        	else {
        		//  Migrate to kg
        		this.ptWtKg = 0.4545 * Weight ;
        	}
        	
        	// Get gender
        	this.ptIsMale = this.radioCheckedMale.isChecked();
        	
        	// Determine LBW
        	if ((this.ptAgeYears <= 11) && (this.ptHtCm < 152.4) ) {
        		// kids
        		this.ptLBW = ptHtCm * ptHtCm * 1.65 / 1000;
        	}
        	else { // Height-based formula for others
        		// For example, 70 in gives 45.5 + 10 × 2.3 = 68.5 for a female and 73.0 for a
        		// male. Below 60 in the result drops under 45.5.
        		this.ptLBW = 45.5 + (HeightIn - 60) * 2.3 ;
        		if (this.ptIsMale) {
        		  	this.ptLBW = this.ptLBW + 4.5 ;
        		} 
        	}        		
         	// For example, an LBW of 73 with a weight of 60 kg becomes 60.
         	if (this.ptLBW > this.ptWtKg) {
        		// In case patient is short, reduce LBW to weight (includes infants)
        		this.ptLBW = this.ptWtKg;
        	}
        	
        	// Compute BSA (in m2) by Mosteller
        	this.ptBSA = Math.sqrt((ptHtCm * ptWtKg / 3600));

        	// Compute BMI
        	this.ptBMI = this.ptWtKg / (Math.pow(this.ptHtCm*.01, 2));
        	
        	// SrCr
        	// First, set units to mg and change if necessary
        	double SrCr;
        	try {
        		SrCr = Float.valueOf(this.txtSrCr.getText().toString());
        	}
	        catch(Exception ex) {
	        	return false;
	        }
        	if (this.radioCheckedMg.isChecked()) {
        		// In mg
        		this.ptSrCrMg = SrCr ;
        	}
        	else {
        		//  Migrate to mg
        		this.ptSrCrMg = 0.01136 * SrCr ;
        	}
        	
        	// Check patient data
        	if ((ptAgeYears > 110) || (ptHtCm > 250) || (ptHtCm < 35) || (ptWtKg > 300)
        		|| (ptWtKg < 2) || (ptSrCrMg > 5) || (ptSrCrMg < 0.3)) {
        		this.txtCrCl.setText("0");
        		if (ShowAlert) {
        			this.getCustomToast("Patient data is out of acceptable range");
        		}
        		return false;
        	}
        	
        	// Check if height and weight make sense for age
        	if (!CheckPtData(this.ptAgeYears, this.ptHtCm, this.ptWtKg)) {
        		if (ShowAlert) {
        			this.getCustomToast("Patient height or weight is\ninappropriate for age.");
        		}
        		return false;
        	}

        	// Calculate clearance and show on form
        	this.ptCrCl = this.CalcCrCl(ptAgeYears, ptHtCm, ptWtKg, ptLBW, ptSrCrMg, ptIsMale, ptBSA, CrClMethod);
        	txtCrCl.setText(String.format("%d", this.ptCrCl));
    	}
    	else {
    		txtCrCl.setText("0");
    		if (ShowAlert) {
    			this.getCustomToast("All patient data must be entered");
    		}
    		return false;
    	}
    	return true;
    }

    /**
     * Age bands are tested in descending order. Ages 10 and over check only minimums, 6 to 9 and 4
     * to 5 check both limits, and younger bands check only maximums. For example, an 8-year-old at
     * 130 cm and 30 kg passes, while 170 cm fails. An age that matches no band returns true.
     */
    private boolean CheckPtData(double AgeYears, double HeightCm, double WeightKg) {
    	
    	boolean checkPt = true;
    	
    	if (AgeYears > 9.99) {
    		// 10 yo and older
    		if ((HeightCm < 100) || (WeightKg < 20)) {
    			checkPt = false;
    		}
    	}
    	else if ((AgeYears > 5.99) && (AgeYears < 10)) {
    		// 6-9 yo
    		if ((HeightCm > 165) || (WeightKg > 80) || (HeightCm < 75) || (WeightKg < 10)) {
    			checkPt = false;
    		}
    	}
    	else if ((AgeYears > 3.99) && (AgeYears < 5.99)) {
    		// 4-5 yo
    		if ((HeightCm > 140) || (WeightKg > 60) || (HeightCm < 50) || (WeightKg < 5)) {
    			checkPt = false;
    		}
    	}
    	else if ((AgeYears > 1.99) && (AgeYears < 3.99)) {
    		// 2-3 yo
    		if ((HeightCm > 115) || (WeightKg > 40)) {
    			checkPt = false;
    		}
    	}
    	else if ((AgeYears > 0.083) && (AgeYears < 1.99)) {
    		// 1 month-2 yo
    		if ((HeightCm > 100) || (WeightKg > 25)) {
    			checkPt = false;
    		}
    	}
    	else if ((AgeYears > 0.02) && (AgeYears < 0.083)) {
    		// 1 week-1 month
    		if ((HeightCm > 75) || (WeightKg > 14)) {
    			checkPt = false;
    		}
    	}
    	else if (AgeYears < 0.02) {
    		// newborns
    		if ((HeightCm > 65) || (WeightKg > 10)) {
    			checkPt = false;
    		}
    	}
    	return checkPt;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////
	// Calculate renal function.  If WeightKg > 1.9 x LBW then use CrWeight = LBW + 0.3 x (WeightKg - LBW),
    // otherwise CrWeight = LBW
	public long CalcCrCl(double AgeYears, double HeightCm, double WeightKg, double LBW, double SrCrMg,
							boolean IsMale, double BSA, String CrClType) {
		double tempCrCl = 0;
		double CrWt;
    	int intCrClType = Integer.valueOf(CrClType);

		// For example, a weight of 150 with an LBW of 70 exceeds 133, so CrWt is 70 + 0.3 × 80 =
		// 94. A weight of 100 keeps CrWt at 70.
		if (WeightKg > 1.9*LBW) {
			CrWt = LBW + 0.3 * (WeightKg - LBW);
		}
		else { CrWt = LBW; }
		
		// Use Schwartz for kids; selected formula for others 
		// Infants
		if (AgeYears < 1) {
			if (WeightKg < 2.5) {
				tempCrCl = 0.33 * HeightCm / SrCrMg;
			}
			else {
				tempCrCl = 0.45 * HeightCm / SrCrMg;
			}
		}
		
		// Older kids use Schwartz
		else if ((AgeYears >= 1) && (AgeYears <= 11)) {
			// For example, 120 cm with 0.4 mg gives 165, which the cap below lowers to 140. Ages
			// above 11 go to the selected formula, even though CalcPtData still flags ages under
			// 12 as pediatric.
			tempCrCl = 0.55 * HeightCm / SrCrMg;
		}
    		
		// Otherwise use selected formula
		else {
			// These preferences are read on each call. With the defaults, a creatinine of 1.0
			// becomes 0.067 + 1.065 = 1.132, and the minimum, applied after that, raises 0.6 to
			// 0.8. Only the local copy changes, not ptSrCrMg.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			Boolean ApplyIDMS = prefs.getBoolean("checkboxApplyIDMS", false);
			double IDMSslope = Float.valueOf(prefs.getString("editTextIDMSslope", "1.065"));
			double IDMSy = Float.valueOf(prefs.getString("editTextIDMSy", "0.067"));
			if (ApplyIDMS) { SrCrMg = IDMSy + SrCrMg * IDMSslope; }
		
		  	Boolean ApplyMinSrCr = prefs.getBoolean("checkboxMinSrCr", false);
			double MinSrCr = Float.valueOf(prefs.getString("editTextMinSrCr", "0.8"));
			if (ApplyMinSrCr) { if (SrCrMg < MinSrCr) { SrCrMg = MinSrCr; }}

			// Cases 0, 1 and 2 differ only in the weight used: CrWt, LBW or actual weight. For
			// example, age 40, CrWt 73 and creatinine 1.0 give 100 × 73 / 72 = 101.4, and 86.2 for
			// a female. An unknown index leaves 0.
			switch (intCrClType) {
			case 0:
				tempCrCl = (140 - AgeYears) * CrWt / (72 * SrCrMg);
				if (!IsMale) {
					tempCrCl = 0.85 * tempCrCl;
				}
				break;
			case 1:
				tempCrCl = (140 - AgeYears) * LBW / (72 * SrCrMg);
				if (!IsMale) {
					tempCrCl = 0.85 * tempCrCl;
				}
				break;
			case 2:
				tempCrCl = (140 - AgeYears) * WeightKg / (72 * SrCrMg);
				if (!IsMale) {
					tempCrCl = 0.85 * tempCrCl;
				}
				break;
			case 3:
				tempCrCl = (140 - AgeYears) / SrCrMg;
				if (!IsMale) {
					tempCrCl = 0.85 * tempCrCl;
				}
				break;
			case 4:
				// For example, age 40 with creatinine 1.0 gives 98 − 16 = 82, and 73.8 for a
				// female.
				tempCrCl = (98 - 0.8 * (AgeYears - 20)) / SrCrMg;
				if (!IsMale) {
					tempCrCl = 0.90 * tempCrCl;
				}
				break;
			case 5:
				double CrProd;
				if (IsMale) {
					CrProd = LBW * (29.305 - 0.203 * AgeYears);
				}
				else {
					CrProd = LBW * (25.3 - 0.18 * AgeYears);
				}
				// For example, a male with LBW 73 at age 40 gives CrProd 73 × 21.185 = 1546.5.
				// Then 0.12 × 1546.5 / (1.0 × 1.99) is about 93.3.
				tempCrCl = (0.12 * CrProd) / (SrCrMg * BSA);
				break;
			default:
				break;
			}
		}

    	// Reset CrCl to max allowable for age group
    	if (AgeYears <= 11) { if (tempCrCl > 140) { tempCrCl = 140; }}
    	else if (AgeYears >= 65) { if (tempCrCl > 100) { tempCrCl = 100; }}
    	else if (tempCrCl > 120) { tempCrCl = 120; }
		
		return Math.round(tempCrCl);
	
	}

	/**
	 * Builds a code from the device's line number and compares it with the serial entered in
	 * settings. Any exception, such as a missing number or fewer than ten digits, leaves the
	 * result false.
	 */
	public boolean CheckSN(String SNtext) {
    
    	// Declare variables:
    	boolean IsOkay = false;
	
		try {

	    	// Serial number generation method
        	// 1. Get phone number.
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager)getSystemService(this.TELEPHONY_SERVICE);
			String stripped = mTelephonyMgr.getLine1Number().replaceAll("\\D", "");
        	if (stripped != "") {
        		
        		// 2. Split into pairs.
        		String[] PV = new String[5];
                for (int i = 0; i <= 4; i++) {
                	int j = i * 2;
                	// The first ten digits form five two-digit pairs, and each pair is reduced by
                	// a remainder or a division, with fixed digits placed between them.
                	PV[i] = stripped.substring(j,j+2);
                }
        		
        		// 3. Transform pairs to pattern digits.
                String SN;
                SN = String.format("%d",Integer.valueOf(PV[0]) % 4);
                SN = SN + "0" ;
                // The integer division happens before Math.round, so the quotient is already
                // truncated. It can be one or two digits, so the built code's length varies.
                SN = SN + String.format("%d",Math.round(Integer.valueOf(PV[1]) / 5));
                SN = SN + String.format("%d",Integer.valueOf(PV[2]) % 3);
                SN = SN + "9"; 
                SN = SN + String.format("%d",Integer.valueOf(PV[3]) % 6);
                SN = SN + String.format("%d",Math.round(Integer.valueOf(PV[4]) / 2));
                SN = SN + "0" ;
	    		
	    		// Check for a match.
                if (SN.equals(SNtext)) {
                    IsOkay = true;
                }
        		
        	}

		} catch (Exception e) {
		}
	
        return IsOkay;
	}

    
////////////////////////////////////////////////////////////////////////////////////

    // Listeners
    private AdapterView.OnItemSelectedListener onModelSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // id is the cursor row id. The model row and its drug name are loaded here for
            // CreateDataString.
            id_Model = id;
            final String id_string = String.valueOf(id);
        	thismodel = Pkmodel.getById(id_string,dbModel);
    		ModelName = thismodel.getDrug();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    private View.OnClickListener onClear = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Emptying the fields fires the watcher, which sets the label to "0". The units reset
			// to the defaults read in onResume, and the age unit goes back to years.
			txtAge.setText("");
			txtWeight.setText("");
			txtHeight.setText("");
			txtSrCr.setText("");
        	if (SrCrIU) {
        		radioCheckedMg.setChecked(false);
        		radioCheckedIU.setChecked(true);
        	}
        	else {
        		radioCheckedMg.setChecked(true);
        		radioCheckedIU.setChecked(false);
        	}
        	if (HtWtUS) {
        		radioCheckedCm.setChecked(false);
        		radioCheckedIn.setChecked(true);
        		radioCheckedKg.setChecked(false);
        		radioCheckedLb.setChecked(true);
        	}
        	else {
        		radioCheckedCm.setChecked(true);
        		radioCheckedIn.setChecked(false);
        		radioCheckedKg.setChecked(true);
        		radioCheckedLb.setChecked(false);
        	}
			cboAgeUnit.setSelection(0);
		}
	};

    private View.OnClickListener onCalc = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The summary appears only on success; on failure CalcPtData has already shown the
			// reason.
			boolean okay = CalcPtData(true); 
			if (okay) {
				getCustomToast(GetPatientParameters());
			}
		}
	};
	
    private View.OnClickListener onCrCl = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			boolean okay = CalcPtData(true);
			// For a pediatric patient nothing opens and no message is shown here.
			if (okay && (ptPediatric == 0)) {
				Intent i = new Intent(Main.this, Crcl.class);
				i.putExtra("Main.term", CreateDataString());
				startActivity(i);
			}
		}
	};
	
    private View.OnClickListener onView = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			boolean okay = CalcPtData(true);
			if (okay) {
				// ViewModel receives the same payload as Crcl.
				Intent i = new Intent(Main.this, ViewModel.class);
				i.putExtra("Main.term", CreateDataString());
				startActivity(i);
			}
    	}
	};
	
    private RadioGroup.OnCheckedChangeListener onCheckedHtUnitChange = new RadioGroup.OnCheckedChangeListener()
	{
 		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Each unit or sex change recomputes at once without alerts, because the same numbers
			// now mean different values.
			CalcPtData(false);
		}
	};
	
    private RadioGroup.OnCheckedChangeListener onCheckedWtUnitChange = new RadioGroup.OnCheckedChangeListener()
	{
 		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			CalcPtData(false);
		}
	};
	
    private RadioGroup.OnCheckedChangeListener onCheckedSrCrUnitChange = new RadioGroup.OnCheckedChangeListener()
	{
 		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			CalcPtData(false);
		}
	};
	
    private RadioGroup.OnCheckedChangeListener onCheckedSexChange = new RadioGroup.OnCheckedChangeListener()
	{
 		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			CalcPtData(false);
		}
	};
	
	private AdapterView.OnItemSelectedListener onAgeUnitSelect = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
        	// Changing the age unit changes ptAgeYears, so the result is recomputed without
        	// alerts.
        	CalcPtData(false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

}
