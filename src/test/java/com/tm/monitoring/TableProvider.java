/*
 * Backs a test content provider with one table in an in-memory SQLite database, created in
 * onCreate from the name and column definitions a subclass passes in. Queries read that table
 * whatever the URI, and inserts notify observers of the given URI. Delete and update change
 * nothing and report 0.
 */
package com.tm.monitoring;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Plays one of the phone's content providers in the tests: one table of an in-memory database
 * that notifies its observers on insert.
 */
public abstract class TableProvider extends ContentProvider {
	private final String table;
	private final String columns;
	private SQLiteDatabase db;

	protected TableProvider(String table, String columns) {
		this.table = table;
		this.columns = columns;
	}

	@Override
	public boolean onCreate() {
		// A null path makes SQLite create an in-memory database, so each provider instance starts
		// empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + table + "(" + columns + ")");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		return qb.query(db, projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table, null, values);
		// Without this notification, content observers registered for the URI would not see the
		// new row.
		getContext().getContentResolver().notifyChange(uri, null);
		// db.insert returns -1 on failure, and that value would then be appended as the id.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
