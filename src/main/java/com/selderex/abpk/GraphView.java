/*
 * Draws a chart on a plain View: a grid of dark grey lines with white labels, a centred title,
 * then either a nomogram or a serum level curve. The constructor stores all data once, and onDraw
 * recomputes the layout from the current view size on every draw. Values are scaled on a vertical
 * axis from 0 at the bottom border up to YMax at the top border. In nomogram mode it draws three
 * coloured straight lines across the graph and a red cross for one point. Otherwise it draws an
 * orange polyline of the serum values and, when the target is positive, a green horizontal target
 * line.
 */
package com.selderex.abpk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class GraphView extends View {  
	private Paint paint;
	private String[] verlabels;
	private String[] horlabels;
	private String title;
	private float[] SerumLevelValues;
	private float PtEITime;
	private boolean IsNomogram;
	private float TargetTr;
	/**
	 * Top of the vertical scale; the value range is 0..YMax, so this is also the divisor for every
	 * height ratio.
	 */
	private int YMax;
	
	public GraphView(Context context, int aYMax, float[] aSerumLevelValues, float aTargetTr, String aTitle, String[] aHorlabels, String[] aVerLabels, boolean aIsNomogram, float aEITime) {  
		super(context);
		// A zero YMax becomes 500 so the scale divisor in onDraw is never zero; for example, a
		// value of 250 then sits halfway up.
		if(aYMax == 0) {
			YMax = 500;
		} else {
			YMax = aYMax;
		}
		TargetTr = aTargetTr;
		IsNomogram = aIsNomogram;
		PtEITime = aEITime;
    	// A null values array or title leaves the field null, whereas null label arrays below are
    	// replaced by empty ones so the grid loops simply draw nothing.
    	if (aSerumLevelValues != null) SerumLevelValues = aSerumLevelValues;
    	if (aTitle != null) title = aTitle;
    	if (aHorlabels == null) {
    		horlabels = new String[] {};
    	} else {
    		horlabels = aHorlabels;
    	}
    	if (aVerLabels == null) {
    		verlabels = new String[] {};
    	} else {
    		verlabels = aVerLabels;
    	} 
    	paint = new Paint();
	}
	
	@Override 
	protected void onDraw(Canvas canvas) {
    	// The border is 20 px at the top, bottom and right; the left margin is twice that so the
    	// vertical labels, drawn from x = 0, fit beside the grid.
    	float border = 20;
        float horstart = border * 2;
        float height = getHeight();
        float width = getWidth() - 1;
        float max = YMax;
        float min = 0;
        float diff = max - min;
        float graphheight = height - (2 * border);
        float graphwidth = width - (2 * border);
        
        paint.setTextAlign(Paint.Align.LEFT);
        int vers = verlabels.length - 1;
        for (int i=0; i<verlabels.length; i++) {
        	paint.setColor(Color.DKGRAY);
            // Rows are evenly spaced from top to bottom, so the first label is at the top; for
            // example, height 440 gives graphheight 400, and 5 labels give lines at y = 20, 120,
            // 220, 320, 420.
            float y = graphheight / vers * i + border;
            canvas.drawLine(horstart, y, width, y, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(verlabels[i], 0, y, paint);
        }
        int hors = horlabels.length - 1;
        for (int i=0; i<horlabels.length; i++) {
        	paint.setColor(Color.DKGRAY);
            // Columns are evenly spaced from horstart to width; for example, view width 361 gives
            // width 360 and graphwidth 320, and 5 labels give x = 40, 120, 200, 280, 360.
            float x = graphwidth / hors *i + horstart;
            canvas.drawLine(x, height - border, x, border, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            // The last label is right-aligned and the first left-aligned, so both extend inward
            // from the grid edges instead of past them.
            if (i==horlabels.length-1) {
            	paint.setTextAlign(Paint.Align.RIGHT);
            }
            if (i==0) {
            	paint.setTextAlign(Paint.Align.LEFT);
            }
            paint.setColor(Color.WHITE);
            canvas.drawText(horlabels[i], x, height - 4, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        // The title is centred over the graph area, with its baseline 4 px above the top grid
        // line.
        canvas.drawText(this.title, (graphwidth / 2) + horstart, border - 4, paint); 

        if(IsNomogram){
        	// Nomogram mode reads six values as three pairs (0,1), (2,3), (4,5), each pair giving
        	// the left and right end heights of one line; for example, YMax 500, graphheight 400
        	// and value 250 give h = 200 and y = 400 - 200 + 20 = 220.
        	float rat = SerumLevelValues[0] / diff;
        	float h1 = graphheight * rat;
        	rat = SerumLevelValues[1] / diff;
        	float hold = graphheight * rat;
        	paint.setColor(Color.MAGENTA);
            canvas.drawLine(horstart + 1, (graphheight - h1 + border), width - 1,
            		(graphheight - hold + border), paint);
        	rat = SerumLevelValues[2] / diff;
        	h1 = graphheight * rat;
        	rat = SerumLevelValues[3] / diff;
        	hold = graphheight * rat;
        	paint.setColor(Color.parseColor("#00bfff"));
            canvas.drawLine(horstart + 1, (graphheight - h1 + border), width - 1,
            		(graphheight - hold + border), paint);        	
        	rat = SerumLevelValues[4] / diff;
        	h1 = graphheight * rat;
        	rat = SerumLevelValues[5] / diff;
        	hold = graphheight * rat;
        	paint.setColor(Color.GREEN);
            canvas.drawLine(horstart + 1, (graphheight - h1 + border), width - 1,
            		(graphheight - hold + border), paint); 
            rat = TargetTr / diff;
            // The same value-to-y mapping as the lines above, applied to the target for the
            // cross's vertical position.
            float h2 = (border - (graphheight * rat)) + graphheight;
            // The graph width is split into 10 units starting at time 6; for example, graphwidth
            // 320 and time 11 give 32 * 5 + 40 = 200.
            float x2 =  (graphwidth / 10) * (PtEITime-6) + horstart; 
        	paint.setColor(Color.RED);
            // A short vertical and a short horizontal stroke form a small cross centred on (x2,
            // h2).
            canvas.drawLine(x2, h2 -3, x2, h2 +4, paint);
        	canvas.drawLine(x2 -4, h2, x2 +3, h2, paint);
        } else {
	        //calculate serum level graph line if valid values
	        if(max != min){
	        	paint.setColor(Color.parseColor("#DD7E2C"));
	        	float datalength = SerumLevelValues.length;
	            // Each value sits at the centre of an equal-width column, and segments join
	            // consecutive centres; for example, 4 values over a width of 320 give colwidth 80
	            // and centres at 81, 161, 241 and 321. With fewer than two values, no segment is
	            // drawn.
	            float colwidth = (width - (2 * border)) / datalength;
	            float halfcol = colwidth / 2;
	            float lasth = 0;
	            for (int i=0; i<SerumLevelValues.length; i++) {
	            	float rat = SerumLevelValues[i] / diff;
	            	float h = graphheight * rat;
	            	if(i>0){
		                float x1 = (colwidth * (i-1)) + horstart + 1 + halfcol;
		                float x2 = (colwidth * i) + horstart + 1 + halfcol;
	                    canvas.drawLine(x1, border - lasth + graphheight, 
	                    		           x2, border - h + graphheight, paint);
	            	}
	                // The loop keeps the previous height so the next pass can start its segment
	                // there; the first pass only records its height.
	                lasth = h;
	            }
	        }
	        //Draw target trough line if >0
	        if(TargetTr > 0){
				float t = TargetTr;
				paint.setColor(Color.parseColor("#009E00"));
		        // The line spans the full width at the height given by h_graphic, which matches
		        // the inline mapping used for the nomogram.
		        canvas.drawLine(horstart, h_graphic(graphheight,t,0,diff,border), width, 
		        		        h_graphic(graphheight,t,0,diff,border), paint);
	        }
        }
    }
	
	//Convert serum level or dose value to graph value (i.e. inverted proportion based on vertical scale)
	private float h_graphic(float aGraphHeight, float aValue, float aMin, float aDiff, float aBorder) {
    	// Maps a value to y with larger values higher; for example, graphheight 400, value 100,
    	// min 0, diff 500 gives 400 - 0.2 * 400 = 320, plus a border of 20 gives 340.
    	float btm = aGraphHeight - ((aValue - aMin) / aDiff) * aGraphHeight;
    	return aBorder + btm;
    }
}
