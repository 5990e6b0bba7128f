/*
 * Backs an Android screen where measured serum drug levels are entered and a patient's elimination
 * constant (Kel), volume of distribution (Vd) and peak/trough concentrations are derived, then
 * passed on to the dose selection screen. A JSON string arrives in the launching intent;
 * PopulateScreen reads the model values from it, and the spinner position picks which inputs
 * LevelsScreen shows. On Calculate, CheckLevels parses and validates the inputs into fields, and
 * only then does CalcPk turn those fields into results. CalcPk uses either closed-form equations,
 * a weighted least-squares Bayesian fit (Bayes with its helper routines) or an extended-interval
 * table. UpdateDataString adds the results to the original JSON for DoseSelect.
 */
package com.selderex.abpk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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

public class Levels extends Activity {
    private Spinner cboLevelsMethod;
    private CheckBox chkBayesian;
    private Button cmdReturn, cmdClear, cmdCalculate;
    private EditText txtDose, txtInterval, txtNbrDoses;
    private EditText txtTrough, txtTroughTime, txtPeak, txtPeakTime;
    private EditText txtThird, txtThirdTime;
    private TextView lblTitle, lblMg, lblInterval, lblNbrDoses;
    private TextView lblTr, lblTrMg, lblTrTime, lblTrAfter;
    private TextView lblPk, lblPkMg, lblPkTime, lblPkAfter;
    private TextView lbl3rd, lbl3rdMg, lbl3rdTime, lbl3rdAfter;

    /**
     * JSON text received under the "ViewModel.term" extra. It is parsed once in PopulateScreen and
     * parsed again in UpdateDataString, where it is the base for the outgoing data.
     */
    private String DataPassed;
	/**
	 * Read from the JSON; when false, CalcPk refuses every Bayesian branch with an error message.
	 */
	private boolean IsRegistered = false;
	/**
	 * Tinf is the infusion time in decimal hours, from PopulateScreen; it feeds every
	 * concentration equation and SerumConc.
	 */
	private double ptAgeYears = 0, Tinf = 0;
	/**
	 * Prior model values. ModelKel is converted to a rate constant in PopulateScreen when the
	 * model says Kel is not given directly.
	 */
	private double ModelKel = 0, ModelVd = 0, ptDosingWtKg = 0;
	private double ModelTargetTr = 0, ModelEIdose = 0;
	private long ptCrCl = 0;
	private String ModelName = "";

	/**
	 * Parsed inputs written by CheckLevels. The *Hours values are already in hours, even where the
	 * user typed minutes.
	 */
	private double Dose = 0, Trough = 0, TroughHours = 0;
	private double Peak = 0, PeakHours = 0, Third = 0, ThirdHours = 0;
	/**
	 * Results that CalcPk and Bayes produce and UpdateDataString sends on; CalcPk zeroes them at
	 * the start of each run.
	 */
	private double PtKel = 0, PtVd = 0, PtCpmax = 0, PtCpmin = 0;
	/**
	 * Interval and NbrDoses are whole numbers because CheckLevels parses them with
	 * Integer.valueOf. PtEIinterval is set only by the extended interval method.
	 */
	private int Interval = 0, NbrDoses = 0, PtEIinterval = 0;
	private boolean PtEIdosing = false;
	/**
	 * Holds the text of the last validation or calculation failure, which onCalculate shows when
	 * CheckLevels or CalcPk returns false.
	 */
	private String errMessage = "";
	/**
	 * strBayesMessage holds why Bayes failed; strStatus holds the fit report that is shown after a
	 * successful fit.
	 */
	private String strBayesMessage = "";
    private String strStatus = "";


    /**
     * Inflates the layout, binds the views and listeners, and loads the model data before it
     * builds the method list, because the list depends on values from that data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.serum_levels);

        // Passed data is in JSON format
        DataPassed = getIntent().getExtras().getString("ViewModel.term");

        cboLevelsMethod = (Spinner) findViewById(R.id.levelsmethod);
        chkBayesian = (CheckBox) findViewById(R.id.chkBayesian);
        cmdReturn = (Button) findViewById(R.id.btnPrev);
        cmdClear = (Button) findViewById(R.id.btnClearAll);
        cmdCalculate = (Button) findViewById(R.id.btnCalcLevels);
        txtDose = (EditText) findViewById(R.id.currdose);
        txtInterval = (EditText) findViewById(R.id.currinterval);
        txtNbrDoses = (EditText) findViewById(R.id.nbrdoses);
        txtTrough = (EditText) findViewById(R.id.currTrough);
        txtTroughTime = (EditText) findViewById(R.id.currTroughTime);
        txtPeak = (EditText) findViewById(R.id.currPeak);
        txtPeakTime = (EditText) findViewById(R.id.currPeakTime);
        txtThird = (EditText) findViewById(R.id.curr3rd);
        txtThirdTime = (EditText) findViewById(R.id.curr3rdTime);
        lblTitle = (TextView) findViewById(R.id.lblLevelsTitle);
        lblMg = (TextView) findViewById(R.id.lblmg);
        lblInterval = (TextView) findViewById(R.id.lblinterval);
        lblNbrDoses = (TextView) findViewById(R.id.lblnbrdoses);
        lblTr= (TextView) findViewById(R.id.lblTR);
        lblTrMg = (TextView) findViewById(R.id.lblTrMg);
        lblTrTime = (TextView) findViewById(R.id.lblTrTime);
        lblTrAfter = (TextView) findViewById(R.id.lblTrAfter);
        lblPk = (TextView) findViewById(R.id.lblPk);
        lblPkMg = (TextView) findViewById(R.id.lblPkMg);
        lblPkTime = (TextView) findViewById(R.id.lblPkTime);
        lblPkAfter = (TextView) findViewById(R.id.lblPkAfter);
        lbl3rd = (TextView) findViewById(R.id.lbl3rd);
        lbl3rdMg = (TextView) findViewById(R.id.lbl3rdMg);
        lbl3rdTime = (TextView) findViewById(R.id.lbl3rdTime);
        lbl3rdAfter = (TextView) findViewById(R.id.lbl3rdAfter);


        cmdReturn.setOnClickListener(onReturn);
        cmdClear.setOnClickListener(onClear);
        cmdCalculate.setOnClickListener(onCalculate);

        // Must run before the list is built: ptAgeYears, ModelEIdose and ptCrCl are still zero
        // until it reads them.
        PopulateScreen();

        String[] items;

        // The "Extended interval" option is appended last, so it is position 5 only when age is
        // over 11, an extended interval dose exists and CrCl is over 30. The positions 0 to 5 of
        // these labels are the method numbers that CalcPk, CheckLevels, SteadyState and
        // LevelsScreen switch on, so the order must not change.
        if (ptAgeYears > 11 && ModelEIdose > 0 && ptCrCl > 30) {
            String[] itemsWithEI =
                {   "Steady-state peak/trough",
                    "Steady-state single point",
                    "Steady-state 2- or 3-point",
                    "First dose 2- or 3-point",
                    "Non-steady-state 3-point",
                    "Extended interval" };
            items = itemsWithEI;
        } else {
            String[] itemsWithOutEI =
                {   "Steady-state peak/trough",
                    "Steady-state single point",
                    "Steady-state 2- or 3-point",
                    "First dose 2- or 3-point",
                    "Non-steady-state 3-point"};
             items = itemsWithOutEI;
        }

        // Looks up the same view as cboLevelsMethod, so the adapter set here feeds the spinner
        // that the rest of the class reads.
        Spinner LevelsMethodSpinner = (Spinner) findViewById(R.id.levelsmethod);

        ArrayAdapter<String> LevelsMethodAdapter = new ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item, items);

        LevelsMethodAdapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item);

            LevelsMethodSpinner.setAdapter(LevelsMethodAdapter);

		// Setting the adapter leads to an initial selection, which through this listener runs
		// LevelsScreen and arranges the fields for position 0.
		cboLevelsMethod.setOnItemSelectedListener(onLevelsMethodSelect);

    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Shows a long toast that uses the custom_toast layout, with the message placed in its
	 * toastText view; every error and status report in the class is shown this way.
	 */
	protected void getCustomToast(String message) {
    	LayoutInflater li = getLayoutInflater();
       	View toastlayout = li.inflate(R.layout.custom_toast,
       	                     (ViewGroup)findViewById(R.id.toast_layout_root));

       	TextView text = (TextView) toastlayout.findViewById(R.id.toastText);
       	text.setText(message);
       	Toast toast = new Toast(this);
       	toast.setDuration(Toast.LENGTH_LONG);
       	toast.setView(toastlayout);
       	toast.show();
    }


