/*
 * Stores the app's settings in a single row of a SQLite table. onCreate makes the table and
 * inserts that row with defaults. The getters read one column from the first row, and the updaters
 * rewrite that column. Booleans are stored as 1 or 0 and read back by comparing text.
 */
package com.sollavex.easyshare.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollavex.easyshare.util.Config;

/**
 * Keeps the settings in one row of the setting table, created with Config's defaults.
 */
public class DBHelper extends SQLiteOpenHelper {
	
	private static final String TABLE = "setting";
	private static final String TRANS_MAX_SIZE = "trans_max_size";
	private static final String DEVICE_NAME = "device_name";
	private static final String SOUND_PLAY = "sound_play";
	private static final String VIBRATE = "vibrate";
	private static final String SAVE_FOLDER = "save_folder";

	public DBHelper(Context context) {
		super(context, "easyshare.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (" + TRANS_MAX_SIZE + " INTEGER, " + DEVICE_NAME + " TEXT, "
				+ SOUND_PLAY + " INTEGER, " + VIBRATE + " INTEGER, " + SAVE_FOLDER + " TEXT)");
		// Defaults: max size 50, an empty device name, sound and vibrate off (0), and
		// Config.appName as the save folder.
		db.execSQL("INSERT INTO " + TABLE + " VALUES (?, ?, ?, ?, ?)", new Object[] {
				50, "", 0, 0, Config.appName });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
	
	private String get(String column) {
		Cursor c = getReadableDatabase().query(TABLE, new String[] { column }, null, null, null, null, null);
		try {
			// onCreate inserts the row and nothing here deletes rows, so the first row is the
			// settings row.
			c.moveToFirst();
			return c.getString(0);
		} finally {
			c.close();
		}
	}
	
	private void update(String column, Object value) {
		// There is no WHERE clause, so the column changes in every row, which here is the single
		// settings row. The value is bound as a parameter, not spliced into the SQL.
		getWritableDatabase().execSQL("UPDATE " + TABLE + " SET " + column + " = ?", new Object[] { value });
	}
	
	public int getTransMaxSize() {
		return Integer.parseInt(get(TRANS_MAX_SIZE));
	}
	
	public String getDeviceName() {
		return get(DEVICE_NAME);
	}
	
	public boolean isSoundPlayEnable() {
		// getString on the INTEGER column gives "1" for a stored 1, so updateSoundPlayEnable(true)
		// reads back as true and a stored 0 as false.
		return "1".equals(get(SOUND_PLAY));
	}
	
	public boolean isVibrateEnable() {
		return "1".equals(get(VIBRATE));
	}
	
	public String getSaveFolderName() {
		return get(SAVE_FOLDER);
	}
	
	public void updateTransMaxSize(int size) {
		update(TRANS_MAX_SIZE, size);
	}
	
	public void updateDeviceName(String deviceName) {
		update(DEVICE_NAME, deviceName);
	}
	
	public void updateSoundPlayEnable(boolean enable) {
		update(SOUND_PLAY, enable ? 1 : 0);
	}
	
	public void updateVibrateEnable(boolean enable) {
		update(VIBRATE, enable ? 1 : 0);
	}
	
	public void updateSaveFolderName(String folderName) {
		update(SAVE_FOLDER, folderName);
	}
}
