// Part of the Android host stand-in: the device's media provider, for what the game asks of it.
// Each row is the values it was given; insert and scan_file (Android's scan of a file:// Uri handed
// to another app) add a row and answer its Uri, query answers a row's columns, getType its MIME type.
package com.ralrerio.Shatoetry.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class HostMediaProvider extends ContentProvider
{
	private final List<ContentValues> mRows = new ArrayList<>();

	@Override
	public boolean onCreate()
	{
		return true;
	}

	private ContentValues row(Uri uri)
	{
		return mRows.get((int) ContentUris.parseId(uri) - 1);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		mRows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, mRows.size());
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras)
	{
		ContentValues file = new ContentValues();
		file.put(MediaStore.MediaColumns.DATA, arg);
		Bundle result = new Bundle();
		result.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), file));
		return result;
	}

	/**
	 * Selection, its arguments and sort order are ignored: the Uri's id alone picks the one row,
	 * whereas Android's media provider filters by the selection.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(projection);
		MatrixCursor.RowBuilder row = cursor.newRow();
		for (String column : projection)
			row.add(row(uri).get(column));
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	/**
	 * Changes nothing and answers 0, unlike Android's media provider, which updates the matching
	 * rows; delete below does likewise.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
