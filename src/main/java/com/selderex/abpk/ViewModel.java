/*
 * Shows the parameters of the model described by the JSON string received under "Main.term", lets
 * the user edit them, and passes the edited model on. PopulateScreen fills the fields and keeps
 * ptCrCl for later. The Pro and Retro buttons first run CheckModel, which leaves its verdict in
 * errMessage. They then call UpdateDataString, which uses ptCrCl, and send the result under
 * "ViewModel.term" to DoseSelect or Levels. DataPassed itself is never changed; each update parses
 * it afresh. The Prev button closes the screen with RESULT_OK.
 */
package com.selderex.abpk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import selderex.abpk.R;

public class ViewModel extends Activity {

    private static final String MODEL_DATA = "model.dat";

    private TextView lblTitle,lblKrenal,lblKnonrenal;
    private EditText txtVd,txtDw,txtKrenal,txtKnonrenal,txtTpeak,txtPeaktime,txtTtrough,txtInfusiontime;
    /**
     * Copied from the incoming "ptCrCl" by PopulateScreen and multiplied by the renal constant in
     * UpdateDataString; stays 0 if PopulateScreen stopped before reaching it.
     */
    private long ptCrCl=0;
    private String DataPassed;
    /**
     * Set by CheckModel to the message for the first field that failed, and shown in a toast by
     * the click handlers when CheckModel returns false.
     */
    private String errMessage="";
    private Button cmdPrev,cmdPro,cmdRetro;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewmodel);

        Bundle extras = getIntent().getExtras();
        DataPassed = extras.getString("Main.term");

        cmdPrev=(Button)findViewById(R.id.btnPrev);
        cmdPro=(Button)findViewById(R.id.btnPro);
        cmdRetro=(Button)findViewById(R.id.btnRetro);

        txtVd=(EditText)findViewById(R.id.vd);
        txtDw=(EditText)findViewById(R.id.dw);
        txtKrenal=(EditText)findViewById(R.id.krenal);
        txtKnonrenal=(EditText)findViewById(R.id.knonrenal);
        txtTpeak=(EditText)findViewById(R.id.tpeak);
        txtPeaktime=(EditText)findViewById(R.id.peaktime);
        txtTtrough=(EditText)findViewById(R.id.ttrough);
        txtInfusiontime=(EditText)findViewById(R.id.infusiontime);
        lblTitle=(TextView)findViewById(R.id.lblTitle);
        lblKrenal=(TextView)findViewById(R.id.lblKrenal);
        lblKnonrenal=(TextView)findViewById(R.id.lblKnonrenal);

        cmdPrev.setOnClickListener(onPrev);
        cmdPro.setOnClickListener(onPro);
        cmdRetro.setOnClickListener(onRetro);

        // Must run after the views are looked up, since it writes into them; its false return on
        // bad JSON is ignored, leaving any fields not yet reached unfilled.
        PopulateScreen();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private View.OnClickListener onPrev = new View.OnClickListener() {
        public void onClick(View v) {

            // Returns to the caller with RESULT_OK and no result data.
            setResult(RESULT_OK);
            finish();
        }
    };

    private View.OnClickListener onPro = new View.OnClickListener() {
        public void onClick(View v) {

            // Validation must come first: UpdateDataString parses each field with Float.valueOf
            // outside any try block, so unchecked text that fails to parse would throw there. This
            // path sends Prospective true to DoseSelect.
            if (CheckModel()) {
                String strDataPassed = UpdateDataString(true);
                // An empty string is how UpdateDataString reports that building the JSON failed.
                if (strDataPassed.length() > 0) {
                    Intent i = new Intent(ViewModel.this, DoseSelect.class);
                    i.putExtra("ViewModel.term", strDataPassed);
                    startActivity(i);
                } else {
                    getCustomToast("Unable to update model");
                }

            } else {
                getCustomToast(errMessage);
            }
        }
    };

    private View.OnClickListener onRetro = new View.OnClickListener() {
        public void onClick(View v) {

            if (CheckModel()) {
                // Same steps as onPro, but with Prospective false and Levels as the next screen.
                String strDataPassed = UpdateDataString(false);
                if (strDataPassed.length() > 0) {
                    Intent i = new Intent(ViewModel.this, Levels.class);
                    i.putExtra("ViewModel.term", strDataPassed);

                    startActivity(i);
                } else {
                    getCustomToast("Unable to update model");
                }
            } else {
                getCustomToast(errMessage);
            }
        }
    };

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

    /**
     * Fills the edit fields from the JSON in DataPassed and derives the dosing weight. Returns
     * false as soon as a key is missing, in which case the dosing weight is not shown and ptCrCl
     * may still be 0.
     */
    private boolean PopulateScreen() {

        double DW;

        try {
            JSONObject jo = new JSONObject(DataPassed);

            String strTemp = jo.getString("ModelName");
            strTemp+=" model parameters";
            lblTitle.setText(strTemp);

            // Values are shown with a decimal point in any locale, so UpdateDataString can parse
            // them back.
            double dblTemp=jo.getDouble("ModelVdPerKg");

            txtVd.setText(String.format(Locale.US, "%.2f",dblTemp));

            dblTemp=jo.getDouble("ModelRenal");
            txtKrenal.setText(String.format(Locale.US, "%.5f",dblTemp));

            dblTemp=jo.getDouble("ModelNonRenal");
            txtKnonrenal.setText(String.format(Locale.US, "%.4f",dblTemp));

            dblTemp=jo.getDouble("ModelTargetPeak");
            txtTpeak.setText(String.format(Locale.US, "%.1f",dblTemp));
            int intTemp=jo.getInt("ModelPeakPredict");

            txtPeaktime.setText(String.format("%d",intTemp));
            dblTemp=jo.getDouble("ModelTargetTr");
            txtTtrough.setText(String.format(Locale.US, "%.1f",dblTemp));

            intTemp=jo.getInt("ModelInfusion");
            txtInfusiontime.setText(String.format("%d",intTemp));

            // A value of 0 disables the Retro button, so the Levels screen cannot be reached for
            // this model.
            intTemp=jo.getInt("ModelAllowLevels");
            if (intTemp==0) {
                cmdRetro.setEnabled(false);
            } else {
                cmdRetro.setEnabled(true);
            }

            // ModelCalcKel changes only the wording of the two constant labels; the same fields
            // and values are used either way.
            intTemp=jo.getInt("ModelCalcKel");
            if (intTemp==0) {
                lblKrenal.setText("CL renal");
                lblKnonrenal.setText("CL nonrenal");
            } else {
                lblKrenal.setText("Kel renal");
                lblKnonrenal.setText("Kel nonrenal");
            }

            double ModelCF= jo.getDouble("ModelCF");
            double ptWtKg = jo.getDouble("ptWtKg");
            ptCrCl=jo.getLong("ptCrCl");

            double ptLBW = jo.getDouble("ptLBW");

            // dosing weight: lean body weight plus a fraction of the excess weight
            if (ptWtKg > ptLBW) {
                // For example, ptWtKg 100, ptLBW 60 and ModelCF 0.4 give 60 + 40 × 0.4 = 76.0; a
                // patient at or below lean body weight uses actual weight.
                DW=ptLBW + (ptWtKg - ptLBW) * ModelCF;
            } else {
                DW=ptWtKg;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        txtDw.setText(String.format(Locale.US, "%.1f",DW));

        return true;
    }

    /**
     * Rebuilds the incoming JSON with the edited values and with booValue stored as "Prospective".
     * Returns an empty string if the JSON fails. Field values pass through Float, so they carry
     * float precision; the infusion and peak predict times are rounded to whole minutes.
     */
    private String UpdateDataString(boolean booValue) {

        double DosingWt, Vd;
        // The per-kilogram Vd is scaled by the dosing weight, so 76.0 with 0.25 gives a model Vd
        // of 19.0.
        DosingWt=Float.valueOf(txtDw.getText().toString());
        double Vd_kg=Float.valueOf(txtVd.getText().toString());
        Vd = DosingWt * Vd_kg;
        double Krenal=Float.valueOf(txtKrenal.getText().toString());
        double Knonrenal=Float.valueOf(txtKnonrenal.getText().toString());

        // For example, Knonrenal 0.01, Krenal 0.002 and ptCrCl 50 give 0.01 + 50 × 0.002 = 0.11.
        double Kel = Knonrenal + ptCrCl * Krenal;

        String returnvalue;
        try {
            // Starts from the unchanged incoming JSON, so every click rebuilds from the same base,
            // and each put overwrites any key of the same name.
            JSONObject jo = new JSONObject(DataPassed);
            jo.put("DosingWt",DosingWt);
            jo.put("ModelVd", Vd);
            jo.put("ModelKel", Kel);
            jo.put("Prospective",booValue);
            jo.put("ModelInfusion",Math.round(Float.valueOf(txtInfusiontime.getText().toString())));
            jo.put("ModelTargetPeak",Float.valueOf(txtTpeak.getText().toString()));
            jo.put("ModelPeakPredict",Math.round(Float.valueOf(txtPeaktime.getText().toString())));
            jo.put("ModelTargetTr",Float.valueOf(txtTtrough.getText().toString()));
            // The Pt* keys are reset to zero or false on every update, so values of those keys in
            // the incoming JSON are not passed on.
            jo.put("PtModelVd",0.0);
            jo.put("PtModelKel",0.0);
            jo.put("PtCpmax",0.0);
            jo.put("PtCpmin",0.0);
            jo.put("PtEIdosing",false);
            jo.put("PtEIinterval",0);
            jo.put("PtEIdose",0);
            jo.put("PtEILevel",0);
            jo.put("PtEITime",0);

            returnvalue=jo.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            returnvalue="";
        }

        return returnvalue;
    }

    /**
     * Checks the fields in a fixed order: Vd, dosing weight, renal constant, target peak, target
     * trough, infusion time, nonrenal constant, then peak predict time. It stops at the first
     * problem. Each level sets errMessage before testing, so a failed parse or bad value reports
     * that field, and an empty field gets the blank message from its else branch. Returns true
     * only when every check passes and trough ≤ peak.
     */
    private boolean CheckModel() {
        boolean returnvalue=false;

        if (txtVd.getText().length()>0) {
            errMessage="Invalid Vd";
            try {
                float test=Float.valueOf(txtVd.getText().toString());
                // Zero and negative values are rejected, as is any text Float.valueOf cannot
                // parse.
                if (test<=0) {
                    return returnvalue;
                }
            } catch (Exception e) {
                return returnvalue;
            }

            if (txtDw.getText().length()>0) {
                errMessage="Invalid dosing weight";
                try {
                    float test=Float.valueOf(txtDw.getText().toString());
                    if (test<=0) {
                        return returnvalue;
                    }
                } catch (Exception e) {
                    return returnvalue;
                }

                if (txtKrenal.getText().length()>0) {
                    errMessage="Invalid Renal constant";
                    try {
                        float test=Float.valueOf(txtKrenal.getText().toString());
                        if (test<=0) {
                            return returnvalue;
                        }
                    } catch (Exception e) {
                        return returnvalue;
                    }

                    if (txtTpeak.getText().length()>0) {
                        errMessage="Invalid Target Peak";
                        try {
                            float test=Float.valueOf(txtTpeak.getText().toString());
                            if (test<=0) {
                                return returnvalue;
                            }
                        } catch (Exception e) {
                            return returnvalue;
                        }

                        if (txtTtrough.getText().length()>0) {
                            errMessage="Invalid Target Trough";
                            try {
                                float test=Float.valueOf(txtTtrough.getText().toString());
                                if (test<=0) {
                                    return returnvalue;
                                }
                            } catch (Exception e) {
                                return returnvalue;
                            }

                            if (txtInfusiontime.getText().length()>0) {
                                errMessage="Invalid infusion time";
                                try {
                                    float test=Float.valueOf(txtInfusiontime.getText().toString());
                                    if (test<=0) {
                                        return returnvalue;
                                    }
                                } catch (Exception e) {
                                    return returnvalue;
                                }

                                // Unlike the fields above, the nonrenal constant only has to
                                // parse, so zero or a negative value passes.
                                if (txtKnonrenal.getText().length()>0) {
                                    errMessage="Invalid Nonrenal constant";
                                    try {
                                        float test=Float.valueOf(txtKnonrenal.getText().toString());
                                    } catch (Exception e) {
                                        return returnvalue;
                                    }

                                    // Likewise, any parseable peak predict time passes, including
                                    // zero.
                                    if (txtPeaktime.getText().length()>0) {
                                        errMessage="Invalid Peak predict time";
                                        try {
                                            float test=Float.valueOf(txtPeaktime.getText().toString());
                                        } catch (Exception e) {
                                            return returnvalue;
                                        }

                                        double Peak=Float.valueOf(txtTpeak.getText().toString());
                                        double Trough=Float.valueOf(txtTtrough.getText().toString());

                                        // Equal targets pass: peak 30 with trough 30 is accepted,
                                        // while trough 30.5 is rejected.
                                        if (Trough>Peak) {
                                            errMessage="Target trough must be less than or equal to target peak";
                                            return returnvalue;
                                        }

                                        // errMessage still holds the peak predict time message
                                        // here, but the handlers show it only when the result is
                                        // false.
                                        returnvalue=true;

                                    } else {
                                        errMessage="Peak predict time cannot be left blank";
                                    }

                                } else {
                                    errMessage="Nonrenal constant cannot be left blank";
                                }
                            } else {
                                errMessage="Infusion time cannot be left blank";
                            }

                        } else {
                            errMessage="Target Trough cannot be left blank";
                        }
                    } else {
                        errMessage="Target Peak cannot be left blank";
                    }
                } else {
                    errMessage="Renal constant cannot be left blank";
                }
            } else {
                errMessage="Dosing weight cannot be left blank";
            }

        } else {
            errMessage="Vd cannot be left blank";
        }
        return returnvalue;
    }

}
