/*
 * Holds one row of the pkmodels table as fields that default to zero or an empty string, plus the
 * database access for that table. Static queries return cursors for listing models, and getById
 * loads a single row by _id through loadFrom. loadFrom copies every column of the cursor's current
 * row into the fields via the setters. saveNew inserts the fields as a new row, while update
 * overwrites the row with a given _id. A typical flow is getById or new, then setters, then
 * saveNew or update.
 */
package com.selderex.abpk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Pkmodel {
	/*
	 * Model information to persist or retrieve
	 */
	private String Drug = "";
	private float VD = 0;
	private float CF = 0; 
	private float NonRenal = 0;
	private float Renal = 0;
	/**
	 * The short fields map to INTEGER columns and the float fields to REAL columns in the table
	 * schema.
	 */
	private short Infusion = 0;
	private float TargetPeak = 0;
	private short PeakPredict = 0;
	private float TargetTr = 0;
	private float QDdose = 0;
	private float PedDose = 0;
	private float NeoDose = 0;
	private short PedInt = 0;
	private short NeoInt = 0;
	private short AllowLevels = 0;
	private short CalcKel = 0;
	
	
	/*
	 * Use as intent extra to transmit current model
	 */
	public static final String ID_EXTRA = "selderex.abpk._ID";
	
	/*
	 * Static methods to fetch models into list
	 */
	static Cursor getAll(SQLiteDatabase db) {
		// Returns every column of all rows sorted by Drug name; the caller owns the cursor and
		// must close it.
		return (db.rawQuery("SELECT * FROM pkmodels ORDER BY Drug", null));
	}
	
	static Cursor getModelNames(SQLiteDatabase db) {
		// Fetches only the key and name columns, still sorted by Drug, for cases that need a list
		// of choices rather than full models.
		return (db.rawQuery("SELECT _id, Drug FROM pkmodels ORDER BY Drug", null));
	}
	
	static Pkmodel getById(String id, SQLiteDatabase db) {
		// The id is passed as a bound argument instead of being concatenated into the SQL.
		String[] args = { id };
		Cursor c =
		db.rawQuery("SELECT * FROM pkmodels WHERE _id=?", args);
		
		// Moves to the single matching row before reading, because a new cursor starts before the
		// first row.
		c.moveToFirst();
		Pkmodel result = new Pkmodel().loadFrom(c);
		// The values are already copied into the Pkmodel, so the returned object does not depend
		// on the closed cursor.
		c.close();
		return (result);
		
	}
	/*
	 * Methods to load model values from DB into class
	 */
	
	Pkmodel loadFrom(Cursor c) {
		// Each column is found by name, so the column order of SELECT * does not matter; the
		// cursor must already be on a row, and the method returns this so it can be chained after
		// new.
		setDrug(c.getString(c.getColumnIndex("Drug")));
		setVD(c.getFloat(c.getColumnIndex("VD")));
		setCF(c.getFloat(c.getColumnIndex("CF")));
		setNonRenal(c.getFloat(c.getColumnIndex("NonRenal")));
		setRenal(c.getFloat(c.getColumnIndex("Renal")));
		setInfusion(c.getShort(c.getColumnIndex("Infusion")));
		setTargetPeak(c.getFloat(c.getColumnIndex("TargetPeak")));
		setPeakPredict(c.getShort(c.getColumnIndex("PeakPredict")));
		setTargetTr(c.getFloat(c.getColumnIndex("TargetTr")));
		setQDdose(c.getFloat(c.getColumnIndex("QDdose")));
		setPedDose(c.getFloat(c.getColumnIndex("PedDose")));
		setNeoDose(c.getFloat(c.getColumnIndex("NeoDose")));
		setPedInt(c.getShort(c.getColumnIndex("PedInt")));
		setNeoInt(c.getShort(c.getColumnIndex("NeoInt")));
		setAllowLevels(c.getShort(c.getColumnIndex("AllowLevels")));
		setCalcKel(c.getShort(c.getColumnIndex("CalcKel")));	
		return (this);
	}
	
	/*
	 * Get/Set Methods for model fields
	 */
	public void setTargetTr(float TargetTr) {
		this.TargetTr = TargetTr;
	}
	public float getTargetTr() {
		return TargetTr;
	}
	public void setTargetPeak(float TargetPeak) {
			this.TargetPeak = TargetPeak;
		}
	public float getTargetPeak() {
			return TargetPeak;
	}
	public void setRenal(float Renal) {
		this.Renal = Renal;
	}
	public float getRenal() {
		return Renal;
	}
	public void setQDdose(float QDdose) {
		this.QDdose = QDdose;
	}
	public float getQDdose() {
		return QDdose;
	}
	public void setPedInt(short PedInt) {
		this.PedInt = PedInt;
	}
	public short getPedInt() {
		return PedInt;
	}
	public void setPedDose(float PedDose) {
		this.PedDose = PedDose;
	}
	public float getPedDose() {
		return PedDose;
	}
	public void setPeakPredict(short PeakPredict) {
	this.PeakPredict = PeakPredict;
	}
	public short getPeakPredict() {
		return PeakPredict;
	}
	public void setNonRenal(float NonRenal) {
		this.NonRenal = NonRenal;
	}
	public float getNonRenal() {
		return NonRenal;
	}
	public void setNeoInt(short NeoInt) {
		this.NeoInt = NeoInt;
	}
	public float getNeoInt() {
		return NeoInt;
	}
	public void setNeoDose(float NeoDose) {
		this.NeoDose = NeoDose;
	}
	public float getNeoDose() {
		return NeoDose;
	}
	public void setInfusion(short Infusion) {
		this.Infusion = Infusion;
	}
	public short getInfusion() {
		return Infusion;
	}
	public void setDrug(String Drug) {
		this.Drug = Drug;
	}
	public String getDrug() {
		return Drug;
	}
	public void setVD(float VD) {
		this.VD = VD;
	}
	public float getVD() {
		return VD;
	}
	public void setCalcKel(short CalcKel) {
		this.CalcKel = CalcKel;
	}
	public short getCalcKel() {
		return CalcKel;
	}
	public void setCF(float CF) {
		this.CF = CF;
	}
	public float getCF() {
		return CF;
	}
	public void setAllowLevels(short AllowLevels) {
		this.AllowLevels = AllowLevels;
	}
	public short getAllowLevels() {
		return AllowLevels;
	}

	
	/*
	 * Update or insert model from form data
	 */
	void saveNew(SQLiteDatabase db) {
		// Every field except _id goes into the values, so SQLite assigns a new key through the
		// AUTOINCREMENT column.
		ContentValues cv = new ContentValues();
		
		cv.put("Drug", Drug);
		cv.put("VD", VD);
		cv.put("CF", CF);
		cv.put("NonRenal", NonRenal);
		cv.put("Renal", Renal);
		cv.put("Infusion", Infusion);
		cv.put("TargetPeak", TargetPeak);
		cv.put("PeakPredict", PeakPredict);
		cv.put("TargetTr", TargetTr);
		cv.put("QDdose", QDdose);
		cv.put("PedDose", PedDose);
		cv.put("NeoDose", NeoDose);
		cv.put("PedInt", PedInt);
		cv.put("NeoInt", NeoInt);
		cv.put("AllowLevels", AllowLevels);
		cv.put("CalcKel", CalcKel);
		
		// The second argument names the column SQLite may set to NULL if the values are empty;
		// here they always hold 16 entries.
		db.insert("pkmodels", "Drug", cv);
	}
	
	/**
	 * Writes the same 16 columns to the row whose _id matches; if no row matches, nothing changes.
	 */
	void update(String id, SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		String[] args = { id };
		
		cv.put("Drug", Drug);
		cv.put("VD", VD);
		cv.put("CF", CF);
		cv.put("NonRenal", NonRenal);
		cv.put("Renal", Renal);
		cv.put("Infusion", Infusion);
		cv.put("TargetPeak", TargetPeak);
		cv.put("PeakPredict", PeakPredict);
		cv.put("TargetTr", TargetTr);
		cv.put("QDdose", QDdose);
		cv.put("PedDose", PedDose);
		cv.put("NeoDose", NeoDose);
		cv.put("PedInt", PedInt);
		cv.put("NeoInt", NeoInt);
		cv.put("AllowLevels", AllowLevels);
		cv.put("CalcKel", CalcKel);
		
		db.update("pkmodels", cv, "_id=?", args);
	}
	
}
