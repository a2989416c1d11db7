/*
 * Keeps audio rows in one in-memory SQLite table, and every ContentProvider call maps onto that
 * table whatever Uri it is given. Scans come in through call("scan_file", path) and add a row with
 * fixed metadata. Queries, inserts, updates and deletes pass straight through to the table.
 */
package com.WelveRel.BabyMat;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * The phone's media store, for the audio files on its storage: what the app queries, updates and
 * deletes, and what its media scans add. Robolectric has none of its own.
 */
public class PhoneMediaStore extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// create(null) opens an in-memory database, so each provider instance starts empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT, title TEXT, _data TEXT,"
				+ " _display_name TEXT, duration INTEGER, album_id INTEGER, is_music INTEGER)");
		return true;
	}

	/** Scanning a file adds an audio file that is not there yet, as the platform's scanner does. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		// Any other method returns an empty Bundle. The scanned Uri, or null for a missing file,
		// goes under EXTRA_STREAM.
		if ("scan_file".equals(method)) {
			out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
		}
		return out;
	}

	private Uri scan(File file) {
		// A path already in the table returns its existing id, so scanning the same file twice
		// adds no second row.
		Cursor existing = db.query("audio", new String[] { "_id" }, "_data=?", new String[] { file.getAbsolutePath() }, null, null, null);
		try {
			if (existing.moveToFirst()) {
				return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, existing.getLong(0));
			}
		} finally {
			existing.close();
		}
		if (!file.exists()) {
			return null;
		}
		String name = file.getName();
		ContentValues values = new ContentValues();
		values.put("_data", file.getAbsolutePath());
		values.put("_display_name", name);
		// The title drops only the last extension: Goodnight.amr gives Goodnight, a.b.mp3 gives
		// a.b, and a name without a dot stays whole.
		values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
		values.put("artist", "<unknown>");
		// Every file gets one minute, matching the media info that start() gives the media player.
		values.put("duration", 60000);
		values.put("album_id", 0);
		values.put("is_music", 1);
		return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, db.insert("audio", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The Uri is ignored; every query reads the audio table.
		return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The Uri is ignored here too, and a null selection removes every row.
		return db.delete("audio", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("audio", values, selection, selectionArgs);
	}
}
