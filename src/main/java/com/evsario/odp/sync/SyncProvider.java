package com.evsario.odp.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The provider behind the sync adapter's content authority. Android runs a sync adapter only
 * when a provider holds its authority; the synced data lives in the app's file cache, so this one
 * serves no rows.
 */
public class SyncProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Returning true reports the provider as loaded, which the sync adapter's authority needs.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