	// ************************* Calculate serum level(s)
	private boolean CalcPk() {

		double SumX, SumLnY, SumX2, SumXLnY;

		// Results are cleared first so that a case which returns early or sets only some values
		// leaves zeros, not figures from an earlier run.
		PtKel = 0;
		PtVd = 0;
		PtCpmax = 0;
		PtCpmin = 0;
		PtEIdosing = false;

		int LevelsMethod = cboLevelsMethod.getSelectedItemPosition();

		// Check for possible non-steady state
		if (LevelsMethod < 3) {
			// Methods 0 to 2 assume steady state. SteadyState returns a time to steady state when
			// too little dosing time has passed, and zero otherwise. The toast is only a warning,
			// and the calculation goes on.
			if (SteadyState() > 0) {
				getCustomToast("Regimen may not be at steady-state.\n" +
									"Time to SS= " +
									String.format("%.1f", SteadyState()) + " hrs");
				}
			}
		switch (LevelsMethod) {
			case 0:				// Steady state peak/trough
				// Method 0 fits by Bayes only when the box is ticked and the app is registered.
				// Otherwise it uses the two-level closed form below.
				if (chkBayesian.isChecked() == true) {
					if (IsRegistered == true) {
						// Pass patient's peak/trough levels to Bayesian sub
						if (Bayes(2) == true) {
							getCustomToast(strStatus);
							// Bayes has already set PtKel and PtVd. The measured levels are
							// projected back to the end of infusion (peak) and forward to the
							// start of the next infusion (trough).
							PtCpmax = (Peak / Math.exp(-PtKel * PeakHours));
							PtCpmin = (Trough * Math.exp(-PtKel * TroughHours));
							break;
						} else {
							getCustomToast(strBayesMessage);
							return false;
						}
					} else {
						errMessage = "Bayesian is not available in unregistered mode.";
						return false;
					}
				} else {
					// Kel is the log ratio of the levels over the time between them, which is the
					// interval less the infusion and both sampling offsets. Example: peak 8,
					// trough 1, Interval 8, Tinf 0.5, offsets 0.5 each give ln 8 / 6.5 ≈ 0.32 per
					// hour.
					PtKel = Math.log(Peak / Trough) /
							((Interval -
								(Tinf + TroughHours + PeakHours)));
					// Continuing the example: Cpmax = 8 / e^(-0.32×0.5) ≈ 9.39 and Cpmin = 1 ×
					// e^(-0.16) ≈ 0.85.
					PtCpmax = (Peak / Math.exp(-PtKel * PeakHours));
					PtCpmin = (Trough * Math.exp(-PtKel * TroughHours));
					// Steady-state infusion volume: Dose/(Kel×Tinf) × (1 − e^(-Kel×Tinf)) / (Cpmax
					// − Cpmin×e^(-Kel×Tinf)). It divides by Kel, so a Kel of zero (equal levels)
					// gives an infinite or undefined Vd.
					PtVd = (Dose / (PtKel * Tinf)) *
							((1 - Math.exp(-PtKel * Tinf)) /
							(PtCpmax - (PtCpmin * Math.exp(-PtKel * Tinf))));
				}
				break;

			case 1:				// Single peak
				// A single level can only be fitted by Bayes, so only registration is tested here;
				// LevelsScreen keeps the box ticked and locked for this method.
				if (IsRegistered == true) {
					// Pass patient's peak to Bayesian sub
					if (Bayes(1) == true) {
						getCustomToast(strStatus);
						PtCpmax = (Peak / Math.exp(-PtKel * PeakHours));
						// With one sample, the trough is projected from Cpmax over the rest of the
						// interval after the infusion.
						PtCpmin = (PtCpmax * Math.exp(-PtKel * (Interval - Tinf)));
						break;
					} else {
						getCustomToast(strBayesMessage);
						return false;
					}
				} else {
					errMessage = "Bayesian is not available in unregistered mode.";
					return false;
				}

			case 2:				// SS 2-point or 3-point
				if (chkBayesian.isChecked() == true) {
					if (IsRegistered == true) {
						errMessage = "Bayesian selected.";
						// Pass data to Bayesian sub
						if (ThirdHours > 0) {
							if (Bayes(3) == true) {
								getCustomToast(strStatus);
								// In this method "Trough" is the first and highest level, taken
								// soonest after infusion, so Cpmax is projected back from it.
								PtCpmax = (Trough / Math.exp(-PtKel * TroughHours));
								PtCpmin = (Third * Math.exp(-PtKel *
									(Interval -
											(Tinf + ThirdHours))));
								break;
							} else {
								// Display message returned by bayes sub
								getCustomToast(strBayesMessage);
								return false;
							}
						} else {
							// Logic for 2 points
							if (Bayes(2) == true) {
								getCustomToast(strStatus);
								PtCpmax = (Trough / Math.exp(-PtKel * TroughHours));
								PtCpmin = (Peak * Math.exp(-PtKel *
											(Interval -
											(Tinf + PeakHours))));
								break;
							} else {
								// Display message returned by bayes sub
								getCustomToast(strBayesMessage);
								return false;
							}
						}
					} else {
						errMessage = "Bayesian is not available in unregistered mode.";
						return false;
					}
				}
				// If we get here, not Bayesian
				// Logic for 3 points
				if (ThirdHours > 0) {
					// With a third level, Kel is minus the least-squares slope of ln(level)
					// against time over the three points. The denominator 3ΣX² − (ΣX)² is zero
					// when all three times are equal.
					SumX = TroughHours + PeakHours + ThirdHours;	//Sum x
					SumLnY = Math.log(Trough) +                      //Sum ln y
							Math.log(Peak) +
							Math.log(Third);
					SumX2 = Math.pow(TroughHours, 2) +              //Sum x2
							Math.pow(PeakHours, 2) +
							Math.pow(ThirdHours, 2);
					SumXLnY = Math.log(Trough) * TroughHours +       //Sum xy
							Math.log(Peak) * PeakHours +
							Math.log(Third) * ThirdHours;
					PtKel = -((3 * SumXLnY) - (SumLnY * SumX)) /   	    //Linear regression formula
							((3 * SumX2) - (Math.pow((SumX), 2)));
				} else {
					// Two-point form, with the first level as the higher one. Example: 10 at 0.5 h
					// and 5 at 2.5 h give ln 2 / 2 ≈ 0.347 per hour.
					PtKel = Math.log(Trough / Peak) /
							(PeakHours - TroughHours);
				}
				// Continuing: Cpmax = 10 / e^(-0.347×0.5) ≈ 11.9.
				PtCpmax = (Trough / Math.exp(-PtKel * TroughHours));
				// The trough is taken at the end of the interval, Interval − Tinf hours after the
				// peak.
				PtCpmin = (PtCpmax * Math.exp(-PtKel * (Interval - Tinf)));
				PtVd = (Dose / (PtKel * Tinf)) *
						((1 - Math.exp(-PtKel * Tinf)) /
							(PtCpmax - (PtCpmin * Math.exp(-PtKel * Tinf))));
				break;

			// Same Kel fit as method 2, but for a first dose: there is no accumulation, so Cpmin
			// is zero and the Vd formula keeps only Cpmax in its denominator.
			case 3:         	// First dose 2- or 3-point
				// Bayes cannot be used

				// If we get here, use 3 point equations
				if (ThirdHours > 0) {
					SumX = TroughHours + PeakHours + ThirdHours;	//Sum x
					SumLnY = Math.log(Trough) +                      //Sum ln y
							Math.log(Peak) +
							Math.log(Third);
					SumX2 = Math.pow(TroughHours, 2) +              //Sum x2
							Math.pow(PeakHours, 2) +
							Math.pow(ThirdHours, 2);
					SumXLnY = Math.log(Trough) * TroughHours +       //Sum xy
							Math.log(Peak) * PeakHours +
							Math.log(Third) * ThirdHours;
					PtKel = -((3 * SumXLnY) - (SumLnY * SumX)) /           //Linear regression formula
							((3 * SumX2) - (Math.pow((SumX), 2)));
				} else {
					PtKel = Math.log(Trough / Peak) /
							(PeakHours - TroughHours);
				}
				PtCpmax = (Trough / Math.exp(-PtKel * TroughHours));
				PtCpmin = 0;
				PtVd = (Dose / (PtKel * Tinf)) *
							((1 - Math.exp(-PtKel * Tinf)) / PtCpmax);
				break;

			// Kel comes from the peak and the level labelled "2nd level" on screen (Third), while
			// the trough before the dose serves only as the predose concentration in the Vd
			// equation.
			case 4:				// Non-ss 3-point
				// Use 2 point equations
				PtKel = Math.log(Peak / Third) / (ThirdHours - PeakHours);
				PtCpmax = (Peak / Math.exp(-PtKel * PeakHours));
				PtCpmin = (Trough * Math.exp(-PtKel * TroughHours));
				PtVd = (Dose / (PtKel * Tinf)) *
						((1 - Math.exp(-PtKel * Tinf)) /
							(PtCpmax - (PtCpmin * Math.exp(-PtKel * Tinf))));
				break;

			case 5:				// Extended interval dosing levels
				// No Kel or Vd is derived here: the peak level and its time since infusion start
				// map to an interval through CalcEIinterval.
				PtEIdosing = true;
				PtEIinterval = CalcEIinterval(ModelEIdose, PeakHours, Peak);
				// CalcEIinterval returns only 24, 36, 48 or 72, so this rejects only the 72-hour
				// case.
				if (PtEIinterval > 48) {
					errMessage = "EI Dosing Invalid\n" +
						"Interval exceeds 48 hours. Hold next dose until trough falls below " +
						String.format("%.1f", ModelTargetTr) +
						"mcg/ml. Then convert to traditional dosing.";
					return false;
				}
				break;

		}
		return true;
	}

