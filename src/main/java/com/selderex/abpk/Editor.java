/*
 * Lets the user browse, add, copy, edit and delete rows of the pkmodels table one record at a
 * time, through a cursor over all rows sorted by Drug. The navigation buttons move the cursor, and
 * PopulateScreen copies the current row into the fields and records its _id in current_id. Edit
 * mode is the focusable state that EnableEdit sets on the fields, and every handler reads
 * txtModelName.isFocusable() as the edit lock. A save runs CheckModel, then IsDuplicate, then
 * UpdateContent, which leave errMessage and updatedValues for the save handler. The handler then
 * inserts or updates according to IsAdding and current_id, requeries, and moves the cursor back to
 * the saved row.
 */
package com.selderex.abpk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import selderex.abpk.R;

public class Editor extends Activity { 
	private EditText txtModelName; 
	private EditText txtVd;                                              
	private EditText txtVdCF;                                            
	private EditText txtNonrenal;                                        
	private EditText txtRenal;                                           
	private EditText txtInfTime;                                         
	private EditText txtTgtPeak;                                         
	private EditText txtPkPredict;                                       
	private EditText txtTgtTrough;                                       
	private EditText txtEIdose;                                          
	private EditText txtPedDose;                                         
	private EditText txtNeoDose;                                         
	private EditText txtPedInterval;                                     
	private EditText txtNeoInterval;                                      
	private TextView lblModel;    
	private TextView lblModelType; 
	private TextView lblNonRenal;                                         
	private TextView lblRenal;                                            
	private TextView lblTargetPk;                                         
	private TextView lblTargetTr;                                         
	private TextView lblPkPredict;                                        
	private TextView lblEIdose;                                           
	private TextView lblPedDose;                                          
	private TextView lblNeoDose;                                          
	private TextView lblPedInterval;                                      
	private TextView lblNeoInterval;                                      
	private TextView lblInfTime;                                          
	private TextView lblVd;                                               
	private TextView lblVdCF;
	private CheckBox chkLevels;
	private RadioButton radioCheckedKel;
	private RadioButton radioCheckedCl;
	
