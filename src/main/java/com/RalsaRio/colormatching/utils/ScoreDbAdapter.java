package com.RalsaRio.colormatching.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local score database: one row per finished round, keyed by the flat type index.
 */
public class ScoreDbAdapter {

	private static final String DATABASE_NAME = "scores.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "scores";
	public static final String KEY_TYPE = "type";
	public static final String KEY_SCORE = "score";

	private static final String DATABASE_CREATE = "create table " + TABLE
			+ " (_id integer primary key autoincrement, " + KEY_TYPE
			+ " integer not null, " + KEY_SCORE + " integer not null);";

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public ScoreDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/** Opens for writing when writable is true, else for reading. */
	public ScoreDbAdapter open(boolean writable) {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = writable ? mDbHelper.getWritableDatabase() : mDbHelper.getReadableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public long insertScore(int type, int score) {
		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, type);
		values.put(KEY_SCORE, score);
		return mDb.insert(TABLE, null, values);
	}

	/**
	 * The mode's best score, or 0 when it has none: the lowest for category 0, whose scores are
	 * times, the highest for every other category.
	 */
	public int fetchBestScore(int type, int cat) {
		String best = cat == 0 ? "min" : "max";
		Cursor cursor = mDb.rawQuery("select " + best + "(" + KEY_SCORE + ") from " + TABLE
				+ " where " + KEY_TYPE + " = ?", new String[] { String.valueOf(type) });
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/** One row per mode played: the count of its rounds in column 0, its type in column 1. */
	public Cursor fetchCount() {
		return mDb.rawQuery("select count(*), " + KEY_TYPE + " from " + TABLE + " group by "
				+ KEY_TYPE, null);
	}
}