	/**
	 * Compares the level with up to three falling reference lines of the form StartingPoint −
	 * 2×Decay×(LevelTime − 6), testing the highest line first. The first line the level exceeds
	 * sets the interval: 72, then 48, then 36, with 24 when it exceeds none. The dose tier (over
	 * 14, over 6, or otherwise) picks each line's constants.
	 */
	private int CalcEIinterval(double EIdosePerKg, double LevelTime, double Level) {
		// Determine dosing interval based on serum level and time

		double Decay, StartingPoint;
		int EIinterval;
		double IdealLevel;
		double EItime;

		// LevelTime comes from CheckLevels and already counts from the start of infusion, so hour
		// 6 is where each line sits at its StartingPoint.
		EItime = LevelTime - 6;

        if (EIdosePerKg > 14) {
            // EIdose = 15 mg/kg
            Decay = 0.906;
            StartingPoint = 27;
        } else if (EIdosePerKg > 6) {
            // EIdose = 10 mg/kg
            Decay = 0.5;
            StartingPoint = 13;
        } else {
            // EIdose = 5 mg/kg
            Decay = 0.3019;
            StartingPoint = 9.25;
        }

		// Example for the middle tier with a level at 10 h: EItime 4, so the first line is 13 − 4
		// = 9. A level of 10 gives 72; otherwise the second line is 11 − 4 = 7 and a level of 8
		// gives 48.
		IdealLevel = StartingPoint - (EItime * Decay * 2);

		if (Level > IdealLevel) {
			EIinterval = 72;
		} else {
			if (EIdosePerKg > 14) {
				// EIdose = 15 mg/kg
				Decay = 0.906;
				StartingPoint = 22.5;
			} else if (EIdosePerKg > 6) {
				// EIdose = 10 mg/kg
				Decay = 0.5;
				StartingPoint = 11;
			} else {
				// EIdose = 5 mg/kg
				Decay = 0.3019;
				StartingPoint = 7.5;
			}

			IdealLevel = StartingPoint - (EItime * Decay * 2);

			if (Level > IdealLevel) {
				EIinterval = 48;
			} else {
				if (EIdosePerKg > 14) {
					// EIdose = 15 mg/kg
					Decay = 0.703;
					StartingPoint = 14.25;
				} else if (EIdosePerKg > 6) {
					// EIdose = 10 mg/kg
					Decay = 0.35;
					StartingPoint = 7.6;
				} else {
					// EIdose = 5 mg/kg
					Decay = 0.2344;
					StartingPoint = 4.75;
				}

				// Third line for the same example: 7.6 − 4×0.35×2 = 4.8, so a level of 5 gives 36
				// and a lower one 24.
				IdealLevel = StartingPoint - (EItime * Decay * 2);

				if (Level > IdealLevel) {
					EIinterval = 36;
				} else {
					EIinterval = 24;
				}
			}
		}
		return EIinterval;
	}


	/**
	 * Returns the estimated hours to steady state when the dosing time so far is shorter than
	 * that, and 0 when steady state is assumed or no dose count was entered.
	 */
	private double SteadyState() {
		double AtSS = 0, DoseTime, TimeToSS;

		if (NbrDoses > 0) {
			final int LevelsMethod = cboLevelsMethod.getSelectedItemPosition();
			// The time from the first dose to the last one. For methods whose level is in hours
			// after the infusion, the level time is added. Example: 2 doses every 8 h give 8 h;
			// with ModelKel 0.277 the time to steady state is 10 h, so 10 is returned.
			DoseTime = ((NbrDoses - 1)	* Interval);
			if (LevelsMethod == 1 || LevelsMethod == 2 || LevelsMethod == 5) {
				DoseTime = DoseTime + PeakHours;
				}
			TimeToSS = (2.77 / ModelKel);           // (2.77 = 4 half-lifes)
			if (DoseTime < TimeToSS) {
				AtSS = TimeToSS;
				}
			else {
				AtSS = 0;
				}
			}
		return AtSS;
	}