	private ImageView btnPrevious;
	private ImageView btnNext;
	private ImageView btnEdit;
	private ImageView btnAdd;
	private ImageView btnSave;
	private ImageView btnReload;
	/**
	 * Opened writable in onCreate and closed in onDestroy. Every insert, update, delete and
	 * duplicate query goes through this one connection.
	 */
	SQLiteDatabase dbModel = null;
	/**
	 * All pkmodels rows ordered by Drug. Its position is the record on screen, and it is requeried
	 * after each insert, update and delete so navigation sees new, renamed and removed rows.
	 */
	Cursor modelCursor = null;
	/**
	 * True while the next save should insert a new row rather than overwrite current_id. Add and
	 * Copy set it; Edit, Reload and a successful save clear it.
	 */
	boolean IsAdding = false;
	boolean IsEditing = false;
	/**
	 * Reason for the last failed check. CheckModel and IsDuplicate write it, and the save handler
	 * shows it in a toast.
	 */
	private String errMessage="";
	/**
	 * _id of the row last shown by PopulateScreen. Updates and deletes target this row, and
	 * IsDuplicate leaves it out when editing. Navigation is blocked in edit mode, so it still
	 * names the edited row when the save runs.
	 */
	private long current_id=0;
 	/**
 	 * Reused by every save: UpdateContent clears and refills it before each insert or update.
 	 */
 	ContentValues updatedValues = new ContentValues();
	
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.editor); 
        
        // Assign all the editbox and control variables
    	
    	txtModelName = (EditText)findViewById(R.id.txtName); 
    	radioCheckedKel = (RadioButton)findViewById(R.id.optModelKel);
    	radioCheckedCl = (RadioButton)findViewById(R.id.optModelCl);
    	chkLevels = (CheckBox)findViewById(R.id.chkLevelAnalysis);
        btnPrevious = (ImageView)findViewById(R.id.previcon);
        btnNext = (ImageView)findViewById(R.id.nexticon);
        btnEdit = (ImageView)findViewById(R.id.editicon);
        btnAdd = (ImageView)findViewById(R.id.newicon);
        btnSave = (ImageView)findViewById(R.id.saveicon);
        btnReload = (ImageView)findViewById(R.id.reloadcon);
    	txtNonrenal = (EditText)findViewById(R.id.txtNonrenal) ;
    	txtRenal = (EditText)findViewById(R.id.txtRenal) ;
    	txtVd = (EditText)findViewById(R.id.txtEditorVd) ;
    	txtVdCF = (EditText)findViewById(R.id.txtVdCF); 
    	txtTgtPeak = (EditText)findViewById(R.id.txtTargetPk) ;
        txtTgtTrough = (EditText)findViewById(R.id.txtTargetTr) ;
    	txtPkPredict = (EditText)findViewById(R.id.txtPkpredict) ;
    	txtEIdose = (EditText)findViewById(R.id.txtEIdose) ;
    	txtPedDose = (EditText)findViewById(R.id.txtPedDose) ;
    	txtNeoDose = (EditText)findViewById(R.id.txtNeoDose) ;
    	txtPedInterval = (EditText)findViewById(R.id.txtPedInterval) ;
    	txtNeoInterval = (EditText)findViewById(R.id.txtNeoInterval) ;
    	txtInfTime = (EditText)findViewById(R.id.txtInfusion) ;
        
        // Assign all the label variables

    	lblModel = (TextView)findViewById(R.id.lblName);        
    	lblModelType = (TextView)findViewById(R.id.lblModelType);        
    	lblNonRenal = (TextView)findViewById(R.id.lblNonrenal);   
    	lblRenal = (TextView)findViewById(R.id.lblRenal);  
    	lblVd = (TextView)findViewById(R.id.lblVd);    
    	lblVdCF = (TextView)findViewById(R.id.lblVdCF);  
    	lblTargetPk = (TextView)findViewById(R.id.lblTargetPk);    
    	lblTargetTr = (TextView)findViewById(R.id.lblTargetTr);   
    	lblPkPredict = (TextView)findViewById(R.id.lblPkpredict);    
    	lblEIdose = (TextView)findViewById(R.id.lblEIdose);    
    	lblPedDose = (TextView)findViewById(R.id.lblPedDose);    
    	lblNeoDose = (TextView)findViewById(R.id.lblNeoDose);    
    	lblPedInterval = (TextView)findViewById(R.id.lblPedInterval);    
    	lblNeoInterval = (TextView)findViewById(R.id.lblNeoInterval);    
    	lblInfTime = (TextView)findViewById(R.id.lblInfusion);
    	
    	/*
		 *  Assign the button listeners
		 */

        btnPrevious.setOnClickListener(onPrevClick);
        btnNext.setOnClickListener(onNextClick);
        btnEdit.setOnClickListener(onEditClick);
        btnAdd.setOnClickListener(onAddClick);
        btnSave.setOnClickListener(onSaveClick);
        btnReload.setOnClickListener(onReloadClick);
        
        /*
         * create the SQL connection and populate the cursor
         */
      
        PkmodelSQLiteHelper helper = new PkmodelSQLiteHelper(this);
        // One writable connection serves reads and writes alike, so the same object backs the
        // cursor and the insert, update and delete calls.
        dbModel = helper.getWritableDatabase();
        // Sorting by Drug fixes the order that the Previous and Next buttons walk. PopulateScreen
        // reads columns by position, so it depends on the column order SELECT * returns for this
        // table.
        modelCursor = dbModel.rawQuery("SELECT * FROM pkmodels ORDER BY Drug", null);
        // Lets the activity manage the cursor across its lifecycle.
        startManagingCursor(modelCursor);
        // Starts on the first model by name with the fields locked. With no rows, moveToFirst
        // fails and PopulateScreen leaves the fields as they are.
        modelCursor.moveToFirst();
        
        PopulateScreen(); 
        EnableEdit(false);
	}
	 	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflates the model menu whose items, Copy, Delete and Help, are handled in
    	// onOptionsItemSelected.
    	MenuInflater mInflater = getMenuInflater();
    	mInflater.inflate(R.menu.modelmenu, menu);
    	return true;
    } 
    
   	@Override
   	public void onDestroy(){
   		super.onDestroy();
   		// Closes the cursor before the database it reads from.
   		modelCursor.close();
   		dbModel.close();
   	}
    	
   	@Override
   	public void onConfigurationChanged(Configuration newConfig) { 
   	    // Adds nothing to the default handling.
   	    super.onConfigurationChanged(newConfig);
   	}
       
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
   		boolean result = true;
   		// Copy enters add mode but keeps the values on screen and clears only the name. The next
   		// save therefore inserts a new row with those values under whatever new name is typed.
   		if (item.getItemId()== R.id.mnuModelCopy) { 
   			// Non-focusable fields mean no edit is in progress, so a new action may start.
   			if (!txtModelName.isFocusable()){
   				EnableEdit(true);
   				IsAdding = true;
   				txtModelName.setText("");
   			} else {
   				getCustomToast("Current model is edit locked. Please save or cancel editing.");
   			}
	   	} else if (item.getItemId()==R.id.mnuModelDelete) {
   			if (!txtModelName.isFocusable()){
	   			// Deletion needs confirmation. Only Yes removes the row with current_id, the
	   			// record last shown; the screen then moves to the first model by name.
	   			new AlertDialog.Builder(this)
	   			.setMessage("Are you sure you wish to permanently delete this record?")
	   	        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	   	            public void onClick(DialogInterface dialog, int id) {
	   	            	dbModel.delete("pkmodels","_id="+current_id, null);
	   	            	// Refreshes the cursor after the delete and shows its first row.
	   	            	modelCursor.requery();
	   	 			    modelCursor.moveToFirst();
	   	 			    PopulateScreen();
	   	   	            getCustomToast("Current model deleted");
	   	 			   } })
	   	        .setNegativeButton("No", new DialogInterface.OnClickListener() {
	   	            // No only dismisses the dialog and changes nothing.
	   	            public void onClick(DialogInterface dialog, int id) {
	  	            } })
	   	       .create()
	   	       .show();	    	
   			} else {
   				getCustomToast("Current model is edit locked. Please save or cancel editing.");
   			}
	   	} else if (item.getItemId()==R.id.mnuModelHelp) { 		 
	   		// Opens the Help activity at the editor's page, named in the Help.term extra.
	   		Intent i = new Intent(this, Help.class);
	   		i.putExtra("Help.term", "model_editor.html");
	   		startActivity(i);
	   	} else {
		    // Any other item goes to the default handling, and its result is returned.
		    result = super.onOptionsItemSelected(item);
	   	}
	   	return result;
    } 
    
    /**
     * Shows a message for Toast.LENGTH_LONG in the custom_toast layout, with the text placed in
     * its toastText view. Every status and error message in this activity goes through here.
     */
    protected void getCustomToast(String message)
    {
      LayoutInflater li = getLayoutInflater();
      View toastlayout = li.inflate(R.layout.custom_toast,(ViewGroup) findViewById(R.id.toast_layout_root));
      TextView text = (TextView) toastlayout.findViewById(R.id.toastText);
      text.setText(message);
      Toast toast = new Toast(this);
      toast.setDuration(Toast.LENGTH_LONG);
      toast.setView(toastlayout);
      toast.show();
    }
    
    /**
     * Copies the cursor's current row into the fields and sets current_id to its _id. When the
     * condition is false, as with an empty cursor, nothing is read and the fields keep their text.
     */
    private void PopulateScreen(){
        if ((!modelCursor.isAfterLast()) || (!modelCursor.isBeforeFirst())){
        	// Column 0 is the _id; the remaining columns are read by position, 1 through 16.
        	current_id = modelCursor.getLong(0);
        	txtModelName.setText(modelCursor.getString(1));
        	// A Vd of 0.7 is shown as 0.70.
        	txtVd.setText(String.format(Locale.US, "%.2f", modelCursor.getFloat(2)));
        	txtVdCF.setText(String.format(Locale.US, "%.2f", modelCursor.getFloat(3)));
        	txtNonrenal.setText(String.format(Locale.US, "%.4f", modelCursor.getFloat(4)));
        	// Values are shown rounded, with a decimal point in any locale, and a save parses these
        	// strings back. Saving an unedited record therefore stores the rounded value: a Renal
        	// of 0.0012345 is shown and saved as 0.00123.
        	txtRenal.setText(String.format(Locale.US, "%.5f", modelCursor.getFloat(5)));
        	// Whole-number columns are read with getInt and shown without decimals, so an infusion
        	// time of 30 shows as 30.
        	txtInfTime.setText(String.format("%d", modelCursor.getInt(6)));
        	txtTgtPeak.setText(String.format(Locale.US, "%.1f", modelCursor.getFloat(7)));
        	txtPkPredict.setText(String.format("%d", modelCursor.getInt(8)));
        	txtTgtTrough.setText(String.format(Locale.US, "%.1f", modelCursor.getFloat(9)));
        	txtEIdose.setText(String.format(Locale.US, "%.1f", modelCursor.getFloat(10)));
        	txtPedDose.setText(String.format(Locale.US, "%.1f", modelCursor.getFloat(11)));
        	txtNeoDose.setText(String.format(Locale.US, "%.1f", modelCursor.getFloat(12)));
        	txtPedInterval.setText(String.format("%d", modelCursor.getInt(13)));
        	txtNeoInterval.setText(String.format("%d", modelCursor.getInt(14)));
        	// A stored 1 checks the box; any other value, 0 included, clears it.
        	short intTemp = modelCursor.getShort(15);
        	if (intTemp==1){
        		chkLevels.setChecked(true);
        	} else {
              	chkLevels.setChecked(false);
        	}
        	// A stored 1 selects the Kel option; any other value selects the Cl option.
        	intTemp = modelCursor.getShort(16);
        	if (intTemp==1){
               	radioCheckedKel.setChecked(true);
        	} else {
        		radioCheckedCl.setChecked(true);
        	}
        } 	
    }
    
    /**
     * Empties the fourteen text fields for a new record. The checkbox and the radio buttons keep
     * their current state, so a new model starts with the flags of the record shown before.
     */
    private void ClearText(){
        	txtModelName.setText("");
        	txtVd.setText("");
        	txtVdCF.setText("");
        	txtNonrenal.setText("");
        	txtRenal.setText("");
        	txtInfTime.setText("");
        	txtTgtPeak.setText("");
        	txtPkPredict.setText("");
        	txtTgtTrough.setText("");
        	txtEIdose.setText("");
        	txtPedDose.setText("");
        	txtNeoDose.setText("");
        	txtPedInterval.setText("");
        	txtNeoInterval.setText("");
    }
    
   
    
    /**
     * Steps back one row and shows it. It does nothing but warn when editing is in progress or the
     * first row is already on screen.
     */
    private OnClickListener onPrevClick = new OnClickListener() {
    	public void onClick(View v) {
    		if (!txtModelName.isFocusable()){ 
		    	// The isFirst check keeps moveToPrevious from leaving the cursor before the first
		    	// row.
		    	if (!modelCursor.isFirst()){
		    		modelCursor.moveToPrevious();
		    		PopulateScreen();
		    	} else {
		    		getCustomToast("First record displayed");
		    	}
	    	} else {
	    		getCustomToast("Current model is edit locked. Please save or cancel editing.");
	    	} 
    	} 
    }; 
    
    /**
     * Steps forward one row and shows it. It does nothing but warn when editing is in progress or
     * the last row is already on screen.
     */
    private OnClickListener onNextClick = new OnClickListener() {	
    	public void onClick(View v) {
    		if (!txtModelName.isFocusable()){ 
		    	// The isLast check keeps moveToNext from leaving the cursor past the last row.
		    	if (!modelCursor.isLast()){
		    		modelCursor.moveToNext();
		    		PopulateScreen();
		    	} else {
		    		getCustomToast("Last record displayed");
		    	}
	    	} else {
	            getCustomToast("Current model is edit locked. Please save or cancel editing.");
	    	} 
    	} 
    };

    /**
     * Unlocks the fields so the shown record can be changed in place. IsAdding false makes the
     * next save an update of current_id. Unlike the other buttons, it shows no message when
     * editing is already under way.
     */
    private OnClickListener onEditClick = new OnClickListener() {	
    	public void onClick(View v) {
    		if (!txtModelName.isFocusable()){ 
	    		EnableEdit(true);
	    	    IsAdding = false;   
	    	} 
    	} 
    };  
    /**
     * Unlocks and empties the text fields for a new record. current_id still names the last row
     * shown, but IsAdding makes the save insert instead of update.
     */
    private OnClickListener onAddClick = new OnClickListener() {	
    	public void onClick(View v) {
    		if (!txtModelName.isFocusable()){ 
		    	EnableEdit(true);
		    	IsAdding = true;
		    	ClearText();
	    	} else {
	            getCustomToast("Current model is edit locked. Please save or cancel editing.");
	    	}
    	} 
    };     
       
    /**
     * Acts only in edit mode. A failed validation or duplicate check stops the save and shows
     * errMessage; otherwise the row built by UpdateContent is inserted, or written over
     * current_id.
     */
    private OnClickListener onSaveClick = new OnClickListener() {	
    	public void onClick(View v) {
    		if (txtModelName.isFocusable()){ 
    			if (CheckModel()){
    				// One name per row is enforced here, and the lookup after the save finds the
    				// saved row by that name.
    				if (IsDuplicate(txtModelName.getText().toString())){
    			    	getCustomToast(errMessage);
    				} else {					
    					UpdateContent();
    					if (IsAdding) {
    						// The id returned by insert is not kept; the cursor is located
    						// afterwards by name instead.
    						dbModel.insert("pkmodels",null,updatedValues);
    						modelCursor.requery();
    						getCustomToast("New record added");
    					} else {
    		    		    // Only the row with current_id is changed: the record that was on
    		    		    // screen when editing began.
    		    		    String where="_id =" + current_id;
    		    		    dbModel.update("pkmodels",updatedValues, where, null);
    		    		    modelCursor.requery();
    	    	            getCustomToast("Current record updated");
    					}
    					// requery leaves the cursor before its first row: move it to the row with the
    					// saved name and show it, so current_id and navigation follow the saved model.
    					modelCursor.moveToFirst();
    					while (!modelCursor.getString(1).equals(updatedValues.getAsString("Drug"))) modelCursor.moveToNext();
    					// Shows the saved row as stored, with the rounding from UpdateContent
    					// applied, and updates current_id to it.
    					PopulateScreen();
    					// Relocks the fields, so navigation and the other buttons work again.
    					EnableEdit(false);
    		    		IsAdding = false;
    		    	} 
    			} else {
    		    	getCustomToast(errMessage);
    			} 	
    		} 
    	} 
    }; 
    
    /**
     * Discards unsaved edits by refilling the fields from the cursor's current row, then leaves
     * edit mode. After Add or Copy this shows the row the cursor was on. It runs whether or not an
     * edit was in progress.
     */
    private OnClickListener onReloadClick = new OnClickListener() {	
    	public void onClick(View v) {
    		PopulateScreen();
	    	EnableEdit(false);
	    	IsAdding = false;   
    	} 
    };     
    
    /**
     * Returns true only when every check passes; otherwise errMessage holds the reason for the
     * first failure. The order is: name not blank; then Renal, Vd, Target Peak, Target Trough and
     * infusion time parsed and above zero; then the other eight fields non-empty; last, trough not
     * above peak.
     */
    private boolean CheckModel(){
    	boolean blnTemp=false;
    	try {
    		 if (txtModelName.getText().length()==0){
    			 errMessage="Name cannot be left blank";
    		 } else if (txtRenal.getText().length()>0){
    			 // A Renal of 0 or -0.1 fails here. Text that is not a number makes Float.valueOf
    			 // throw, and the catch below handles that.
    			 if (Float.valueOf(txtRenal.getText().toString())<=0.0){
    				 errMessage="Invalid Renal constant";
    			 } else if (txtVd.getText().length()>0){
    				 if (Float.valueOf(txtVd.getText().toString())<=0.0){
    					 errMessage="Invalid Vd";
    				 } else if (txtTgtPeak.getText().length()>0){
    					 if (Float.valueOf(txtTgtPeak.getText().toString())<=0.0){
    						 errMessage="Invalid Target Peak";
    					 } else if (txtTgtTrough.getText().length()>0){
    						 if (Float.valueOf(txtTgtTrough.getText().toString())<=0.0){
    							 errMessage="Invalid Target Trough";
    						 } else if (txtInfTime.getText().length()>0){
    							 // Parsed as a float even though the column is whole-number, so
    							 // 30.5 passes here and is rounded later.
    							 if (Float.valueOf(txtInfTime.getText().toString())<=0.0){
    								 errMessage="Invalid infusion time";
    							 } else if (txtNonrenal.getText().length()==0){
    								 errMessage="Nonrenal constant cannot be left blank";
    							 } else if (txtVdCF.getText().length()==0){
    								 errMessage="Vd correction cannot be left blank";
    							 } else if (txtPkPredict.getText().length()==0){
    								 errMessage="Peak predict time cannot be left blank";
    							 } else if (txtEIdose.getText().length()==0){
    								 errMessage="Extended interval dose cannot be left blank";
    							 } else if (txtPedDose.getText().length()==0){
    								 errMessage="Pediatric dose cannot be left blank";
    							 } else if (txtNeoDose.getText().length()==0){
    								 errMessage="Neonatal dose cannot be left blank";
    							 } else if (txtPedInterval.getText().length()==0){
    								 errMessage="Pediatric interval cannot be left blank";
    							 } else if (txtNeoInterval.getText().length()==0){
    								 errMessage="Neonatal interval cannot be left blank";
    							 } else if (Float.valueOf(txtTgtTrough.getText().toString())>Float.valueOf(txtTgtPeak.getText().toString())){
    								 errMessage="Target trough must be less than target peak";
    							 } else {
    								 blnTemp=true;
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
 			    	 errMessage="Vd cannot be left blank";
 				 }
			} else {
				errMessage="Renal constant cannot be left blank";
			}
    	} catch (Exception ex){
    		errMessage="A value entered is not a valid number";
    		blnTemp=false;
    	}
     return blnTemp;
    }
    
    /**
     * errMessage is set up front so the caller can show it when this returns true. When adding,
     * any row with the same Drug is a duplicate. When editing, the record being saved (current_id)
     * is left out, so any other row with the name is a duplicate.
     */
    private boolean IsDuplicate(String DrugName){
    	boolean bolResult = false;
    	errMessage="Model name already exists";
   	   	// The name and id are bound as arguments rather than joined into the SQL, so quotes in a
   	   	// name need no escaping. Only the number of matching rows is used.
   	   	Cursor c = dbModel.rawQuery("SELECT * FROM pkmodels WHERE Drug = ? AND _id <> ?",
   	   			new String[] { DrugName, String.valueOf(IsAdding ? -1 : current_id) });
   	   	int numRows = c.getCount();
   	   	// Closed at once, since only the count is needed.
   	   	c.close();
   	   	if (numRows!=0){
   	   		bolResult = true;
   	   	}
    	return bolResult;
    }
      
    /**
     * Locks or unlocks editing. Text fields become focusable for key and touch input, the checkbox
     * and radio buttons are enabled, and labels turn white when editable and gray when locked. The
     * name field's focusable state then serves as the edit-lock test for every handler.
     */
    private void EnableEdit(boolean Enable){
    	txtModelName.setFocusable(Enable);
    	txtVd.setFocusable(Enable);                                              
    	txtVdCF.setFocusable(Enable);                                            
    	txtNonrenal.setFocusable(Enable);                                        
    	txtRenal.setFocusable(Enable);                                           
    	txtInfTime.setFocusable(Enable);                                         
    	txtTgtPeak.setFocusable(Enable);                                         
    	txtPkPredict.setFocusable(Enable);                                       
    	txtTgtTrough.setFocusable(Enable);                                       
    	txtEIdose.setFocusable(Enable);                                          
    	txtPedDose.setFocusable(Enable);                                         
    	txtNeoDose.setFocusable(Enable);                                         
    	txtPedInterval.setFocusable(Enable);                                     
    	txtNeoInterval.setFocusable(Enable);  
    	
    	// Touch focus has its own flag, so it is set as well for the fields to follow Enable when
    	// tapped.
    	txtModelName.setFocusableInTouchMode(Enable);
    	txtVd.setFocusableInTouchMode(Enable);                                              
    	txtVdCF.setFocusableInTouchMode(Enable);                                            
    	txtNonrenal.setFocusableInTouchMode(Enable);                                        
    	txtRenal.setFocusableInTouchMode(Enable);                                           
    	txtInfTime.setFocusableInTouchMode(Enable);                                         
    	txtTgtPeak.setFocusableInTouchMode(Enable);                                         
    	txtPkPredict.setFocusableInTouchMode(Enable);                                       
    	txtTgtTrough.setFocusableInTouchMode(Enable);                                       
    	txtEIdose.setFocusableInTouchMode(Enable);                                          
    	txtPedDose.setFocusableInTouchMode(Enable);                                         
    	txtNeoDose.setFocusableInTouchMode(Enable);                                         
    	txtPedInterval.setFocusableInTouchMode(Enable);                                     
    	txtNeoInterval.setFocusableInTouchMode(Enable); 
    	
    	// The flags and model-type options can change only in edit mode, like the text fields.
    	chkLevels.setEnabled(Enable);
    	radioCheckedKel.setEnabled(Enable);
    	radioCheckedCl.setEnabled(Enable);
    	
    	// The label colour is the visible cue for which mode is active.
    	if (Enable){
	    	lblModel.setTextColor(getResources().getColor(R.color.white));
	    	lblModelType.setTextColor(getResources().getColor(R.color.white));
	    	lblNonRenal.setTextColor(getResources().getColor(R.color.white));     
		    lblRenal.setTextColor(getResources().getColor(R.color.white)); 
	    	lblVd.setTextColor(getResources().getColor(R.color.white));                
	    	lblVdCF.setTextColor(getResources().getColor(R.color.white));              
	    	lblTargetPk.setTextColor(getResources().getColor(R.color.white));          
	    	lblTargetTr.setTextColor(getResources().getColor(R.color.white));            
	    	lblPkPredict.setTextColor(getResources().getColor(R.color.white));        
	    	lblEIdose.setTextColor(getResources().getColor(R.color.white));           
	    	lblPedDose.setTextColor(getResources().getColor(R.color.white));            
		    lblNeoDose.setTextColor(getResources().getColor(R.color.white));            
		    lblPedInterval.setTextColor(getResources().getColor(R.color.white));       
	    	lblNeoInterval.setTextColor(getResources().getColor(R.color.white));         
	    	lblInfTime.setTextColor(getResources().getColor(R.color.white));
    	} else {
           	lblModel.setTextColor(getResources().getColor(R.color.gray));
	    	lblModelType.setTextColor(getResources().getColor(R.color.gray));
	    	lblNonRenal.setTextColor(getResources().getColor(R.color.gray));     
		    lblRenal.setTextColor(getResources().getColor(R.color.gray)); 
	    	lblVd.setTextColor(getResources().getColor(R.color.gray));                
	    	lblVdCF.setTextColor(getResources().getColor(R.color.gray));              
	    	lblTargetPk.setTextColor(getResources().getColor(R.color.gray));          
	    	lblTargetTr.setTextColor(getResources().getColor(R.color.gray));            
	    	lblPkPredict.setTextColor(getResources().getColor(R.color.gray));        
	    	lblEIdose.setTextColor(getResources().getColor(R.color.gray));           
	    	lblPedDose.setTextColor(getResources().getColor(R.color.gray));            
		    lblNeoDose.setTextColor(getResources().getColor(R.color.gray));            
		    lblPedInterval.setTextColor(getResources().getColor(R.color.gray));       
	    	lblNeoInterval.setTextColor(getResources().getColor(R.color.gray));         
	    	lblInfTime.setTextColor(getResources().getColor(R.color.gray));
    	}
    }
    /**
     * Builds the row for insert or update. Clearing first keeps keys from an earlier save out of
     * this one. The whole-number columns take the entered value rounded, as CheckModel accepts
     * decimals: an infusion time of 30.5 is saved as 31.
     */
    private void UpdateContent(){
    	int intTemp=0;

    	updatedValues.clear();
    	// CheckModel has already passed, so none of these fields is blank when this runs.
    	updatedValues.put("Drug",txtModelName.getText().toString());
    	updatedValues.put("VD",Float.valueOf(txtVd.getText().toString()));
    	updatedValues.put("CF",Float.valueOf(txtVdCF.getText().toString()));
    	updatedValues.put("NonRenal",Float.valueOf(txtNonrenal.getText().toString()));
    	updatedValues.put("Renal",Float.valueOf(txtRenal.getText().toString()));
    	updatedValues.put("Infusion",Math.round(Float.valueOf(txtInfTime.getText().toString())));
    	updatedValues.put("TargetPeak",Float.valueOf(txtTgtPeak.getText().toString()));
    	updatedValues.put("PeakPredict",Math.round(Float.valueOf(txtPkPredict.getText().toString())));
    	updatedValues.put("TargetTr",Float.valueOf(txtTgtTrough.getText().toString()));
    	updatedValues.put("QDdose",Float.valueOf(txtEIdose.getText().toString()));
    	updatedValues.put("PedDose",Float.valueOf(txtPedDose.getText().toString()));
    	updatedValues.put("NeoDose",Float.valueOf(txtNeoDose.getText().toString()));
    	updatedValues.put("PedInt",Math.round(Float.valueOf(txtPedInterval.getText().toString())));
    	updatedValues.put("NeoInt",Math.round(Float.valueOf(txtNeoInterval.getText().toString())));
	    // Flags are stored as 1 for checked and 0 otherwise, the values PopulateScreen tests for.
	    if (chkLevels.isChecked()){intTemp=1;}
    	updatedValues.put("AllowLevels", intTemp);
	    // Reset so that CalcKel is 0 when Kel is not selected, whatever AllowLevels was.
	    intTemp=0;
	    if (radioCheckedKel.isChecked()){intTemp=1;}
    	updatedValues.put("CalcKel", intTemp);
    }
}
