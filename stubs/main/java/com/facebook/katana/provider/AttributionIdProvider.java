package com.facebook.katana.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.UUID;

/**
 * Stand-in for the Facebook app's attribution-id content provider (not the app's code). The host
 * registers it under the authority com.facebook.katana.provider.AttributionIdProvider. A query
 * gives one row whose "aid" column holds this device's attribution id, made on the first query
 * and kept in the provider's preferences.
 */
public class AttributionIdProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SharedPreferences preferences = getContext().getSharedPreferences("attribution", Context.MODE_PRIVATE);
		String aid = preferences.getString("aid", null);
		if (aid == null) {
			aid = UUID.randomUUID().toString();
			preferences.edit().putString("aid", aid).commit();
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { "aid" });
		cursor.addRow(new Object[] { aid });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("The attribution id is read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The attribution id is read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The attribution id is read only");
	}
}
