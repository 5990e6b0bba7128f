/*
 * Opens pkmodels.db and ensures the pkmodels table exists, seeded with eight default drug models.
 * SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when the stored
 * version is below SCHEMA_VERSION. onUpgrade drops the table and calls onCreate again, so rows
 * added or edited by the user are lost on any version bump.
 */
package com.selderex.abpk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PkmodelSQLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "pkmodels.db";
	// Add 1 to this whenever model definition changes or new default models are added
	private static final int SCHEMA_VERSION = 1;
	
	public PkmodelSQLiteHelper (Context context) {
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		//Look for model table
		Cursor c = db.rawQuery("Select name FROM sqlite_master "
							    + "WHERE type='table' AND name='pkmodels'", null);
		try
		{
		  //If the table is missing, create it and fill in the default models
		  if (c.getCount()==0) {
		    // The column order here must match the positional VALUES lists below, which give no
		    // column names.
		    db.execSQL("CREATE TABLE pkmodels (_id INTEGER PRIMARY KEY AUTOINCREMENT, Drug TEXT, VD REAL, CF REAL, NonRenal REAL, Renal REAL," +
		            "Infusion INTEGER, TargetPeak REAL, PeakPredict INTEGER, TargetTr REAL, QDdose REAL, PedDose REAL, NeoDose REAL, PedInt INTEGER, NeoInt INTEGER, " +
		            "AllowLevels INTEGER, CalcKel INTEGER);");		    
		    // Each row sets its _id explicitly as 1 to 8, so later inserts through AUTOINCREMENT
		    // continue from 9.
		    db.execSQL("INSERT INTO pkmodels VALUES(1, 'Amikacin', 0.27, 0.4, 0.01, 0.0024, 60, 25, 0, 4, 15, 7.5, 7.5, 12, 12, 1, 1);");
		    db.execSQL("INSERT INTO pkmodels VALUES(2, 'Aztreonam', 0.14, 1, 0.116, 0.0023, 30, 90, 0, 9, 0, 30, 30, 8, 12, 0, 1);");
		    db.execSQL("INSERT INTO pkmodels VALUES(3, 'Ceftazidime', 0.24, 1, 0.028, 0.0034, 30, 60, 0, 6, 0, 30, 30, 8, 12, 0, 1);");
		    db.execSQL("INSERT INTO pkmodels VALUES(4, 'Gentamicin', 0.27, 0.4, 0.01, 0.0024, 60, 6, 0, 1, 5, 2.5, 2.5, 8, 12, 1, 1);");
		    db.execSQL("INSERT INTO pkmodels VALUES(5, 'Netilmicin', 0.27, 0.4, 0.01, 0.0024, 60, 6, 0, 1, 5, 2.5, 2.5, 8, 12, 1, 1);");
		    db.execSQL("INSERT INTO pkmodels VALUES(6, 'Tobramycin', 0.27, 0.4, 0.01, 0.0024, 60, 6, 0, 1, 5, 2.5, 2.5, 8, 12, 1, 1);");
		    db.execSQL("INSERT INTO pkmodels VALUES(7, 'Vancomycin normal', 0.7, 1, 0.0, 0.065, 60, 30, 60, 15, 0, 15, 15, 8, 12, 1, 0);");
		    db.execSQL("INSERT INTO pkmodels VALUES(8, 'Vancomycin outlier', 0.7, 1, 0.0, 0.0008, 60, 30, 60, 15, 0, 15, 15, 8, 12, 1, 1);");
		  } 
		}
		finally
		{
		  // The cursor is closed in finally, so it is released even if a CREATE or INSERT throws.
		  c.close(); 
		}
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("PKmodel", "Upgrading database, which will destroy all old data");
		// After the drop, the catalog check in onCreate finds no table, so the defaults are
		// recreated from scratch.
		db.execSQL("DROP TABLE IF EXISTS pkmodels");
		onCreate(db);
		
	}

}
