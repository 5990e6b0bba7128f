/*
 * Reads the curve settings passed as JSON under "DoseSelect.term", turns them into a float series
 * and axis labels, and hands everything to a GraphView that becomes the whole screen. The fields
 * are filled from the JSON first, then the series is copied out, then both label sets are built,
 * and the view is created last because its constructor takes all of them at once.
 */
package com.selderex.abpk;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewGraph extends Activity  {

    private String DataPassed;
    private String strTitle;
    private double ModelTargetTr;
    private int HoursToGraph;
    private int TotalPoints;
    private double HoursPerPoint;
    private int NumTics;
    private int YMax;
    private boolean IsNomogram=false;
    private double PtEITime=0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        DataPassed = extras.getString("DoseSelect.term");
        JSONArray SerumLevel = new JSONArray();

        try {
            JSONObject jo = new JSONObject(DataPassed);

            strTitle=jo.getString("ModelName");
            ModelTargetTr=jo.getDouble("ModelTargetTr");
            HoursToGraph=jo.getInt("HoursToGraph");
            TotalPoints=jo.getInt("TotalPoints");
            YMax=jo.getInt("YMax");
            NumTics=jo.getInt("NumTics");
            HoursPerPoint=jo.getDouble("HoursPerPoint");
            SerumLevel=jo.getJSONArray("SerumLevelData");
            IsNomogram=jo.getBoolean("IsNomogram");
            PtEITime=jo.getDouble("PtEITime");

        } catch (JSONException e) {
            // If a key is missing, reading stops there; fields not yet reached keep their
            // defaults, such as IsNomogram false and PtEITime 0.
            e.printStackTrace();
        }

        // Sized by TotalPoints rather than by the JSON array's length; any entry that cannot be
        // read stays 0.
        float[] SerumLevelData = new float[TotalPoints];
        int x;

        for ( x = 0; x < TotalPoints; x++) {  //copy Concentration data back into array
            try {
                SerumLevelData[x]=((float)SerumLevel.getDouble(x));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        float TargetTr=(float)ModelTargetTr;
        float EITime=(float)PtEITime;

        String[] horlabels; //x-axis labels
        int k,NumCycles,hPerTic;

            // Nomogram mode ignores HoursToGraph and labels the x axis with fixed hours 7 through
            // 16 after "Hrs".
            if (IsNomogram) {
                horlabels=new String[11];
                horlabels[0]="Hrs";

                for (k=1; k<=10; k++) {
                    horlabels[k]=String.format("%d",(6 + k));
                }

            } else {
                // HoursToGraph 120 gives 5 cycles of 24 hours, labelled 24, 48, 72, 96, 120; any
                // value other than 96 or 120 gets 6 cycles, so 144 gives 24 per tic.
                if (HoursToGraph==96) {
                    NumCycles=4;
                } else {
                    if (HoursToGraph==120) {
                        NumCycles=5;
                    } else {
                        NumCycles=6;
                    }
                }
                horlabels=new String[NumCycles+1];
                horlabels[0]="Hrs";
                hPerTic=HoursToGraph / NumCycles;

                for (k=1; k<=NumCycles; k++) {
                    horlabels[k]=String.format("%d",(hPerTic * k));
                }
            }


        String[] verlabels;
        verlabels=new String[NumTics+1];
        // YMax 40 with NumTics 4 gives steps of 10 and labels "mcg/ml", 30, 20, 10, 0, top to
        // bottom. Integer division drops remainders, so YMax 50 gives steps of 12.
        int vPerTic=YMax / NumTics;
        x=0;
        verlabels[x]="mcg/ml";
        x++;

        for (k=NumTics-1; k>=0; k--) {
            verlabels[x]=String.format("%d",(vPerTic * k));
            x++;
        }

        GraphView gv = new GraphView(this,YMax,SerumLevelData,TargetTr,strTitle,horlabels,verlabels,IsNomogram,EITime);
        setContentView(gv);
    }


}