	/**
	 * Parses each on-screen field that the selected method needs into the shared fields,
	 * converting minutes to hours where the labels say minutes. It returns false at the first
	 * problem and leaves the reason in errMessage.
	 */
	private boolean CheckLevels() {
		// Zeroed first so that inputs not used by the current method, or kept from an earlier run,
		// cannot reach CalcPk.
		Dose = 0;
		Interval = 0;
		NbrDoses = 0;
		Trough = 0;
		TroughHours = 0;
		Peak = 0;
		PeakHours = 0;
		Third = 0;
		ThirdHours = 0;

		double PeakTime, TroughTime;


		if (txtDose.getText().length() > 0) {
			try {
				// A parse failure or a dose under 1 fails as an invalid dose. An empty field fails
				// with its own message.
				Dose = Float.valueOf(txtDose.getText().toString());
			}
			catch (Exception e) {
				errMessage = "Invalid dose";
				return false;
			}
			if (Dose < 1) {
				errMessage = "Invalid dose";
				return false;
			}
		} else {
			errMessage = "Dose is missing";
			return false;
		}

		if (txtPeak.getText().length() > 0) {
			try {
				Peak = Float.valueOf(txtPeak.getText().toString());
			}
			catch (Exception ex) {
				errMessage = "Invalid level";
				return false;
			}
			if (Peak < 0.1) {
				errMessage = "Invalid level";
				return false;
			}
		} else {
			errMessage = "Level is missing";
			return false;
		}

		if (txtPeakTime.getText().length() > 0) {
			try {
				PeakTime = Float.valueOf(txtPeakTime.getText().toString());
			}
			catch (Exception ex) {
				errMessage = "Invalid time";
				return false;
			}
			if (PeakTime < 1) {
				errMessage = "Invalid time";
				return false;
			}
		} else {
			errMessage = "Time is missing";
			return false;
		}

		// All methods must have a peak level
		int LevelsMethod = cboLevelsMethod.getSelectedItemPosition();
		// Methods 0 and 4 label the peak time in minutes, so for example 30 becomes 0.5 h. The
		// others take hours as typed.
		if (LevelsMethod == 0 || LevelsMethod == 4) {
			PeakHours = PeakTime / 60.0;		// Convert input minutes
		} else {
			PeakHours = PeakTime;
		}
		// A peak time that passed the minimum of 1 can still fail here: 10 minutes is 0.17 h.
		if (PeakHours < 0.25) {
			errMessage = "Peak must be drawn at least 15 min after infusion";
			return false;
		}

		// An interval is needed by every method that uses one; methods 3 and 4 leave it at zero.
		if (LevelsMethod == 0 || LevelsMethod == 1 || LevelsMethod == 2 || LevelsMethod == 5) {
			if (txtInterval.getText().length() > 0) {
				Interval = Integer.valueOf(txtInterval.getText().toString());
				if (Interval < 1) {
					errMessage = "Invalid interval";
					return false;
				}
			} else {
				errMessage = "Interval is missing";
				return false;
			}
		}

		// A dose count is needed only by the steady-state methods, where SteadyState uses it.
		if (LevelsMethod == 0 || LevelsMethod == 1 || LevelsMethod == 2) {
			if (txtNbrDoses.getText().length() > 0) {
				NbrDoses = Integer.valueOf(txtNbrDoses.getText().toString());
				if (NbrDoses < 1) {
					errMessage = "Invalid number of doses";
					return false;
				}
			} else {
				errMessage = "Number of doses is missing";
				return false;
			}
		}

		// The first set (trough or 1st level) is always typed in minutes; the minimum of 1 applies
		// before the conversion to hours.
		if (LevelsMethod == 0 || LevelsMethod == 2 || LevelsMethod == 3 || LevelsMethod == 4) {
			if (txtTrough.getText().length() > 0) {
				try {
					Trough = Float.valueOf(txtTrough.getText().toString());
				}
				catch (Exception ex) {
					errMessage = "Invalid level";
					return false;
				}
				if (Trough < 0.1) {
					errMessage = "Invalid level";
					return false;
				}
			} else {
				errMessage = "Level is missing";
				return false;
			}


			if (txtTroughTime.getText().length() > 0) {
				try {
					TroughTime = Float.valueOf(txtTroughTime.getText().toString());
				}
				catch (Exception ex) {
					errMessage = "Invalid time";
					return false;
				}
				if (TroughTime < 1) {
					errMessage = "Invalid time";
					return false;
				}
			} else {
				errMessage = "Time is missing";
				return false;
			}
			// 1st point is in minutes, not hours
			TroughHours = TroughTime/60.0;
		}

		// The third level is required only for method 4. For methods 2 and 3 it can be left out,
		// which leaves Third at zero, so CalcPk uses the two-point equations.
		if (LevelsMethod == 2 || LevelsMethod == 3 || LevelsMethod == 4) {
			if (txtThird.getText().length() > 0) {
				try {
					Third = Float.valueOf(txtThird.getText().toString());
				}
				catch (Exception ex) {
					errMessage = "Invalid level";
					return false;
				}

				// Low or empty values here are rejected only for method 4, so for methods 2 and 3
				// a small third level passes through.
				if (Third < 0.1) {
					if (LevelsMethod == 4) {
						errMessage = "Invalid level";
						return false;
					}
				}
			} else {
				if (LevelsMethod == 4) {
					errMessage = "Level is missing";
					return false;
				}
			}

			if (txtThirdTime.getText().length() > 0) {
				try {
					ThirdHours = Float.valueOf(txtThirdTime.getText().toString());
				}
				catch (Exception ex) {
					errMessage = "Invalid time";
					return false;
				}

				if (ThirdHours < 1) {
					if (LevelsMethod == 4) {
						errMessage = "Invalid time";
						return false;
					}
				}
			} else {
				if (LevelsMethod == 4) {
					errMessage = "Time is missing";
					return false;
				}
			}

			// When a third level is present it must fall below the peak field and be drawn later,
			// so that the levels decline over time.
			if (Third > 0) {
				if (Third >= Peak) {
					if (LevelsMethod == 4)
						errMessage = "2nd level must be less than peak";
					else
						errMessage = "3rd level must be less than 2nd level";
					return false;
				}
				if (PeakHours >= ThirdHours) {
					if (LevelsMethod == 4)
						errMessage = "2nd level time must be greater than peak time";
					else
						errMessage = "3rd level time must be greater than 2nd level time";
					return false;
				}
			}
		}

		// For the peak/trough methods the peak must exceed the trough, so the log ratio in CalcPk
		// is positive.
		if (LevelsMethod == 0 || LevelsMethod == 4) {
			if (Trough >= Peak) {
					errMessage = "Peak must be greater than trough";
					return false;
			}
		}

		// In methods 2 and 3 the first level is the higher, earlier one, and it must be at least
		// 15 minutes after the infusion.
		if (LevelsMethod == 2 || LevelsMethod == 3) {
			if (Peak >= Trough) {
				errMessage = "2nd level must be greater than 1st level";
				return false;
			}
			if (TroughHours >= PeakHours) {
				errMessage = "2nd level time must be greater than 1st level time";
				return false;
			}
			if (TroughHours < 0.25) {
				errMessage = "1st level must be drawn at least 15 min after infusion";
				return false;
			}
		}

		// Level times are measured within one dosing interval, so any time beyond Interval is
		// rejected for the methods that have one.
		if (LevelsMethod == 0 || LevelsMethod == 2 || LevelsMethod == 5) {
			if (PeakHours > Interval) {
				switch (LevelsMethod) {
					case 0:
						errMessage = "Peak time exceeds dosing interval";
						break;
					case 2:
						errMessage = "2nd level time exceeds dosing interval";
						break;
					default:
						errMessage = "Level time exceeds dosing interval";
				}
				return false;
			}
		}

		if (LevelsMethod == 2) {
			if (TroughHours > Interval) {
				errMessage = "1st level time exceeds dosing interval";
				return false;
			}
			if (ThirdHours > Interval) {
				errMessage = "3rd level time exceeds dosing interval";
				return false;
			}
		}

		// The hour bounds, the 24 to 48 hour interval and the dose window apply only to extended
		// interval dosing. PeakHours is moved to count from the start of infusion, which is what
		// CalcEIinterval expects.
		if (LevelsMethod == 5) {
			// Convert extended interval levels to hours after start of infusion
			PeakHours = PeakHours + Tinf;
			// Peak must be 6-16 hrs after start of infusion
			if (PeakHours < 6 || PeakHours > 16) {
				errMessage = "Level must be drawn 6 to 16 hours after infusion START";
				return false;
			}
			if (Interval < 24 || Interval > 48) {
				errMessage = "Interval must be 24 to 48 hours";
				return false;
			}
			// ModelEIdose is per kg. Example: 7 mg/kg × 70 kg = 490 mg, so doses from 367.5 to
			// 612.5 mg pass.
			double ptModelEIdose = ModelEIdose * ptDosingWtKg;
			if (Dose < (ptModelEIdose * 0.75) || Dose > (ptModelEIdose * 1.25)) {
				errMessage = "Dose must be +/- 25% of " +
						String.format("%.0f", ptModelEIdose) + "mg";
				return false;
			}
		}

		return true;
	}


	/**
	 * Ends this screen and reports RESULT_OK to the caller; no results are sent back this way.
	 */
	private View.OnClickListener onReturn = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	};


	/**
	 * Empties the input fields and their parsed values; the selected method and the earlier Pt*
	 * results stay as they were.
	 */
	private View.OnClickListener onClear = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			txtDose.setText("");
			txtInterval.setText("");
			txtNbrDoses.setText("");
			txtTrough.setText("");
			txtTroughTime.setText("");
			txtPeak.setText("");
			txtPeakTime.setText("");
			txtThird.setText("");
			txtThirdTime.setText("");

			Dose = 0;
			Interval = 0;
			NbrDoses = 0;
			Trough = 0;
			TroughHours = 0;
			Peak = 0;
			PeakHours = 0;
			Third = 0;
			ThirdHours = 0;
		}
	};


	/**
	 * Runs validation and calculation in order and opens DoseSelect with the updated JSON only
	 * when both succeed; otherwise it shows whichever errMessage was set.
	 */
	private View.OnClickListener onCalculate = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String strDataPassed;
			//*** Check entries ***
			// CheckLevels must run first, because it fills the parsed fields and hour values that
			// CalcPk reads.
			if (CheckLevels() == true) {
				if (CalcPk() == true) {
					// Update ViewModel and activity
					// packaged as JSON.
					strDataPassed = UpdateDataString();
					// UpdateDataString returns an empty string when building the JSON fails, so
					// this length test is the failure signal.
					if (strDataPassed.length() > 0) {
						// The results travel under the same extra key this screen read, so
						// DoseSelect receives the original data plus the Pt* keys.
						Intent i = new Intent(Levels.this, DoseSelect.class);
						i.putExtra("ViewModel.term", strDataPassed);
						startActivity(i);
					} else {
						getCustomToast("Unable to update model data.");
					}
				} else {
					// Display errMessage returned by CalcPk()
					getCustomToast(errMessage);
				}
			} else {
				// Display errMessage returned by CheckLevels()
				getCustomToast(errMessage);
			}
		}
	};

	/**
	 * Every change of method rebuilds the visible fields and labels through LevelsScreen.
	 */
	private AdapterView.OnItemSelectedListener onLevelsMethodSelect =
		new AdapterView.OnItemSelectedListener() {

			@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
			LevelsScreen();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};


	/**
	 * Shows, hides and relabels the input rows for the selected method so that the units on screen
	 * match the minute/hour conversions in CheckLevels. Hidden views are INVISIBLE, so they keep
	 * their place in the layout.
	 */
	private void LevelsScreen() {
		int LevelsMethod;

		// The Bayesian box starts unticked and hidden on each change, so a tick from another
		// method cannot carry over.
		chkBayesian.setChecked(false);
		chkBayesian.setVisibility(View.INVISIBLE);

		LevelsMethod = cboLevelsMethod.getSelectedItemPosition();
		// Reset here because the extended interval case replaces this label with "hours".
		lblInterval.setText("hrs x ");

		switch (LevelsMethod) {
			case 0:				// Steady state peak/trough
				// Peak/trough possible Bayesian
				chkBayesian.setVisibility(View.VISIBLE);
				chkBayesian.setClickable(true);
				ShowNbrDoses(true);
				ShowInterval(true);
				ShowFirstLevelsSet(true);
				ShowThirdLevelsSet(false);
				lblTr.setText("Trough ");
				lblTrAfter.setText("minutes BEFORE infusion begins");
				lblPk.setText("Peak ");
				lblPkAfter.setText("minutes AFTER infusion ends");
				break;
			case 1:				// Single peak
				// Bayesian ONLY
				chkBayesian.setVisibility(View.VISIBLE);
				// Ticked and locked because CalcPk runs Bayes for this method whatever the box
				// says.
				chkBayesian.setChecked(true);
				chkBayesian.setClickable(false);
				ShowNbrDoses(true);
				ShowInterval(true);
				ShowFirstLevelsSet(false);
				ShowThirdLevelsSet(false);
				lblPk.setText("Level ");
				lblPkAfter.setText("HOURS AFTER infusion ends");
				break;
			case 2:				// SS 2-point or 3-point
				// Possible Bayesian
				chkBayesian.setVisibility(View.VISIBLE);
				chkBayesian.setClickable(true);
				ShowNbrDoses(true);
				ShowInterval(true);
				ShowFirstLevelsSet(true);
				ShowThirdLevelsSet(true);
				lblTr.setText("1st level ");
				lblTrAfter.setText("minutes AFTER infusion ends");
				lblPk.setText("2nd level ");
				lblPkAfter.setText("HOURS AFTER infusion ends");
				lbl3rd.setText("3rd level ");
				lbl3rdAfter.setText("HOURS AFTER infusion ends");
				break;
			case 3:				// First dose 2- or 3-point
				// No Bayesian option
				ShowNbrDoses(false);
				ShowInterval(false);
				ShowFirstLevelsSet(true);
				ShowThirdLevelsSet(true);
				lblTr.setText("1st level ");
				lblTrAfter.setText("minutes AFTER infusion ends");
				lblPk.setText("2nd level ");
				lblPkAfter.setText("HOURS AFTER infusion ends");
				lbl3rd.setText("3rd level ");
				lbl3rdAfter.setText("HOURS AFTER infusion ends");
				break;
			case 4:				// Non-ss 3-point
				// No Bayesian option
				ShowNbrDoses(false);
				ShowInterval(false);
				ShowFirstLevelsSet(true);
				ShowThirdLevelsSet(true);
				lblTr.setText("Trough ");
				lblTrAfter.setText("minutes BEFORE infusion begins");
				lblPk.setText("Peak ");
				lblPkAfter.setText("minutes AFTER infusion ends");
				lbl3rd.setText("2nd level");
				lbl3rdAfter.setText("HOURS AFTER infusion ends");
				break;
			case 5:				// Extended interval dosing levels
				// No Bayesian option
				lblInterval.setText("hours");
				// ShowInterval(true) also sets the dose label to " mg Q ", while the interval
				// label keeps the "hours" text set just above.
				ShowInterval(true);
				ShowNbrDoses(false);
				ShowFirstLevelsSet(false);
				ShowThirdLevelsSet(false);
				lblPk.setText("Level ");
				lblPkAfter.setText("HOURS AFTER infusion ends");
				break;

		}
	}


	/**
	 * Shows or hides the dose count label and its field together.
	 */
	private void ShowNbrDoses(boolean flag) {
		if (flag) {
			lblNbrDoses.setVisibility(View.VISIBLE);
			txtNbrDoses.setVisibility(View.VISIBLE);
		} else {
			lblNbrDoses.setVisibility(View.INVISIBLE);
			txtNbrDoses.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * Besides visibility, switches the dose label between " mg Q " (dose every interval) and " mg
	 * " when no interval is entered.
	 */
	private void ShowInterval(boolean flag) {
		if (flag) {
			lblMg.setText(" mg Q ");
			lblInterval.setVisibility(View.VISIBLE);
			txtInterval.setVisibility(View.VISIBLE);
		} else {
			lblMg.setText(" mg ");
			lblInterval.setVisibility(View.INVISIBLE);
			txtInterval.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Toggles the trough or 1st level row as a whole, its labels and its two fields.
	 */
	private void ShowFirstLevelsSet(boolean flag) {
		if (flag) {
			lblTr.setVisibility(View.VISIBLE);
			lblTrMg.setVisibility(View.VISIBLE);
			lblTrTime.setVisibility(View.VISIBLE);
			lblTrAfter.setVisibility(View.VISIBLE);
			txtTrough.setVisibility(View.VISIBLE);
			txtTroughTime.setVisibility(View.VISIBLE);
		} else {
			lblTr.setVisibility(View.INVISIBLE);
			lblTrMg.setVisibility(View.INVISIBLE);
			lblTrTime.setVisibility(View.INVISIBLE);
			lblTrAfter.setVisibility(View.INVISIBLE);
			txtTrough.setVisibility(View.INVISIBLE);
			txtTroughTime.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Toggles the third level row, its labels and its two fields, as one.
	 */
	private void ShowThirdLevelsSet(boolean flag) {
		if (flag) {
			lbl3rd.setVisibility(View.VISIBLE);
			lbl3rdMg.setVisibility(View.VISIBLE);
			lbl3rdTime.setVisibility(View.VISIBLE);
			lbl3rdAfter.setVisibility(View.VISIBLE);
			txtThird.setVisibility(View.VISIBLE);
			txtThirdTime.setVisibility(View.VISIBLE);
		} else {
			lbl3rd.setVisibility(View.INVISIBLE);
			lbl3rdMg.setVisibility(View.INVISIBLE);
			lbl3rdTime.setVisibility(View.INVISIBLE);
			lbl3rdAfter.setVisibility(View.INVISIBLE);
			txtThird.setVisibility(View.INVISIBLE);
			txtThirdTime.setVisibility(View.INVISIBLE);
		}
	}


	// ************************* Update PTModelVd & PTModelKel in ViewModel
	private String UpdateDataString() {
    	// Return the passed data updated with the patient results
    	JSONObject jo;
		// Starts from the unchanged DataPassed each time, so repeated calculations replace the
		// same keys rather than piling up results.
		String strReturn = "";
		try {
			jo = new JSONObject(DataPassed);
			jo.put("PtModelVd", PtVd);
			jo.put("PtModelKel", PtKel);
			jo.put("PtCpmax", PtCpmax);
			jo.put("PtCpmin", PtCpmin);
			jo.put("PtEIdosing", PtEIdosing);
			jo.put("PtEIinterval", PtEIinterval);
			jo.put("PtEIdose", Dose);
			jo.put("PtEILevel", Peak);
			jo.put("PtEITime", PeakHours);
			// The extended interval keys are written for every method; for the other methods
			// PtEIdosing is false and PtEIinterval is zero.
			strReturn = jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// An empty string tells onCalculate that the update failed.
			return strReturn;
		}
		return strReturn;
    }

	// ************************* Initialization
	private boolean PopulateScreen() {

		// Populate page title and read model data
        JSONObject jo;
		int InfTime;
		int intModelCalcKel;
		
		// A JSONException from any read ends the method. Fields read before the failing key keep
		// what they got, and the rest stay at their starting values of zero or empty.
		try {
			jo = new JSONObject(DataPassed);
			ModelName = jo.getString("ModelName");
			String strTemp = ModelName + " serum level entry";
			lblTitle.setText(strTemp);
			IsRegistered = jo.getBoolean("IsRegistered");
			ptCrCl = jo.getLong("ptCrCl");
			ptAgeYears = jo.getDouble("ptAgeYears");
			intModelCalcKel = jo.getInt("ModelCalcKel");
			ModelVd = jo.getDouble("ModelVd");
			ModelKel = jo.getDouble("ModelKel");
			ModelTargetTr = jo.getDouble("ModelTargetTr");
			ModelEIdose = jo.getDouble("ModelQDdose");
			ptDosingWtKg = jo.getDouble("DosingWt");
			InfTime = jo.getInt("ModelInfusion");
			// The model gives the infusion time in minutes: for example 30 becomes 0.5 h.
			Tinf =  InfTime / 60.0f;		// Infusion time in decimal hours

			// Example: a ModelKel value of 5 with ModelVd 20 becomes 0.25.
			if (intModelCalcKel == 0) {
				// Kel not given directly: divide by volume
				ModelKel = ModelKel / ModelVd;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
    }


	// ************************* Cpss and Bayesian logic
    private double SerumConc (double Dose, int Interval,
    						  double INFUS, double Time,
    						  double VD, double Kel) {
		// Steady-state concentration for an intermittent infusion: Time is hours after the
		// infusion ends and Interval is the dosing interval. Example: Dose 100, INFUS 0.5, VD 20,
		// Kel 0.2, Interval 8, Time 0 give 50 × 0.0952 / 0.798 ≈ 5.96.
		double SerumConc;

		// b is the fraction reached during the infusion, c turns a single dose into accumulation
		// across repeated intervals, and d is the decay since the infusion ended.
		final double b = 1.0D - Math.exp(-Kel * INFUS);
		final double c = 1.0D - Math.exp(-Kel * Interval);
		final double d = Math.exp(-Kel * Time);

    	SerumConc = (Dose / (INFUS * VD * Kel)) * (b / c) * d;

		return SerumConc;
    }


	/**
	 * Shared state of the Bayesian fit, 1-based throughout with index 0 unused. NS is the number
	 * of equations solved, DS the change in the objective between iterations, DD a work value of
	 * jacob, and SS the current weighted sum of squares.
	 */
	private	int NS = 0;
	private	double DS = 0, DD = 0, SS = 0;
	/**
	 * Column order after pivoting in jordan; Bayes reads it when it reports standard deviations.
	 */
	private	int XO[] = new int [3];
	/**
	 * Work pair for one sample: TT[1] is the time after infusion and TT[2] is the dose, copied
	 * from a row of T.
	 */
	private	double TT[] = new double [3];
	/**
	 * Rows 1 to Points hold the measured levels. In WT, rows Points+1 and Points+2 hold the prior
	 * weights for Vd and Kel.
	 */
	private	double CP[] = new double [6];
	private	double WT[] = new double [6];
	/**
	 * P holds the current estimates (1 = Vd, 2 = Kel) and PM the model prior means they are pulled
	 * toward.
	 */
	private	double P[] = new double [3];
	private	double PM[] = new double [3];
	/**
	 * T[i][1] is the sample time and T[i][2] the dose. CS[i][1..2] holds the derivatives of row i
	 * with respect to Vd and Kel, and CS[i][3] its residual.
	 */
	private	double T[][] = new double [6][3];
	private	double CS[][] = new double [6][4];
	/**
	 * Rows 1 and 2: columns 1 and 2 hold the normal matrix (its inverse after jordan), column 3
	 * the step solved by cholesky, and column 4 the estimates at the start of the iteration.
	 */
	private	double matA[][] = new double [3][5];


	/**
	 * Resets the fit arrays over the 1-based ranges the fit uses; row 0 and column 0 are left
	 * alone. Bayes calls it before loading new data.
	 */
	private void ClearBayesianVar() {
		NS = 0;
		DS = 0.0;
		DD = 0.0;
		SS = 0.0;

		for (int I=1; I<=2; I++) {
			XO[I] = 0;
			TT[I] = 0.0;
			P[I] = 0.0;
			PM[I] = 0.0;
		}
		for (int I=1; I<=5; I++) {
			WT[I] = 0.0;
			CP[I] = 0.0;
		}
		for (int I=1; I<=5; I++) {
			for (int J=1; J<=2; J++)
				T[I][J] = 0.0;
		}

		for (int I=1; I<=5; I++) {
			for (int J=1; J<=3; J++)
				CS[I][J] = 0.0;		// x,y,d
		}

		for (int I=1; I<=2; I++) {
			for (int J=1; J<=4; J++)
				matA[I][J] = 0.0;
		}
	}


	// Numeric derivatives of the concentration with respect to Vd and Kel
	private void jacob (int Interval, int i) {
		// TempP is a copy of P, so the perturbations never touch the current estimates.
		double CPSS;
		double temp;
		double TempP[] = new double [3];
		int JS;

		for (JS = 1; JS <= 2; JS++)
			TempP[JS] = P[JS];

		for (JS = 1; JS <= 2; JS++) {
			temp = P[JS];
			// Central difference with a step of ±0.001: CS[i][JS] = (C(p+h) − C(p−h)) / 0.002,
			// with DD holding the plus-side value.
			TempP[JS] = temp + 0.001;
			CPSS = SerumConc(TT[2], Interval, Tinf, TT[1], TempP[1], TempP[2]);
			DD = CPSS;
			TempP[JS] = temp - 0.001;
			CPSS = SerumConc(TT[2], Interval, Tinf, TT[1], TempP[1], TempP[2]);
			CS[i][JS] = (DD - CPSS) / 2 / 0.001;
		}
	}

	
	/**
	 * Builds the right-hand side Jᵀ·W·r of the normal equations from the rows that gauss filled,
	 * level rows and prior rows alike. It sets NS to 2 so that cholesky solves the two-parameter
	 * system.
	 */
	private void newton (int Points) {
		int i, j;

		// Right-hand side: weighted sum of derivatives times residuals
		for (i = 1; i <= 2; i++) {
			matA[i][3] = 0;
			for (j = 1; j <= Points + 2; j++)
				matA[i][3] =
					matA[i][3] + CS[j][i] * CS[j][3] * WT[j];
		}
		NS = 2;
	}

	
	/**
	 * Solves the NS×NS system in matA, with the right-hand side in column NS+1 (column 3 for the
	 * fit). It factors into the upper triangle LS, dividing by its diagonal terms, then
	 * back-substitutes and writes the solution into the same column.
	 */
	private void cholesky() {
		int ZS, JS, KS;
		double PI;

		double LS[][] = new double [3][4];
		
		if (NS != 1) {
			for (JS = 1; JS <= NS; JS++)
				LS[1][JS] = matA[1][JS];

			// Each entry of row ZS is the matrix entry minus the products of earlier rows scaled
			// by their pivots; only the upper triangle is filled.
			for (ZS = 1; ZS <= NS; ZS++)
				for (JS = ZS; JS <= NS; JS++) {
					PI = 0;
					for (KS = 1; KS <= ZS - 1; KS++)
						PI = PI + LS[KS][ZS] *
						LS[KS][JS] / LS[KS][KS];
                    
					LS[ZS][JS] = matA[ZS][JS] - PI;
				}
			LS[1][NS + 1] = matA[1][NS + 1];
			
			// Forward pass: the right-hand side is reduced with the same row factors as the
			// matrix.
			for (ZS = 2; ZS <= NS; ZS++) {
				PI = 0;
				for (KS = 1; KS <= ZS - 1; KS++)
					PI = PI + LS[KS][ZS] *
						LS[KS][NS + 1] / LS[KS][KS];
				LS[ZS][NS + 1] = matA[ZS][NS + 1] - PI;
			}
			matA[NS][NS + 1] = LS[NS][NS + 1] / LS[NS][NS];
			
			// Back substitution
			for (ZS = NS - 1; ZS >= 1; ZS--) {
				// Back substitution from the last unknown up. For NS of 2 this runs once, giving
				// the Vd step from the Kel step.
				PI = 0;
				for (KS = ZS + 1; KS <= NS; KS++)
					PI = PI + LS[ZS][KS] *
						matA[KS][NS + 1];
				matA[ZS][NS + 1] = (LS[ZS][NS + 1] - PI) / LS[ZS][ZS];
			}
		} else {
			matA[1][2] = matA[1][2] / matA[1][1];
		}
	}
	

	/**
	 * For the current estimates P, fills each level row of CS with its residual and derivatives,
	 * adds the two prior residuals PM − P, then forms the symmetric weighted normal matrix JᵀWJ in
	 * matA[1..2][1..2].
	 */
	private void gauss (int Interval, int Points) {
		int V, L;
		double CPSS;

		for (int i = 1; i <= Points; i++) {
			for (V = 1; V <= 2; V++)
				TT[V] = T[i][V];
			CPSS = SerumConc(TT[2], Interval, Tinf, TT[1], P[1], P[2]);
			// The residual is the measured level minus the prediction for that sample's time and
			// dose.
			CS[i][3] = CP[i] - CPSS;
			jacob(Interval, i);
		}
		// Prior rows: their derivative entries are set to 1 in Bayes, so each acts as a direct
		// observation of its own parameter.
		for (int i = 1; i <= 2; i++)
			CS[Points + i][3] = PM[i] - P[i];
		for (int i = 1; i <= 2; i++) {
			for (int j = 1; j <= 2; j++) {
				matA[i][j] = 0;
				for (L = 1; L <= Points + 2; L++)
					matA[i][j] = matA[i][j] +
							CS[L][i] * CS[L][j] * WT[L];
				matA[j][i] = matA[i][j];
			}
		}
	}

	
	// Weighted sum of squares of level and prior residuals
	private void ssqcalc (int Interval, int Points) {
    	int V, L;
    	double CPSS, s2;
    	int i;

    	// SS is the objective being minimised: weighted squared level residuals plus each
    	// parameter's squared distance from its prior mean divided by the prior variance.
    	SS = 0;
    	
    	for (i = 1; i <= Points; i++) {
			for (V = 1; V <= 2; V++)
				TT[V] = T[i][V];
			
			CPSS = SerumConc(TT[2], Interval, Tinf, TT[1], P[1], P[2]);
			SS = SS + Math.pow((CP[i] - CPSS), 2) * WT[i];
    	}
				
    	s2 = 0;
    	for (i = 1; i <= 2; i++) {
			s2 = s2 + Math.pow((PM[i] - P[i]), 2) *
					WT[Points + i] ;
    	}
    	SS  = SS + s2;
    }

    
    /**
     * Gauss–Jordan elimination in place with column pivoting. It turns the 2×2 normal matrix into
     * its inverse, which Bayes uses for the final standard deviations, records the column order in
     * XO and gathers the product of pivots in DE.
     */
    private void jordan() {
    	
    	int ZS, WI, KS, JS, PS = 0;
    	double AI, PI, DE, w;

    	for (ZS = 1; ZS <= NS; ZS++)
    		XO[ZS] = ZS;
    	
    	DE = 1;
    	// For each row the pivot is the largest absolute entry from the diagonal rightwards; a
    	// swap exchanges whole columns and their XO labels.
    	for (KS = 1; KS <= NS; KS++) {
    		PI = 0;
    		for (JS = KS; JS <= NS; JS++) {
    			if (Math.abs(PI) < Math.abs(matA[KS][JS])) {
    				PS = JS;
    				PI = matA[KS][JS];
    			}
    		}
    		if (PI != 0) {
    			if (PS != KS) {
    				WI = XO[KS];
    				XO[KS] = XO[PS];
    				XO[PS] = WI;
    				for (ZS = 1; ZS <= NS; ZS++) {
    					w = matA[ZS][KS];
    					matA[ZS][KS] = matA[ZS][PS];
    					matA[ZS][PS] = w;
    				}
    			}
                
    			// Setting the pivot to 1 before dividing the row by it leaves 1/pivot in that
    			// place, which is the step that builds the inverse in place.
    			matA[KS][KS] = 1;
    			DE = DE * PI;
    			for (JS = 1; JS <= NS+1; JS++)
    				matA[KS][JS] = matA[KS][JS] / PI;
    			// Clearing the pivot column in the other rows and subtracting stores −entry/pivot
    			// there, which completes the in-place inverse for this column.
    			for (ZS = 1; ZS <= NS; ZS++) {
        			if (ZS != KS) {
        				AI = matA[ZS][KS];
        				matA[ZS][KS] = 0;
        				for (JS = 1; JS <= NS+1; JS++)
        					matA[ZS][JS] = matA[ZS][JS] -
        							matA[KS][JS] * AI;
        			}
    			}
    		} else {
    			DE = 0;
    		}
    	}
    	// Column swaps leave the rows in XO order: swap them back once elimination is done.
    	for (ZS = 1; ZS <= NS-1; ZS++)
    		if (XO[ZS] != ZS) {
    			KS = XO[ZS];
    			WI = XO[KS];
    			XO[KS] = XO[ZS];
    			XO[ZS] = WI;
    			for (JS = 1; JS <= NS+1; JS++) {
    				w = matA[KS][JS];
    				matA[KS][JS] = matA[ZS][JS];
    				matA[ZS][JS] = w;
    			}
    		}
    }


    /**
     * Fits patient Vd and Kel to 1 to 3 measured levels by iterated weighted least squares, pulled
     * toward the model priors. On success it sets PtVd and PtKel and writes a report to strStatus;
     * on failure it returns false with the reason in strBayesMessage.
     */
    private boolean Bayes(int Points) {

		int AnalysisType;
		double CPSS, CFT, InitialSS, S1;
		double FinalVDSD = 0, FinalKelSD = 0;
		double VDSD, KelSD, ModelVDSD, ModelKelSD;
		double ModelCP1SD, ModelCP2SD, ModelCP3SD, ModelCP4SD;
		double SME, PW;
		int i, KK;

		double PV[] = new double [3];

		strStatus = "";

    	ClearBayesianVar();

    	// Two rows are added after the levels, one prior each for Vd and Kel.
    	final int N = Points + 2;           	// Number of Points plus number of Model Values
	
    	CFT = 100.0;                        	// Inverse confidence factor
        
	    //  Dose given for each measured point
        for (i = 1; i <= Points; i++)
            T[i][2] = Dose;
    
	//  Transfer the levels and times into the arrays
	AnalysisType = cboLevelsMethod.getSelectedItemPosition();
 	// Fills the sample table. For two points in method 0 the trough, drawn before the next
 	// infusion, is expressed as hours after the previous infusion ended: Interval 8, offset 0.5
 	// and Tinf 0.5 give 7 h.
 	switch (Points) {
 		case 1: 							// 1 point in SS
			T[1][1] = PeakHours;
			CP[1]   = Peak;
			break;
 			
 		case 2: 							// 2 points in SS
			if (AnalysisType == 0) {	// SS peak and trough
				T[1][1] = PeakHours;
				CP[1]   = Peak;
				T[2][1] = Interval - (TroughHours + Tinf) ;
				CP[2]   = Trough;
			} else {	// Some other analysis type
				T[1][1] = TroughHours;
				CP[1]   = Trough;
				T[2][1] = PeakHours;
				CP[2]   = Peak;
			}
 			break;
 			
 		case 3: 	        				// 3 points
			T[1][1] = TroughHours;
			CP[1]   = Trough;
			T[2][1] = PeakHours;
			CP[2]   = Peak;
			T[3][1] = ThirdHours;
			CP[3]   = Third;
			break;
 	}
 	
 	// Set the standard deviation constants, which are dependent on the model
 	String DrugModelName = ModelName.toUpperCase();
    // Only the first four letters of the upper-cased model name choose the error constants; any
    // other prefix ends the fit with a message.
    DrugModelName = DrugModelName.substring(0, 4);
    // Set SD factor of SS desired Value and peak serum concentration, and predetermined
    // interdose error range. Additionally, set predetermined SD range as a
    // factor of the expected clearance and initial volume of distribution.

    if (DrugModelName.equals("AMIK") || DrugModelName.equals("KANA")) {
		// ModelCP1SD  = SS Desired SD
		ModelCP1SD = 0.300;
		// ModelCP2SD  = Interdosing Y=L+G*PB SD Multiplier
		ModelCP2SD = 0.00125;
		// ModelCP3SD  = Interdosing Y=L+G*Y^2 SD Multiplier
		ModelCP3SD = 0.00025;
		// Added to the scaled error in the level weights.
		ModelCP4SD = 0.33;
		// VDSD = Volume SD
		VDSD = 0.4;
		// KelSD  = Elimination constant SD
		KelSD  = 0.4;
	} else if (DrugModelName.equals("GENT") || DrugModelName.equals("NETI") ||
				DrugModelName.equals("TOBR")) {
		// ModelCP1SD  = SS Desired SD
		ModelCP1SD = 0.025;
		// ModelCP2SD  = Interdosing Y=L+G*PB SD Multiplier
		ModelCP2SD  = 0.05;
		// ModelCP3SD  = Interdosing Y=L+G*Y^2 SD Multiplier
		ModelCP3SD  = 0.0025;
		ModelCP4SD  = 0.33;
		// VDSD = Volume SD
		VDSD = 0.4;
		// KelSD  = Elimination constant SD
		KelSD  = 0.4;
	} else if (DrugModelName.equals("VANC")) {
		// ModelCP1SD  = SS Desired SD
		ModelCP1SD = 0.025;
		// ModelCP2SD  = Interdosing Y=L+G*PB SD Multiplier
		ModelCP2SD  = 0.01;
		// ModelCP3SD  = Interdosing Y=L+G*Y^2 SD Multiplier
		ModelCP3SD  = 0.0005;
		ModelCP4SD  = 0.65;
		VDSD      = 0.2;
		KelSD  = 0.4;
	} else {
		strBayesMessage = "Bayesian methodology not applicable to this model.";
		return false;
	}

    // Prior means and variances of Vd and Kel
	ModelVDSD = VDSD * ModelVd;
	// Each prior variance is (SD factor × mean)²: ModelVd 20 with factor 0.4 gives SD 8, variance
	// 64, so its weight is 1/64.
	PM[1] = ModelVd;
	PV[1] = Math.pow(ModelVDSD, 2);

	ModelKelSD = KelSD * ModelKel;
	PM[2] = ModelKel;
	PV[2] = Math.pow(ModelKelSD, 2);
	// Weighting array values
	for (i = 1; i <= 2; i++)
		WT[Points + i] = 1.0D / PV[i];
 	

 	// Weights of measured levels
	for (i = 1; i <= Points; i++) {
		SME   = ModelCP1SD + (ModelCP2SD * CP[i]) + (ModelCP3SD * Math.pow(CP[i], 2));
		// The level weight is 1 / ((SME×level + ModelCP4SD) × 1.005^(Interval − time))². The
		// growth factor is larger for earlier samples, so those get less weight: Interval 8 and
		// time 1 give 1.005^7 ≈ 1.035.
		SME = Math.pow(SME, 2);
		// Weight is the inverse of the squared error estimate
		WT[i] = 1.0D / Math.pow((((SME * CP[i]) + ModelCP4SD) * Math.pow(1.005, Interval - T[i][1])), 2);
    }		

	// Prior parameters have unit derivatives
  	for (i = 1; i <= 2; i++) {
  		// Prior rows have a derivative of 1 with respect to their own parameter and 0 for the
  		// other, after the clearing done above.
  		CS[Points+i][i] = 1.0D;
  	}


	// Gauss procedure begins; good assumed parameter estimates make it work better
	P[1] = PM[1];
	// The iteration starts at the prior means; column 4 keeps the starting point of each step.
	matA[1][4] = P[1];
	P[2] = PM[2];
	matA[2][4] = P[2];
	// The objective at the priors is kept as InitialSS, the reference for the final reality test.
	ssqcalc(Interval, Points);
	InitialSS = SS;
	S1 = SS;

	// Each iteration linearises (gauss), builds the right-hand side (newton), solves for the step
	// (cholesky) and adds it to the estimates in column 4. It stops when SS changes by no more
	// than 0.0001 of its previous value, or after 100 passes, in which case KK ends at 101.
	for (KK = 1; KK <= 100; KK++) {
		gauss(Interval,Points);
		newton(Points);
		cholesky();
		for (i = 1; i <= 2; i++)
			P[i] = matA[i][4] + matA[i][3];
		ssqcalc(Interval, Points);			// Recalculate the reduced objective function.
		// DS is the absolute change in SS from the previous iteration.
		DS = Math.abs(S1 - SS);
		if (SS != 0) {
			// CFT is halved when the change exceeds 0.75 of PW and multiplied by 5 when it is
			// below 0.25 of PW.
			PW = 0;
			for (i = 1; i <= 2; i++) {
				PW = PW + XO[i] * matA[i][3] + matA[i][3] * CFT * matA[i][3];
			}
			if (DS > (0.75 * PW)) {
				CFT = CFT / 2;
			}
			if (DS < (0.25 * PW)) {
				CFT = CFT * 5;
			}
		}
		if (DS <= (0.0001 * S1)) {
			break;
		}
		// The new estimates become the base for the next step and the current SS the reference for
		// the next stop test.
		for (i = 1; i <= 2; i++) {
			matA[i][4] = P[i];
		}
		S1 = SS;
	}

	// Test for reality of convergence
	if (SS > InitialSS) {
		// A fit that ends worse than the priors alone is rejected.
		strBayesMessage = "Bayesian analysis is not possible.\n\n" +
							"Final SS > Initial SS.\nPatient may be an outlier.";
		return false;
	}

	// Put values into text strings
	strStatus	= "Bayesian results\n\n" +
						"Loop = " + String.format("%d", KK) +
						"\n\nInitial SS =" +
						String.format("%.2f", InitialSS) +
						"\nFinal SS  =" +
						String.format("%.2f", SS);

	// Add initial and final VD to printout
	gauss(Interval, Points);			// Get statistical parameter for VD from Q matrix
	// gauss rebuilds the normal matrix at the final estimates and jordan inverts it; the diagonal
	// of that inverse scaled by SS/Points gives each standard deviation below.
	jordan();
	strStatus += "\n\n" +
						"Initial VD = " +
						String.format("%.1f", ModelVd) +
						" L +/- " +
						String.format("%.2f", ModelVDSD) +
						"\nFinal VD  = " +
						String.format("%.1f", P[1]) +
						" L";

	// N is Points + 2, so it always exceeds 2; the test that matters is the positive diagonal
	// term.
	if (XO[1] > 0 && N > 2 && matA[1][1] > 0) {
		FinalVDSD = Math.sqrt(matA[1][1] * SS / Points);
		strStatus += "  +/- " +
		                 String.format("%.2f", FinalVDSD);
	}

    strStatus += "\n\n" +
	                 "Initial Kel = " +
	                 String.format("%.3f", ModelKel) +
	                 " 1/hrs +/- " +
	                 String.format("%.3f", ModelKelSD);

    strStatus += "\n" +
	                 "Final Kel = " +
	                 String.format("%.3f", P[2]) +
	                 " 1/hrs";

    // The absolute value keeps the square root real if the inverted diagonal term is negative.
    if (XO[2] > 0 && N > 2) {
    	FinalKelSD = Math.sqrt(Math.abs(matA[2][2]) * SS / Points);
        
		strStatus += "  +/- " + String.format("%.3f", FinalKelSD);
    }
	// Test for reality of convergence

	if (FinalVDSD > ModelVDSD && FinalKelSD > ModelKelSD) {
		// Rejected only when both final SDs exceed their model SDs; one larger SD alone passes.
		strBayesMessage = "Bayesian analysis is not possible.\n\n" +
							"Final SD > Model SD.\nPatient may be an outlier.";
		return false;
	}

	// Only reached after both reality tests, so the patient values are set only by a fit that was
	// accepted.
	PtVd = P[1];		// Return volume for dose calculation
	PtKel = P[2];		// Return elimination constant for dose calculation

	// add the measured and predicted levels for comparison
	if (Points > 1) {
		// Compares measured and predicted levels at the first sample and at the last (second or
		// third), using the dose stored in row 1.
		strStatus += "\n\n"  +
						"Measured Peak/Trough= " +
						String.format("%.1f", CP[1]) + " / ";
	    if (Points == 2)
			strStatus += String.format("%.1f", CP[2]);
	    else
			strStatus += String.format("%.1f", CP[3]);
	
		TT[2] = T[1][2];
		TT[1] = T[1][1];
		CPSS = SerumConc(TT[2], Interval, Tinf, TT[1], P[1], P[2]);
        strStatus += "\n" +
            "Predicted Peak/Trough= " +
						String.format("%.1f", CPSS) + " / ";

		if (Points == 2)
			TT[1] = T[2][1];
		else
			TT[1] = T[3][1];

		CPSS = SerumConc(TT[2], Interval, Tinf, TT[1], P[1], P[2]);
		strStatus += String.format("%.1f", CPSS);
	} else {
		// With one level, the single measured value is reported next to its prediction at the same
		// time.
		TT[2] = T[1][2];
		TT[1] = T[1][1];
		CPSS = SerumConc(TT[2], Interval, Tinf, TT[1], P[1], P[2]);
		strStatus  += "\n\n" +
    					"Measured level= " +
						String.format("%.1f", CP[1]) +
						"\n" +
                        "Predicted level= " +
						String.format("%.1f", CPSS);
    }

	// Return to the caller with new Vd and Kel
	return true;
    }
}
