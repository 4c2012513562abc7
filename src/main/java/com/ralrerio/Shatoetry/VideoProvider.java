/*
 * Lets other apps read files from this app's files directory through content URIs. openFile allows
 * only read mode and keeps just the last name of the path. getType guesses the MIME type from the
 * extension. Query, insert, delete and update change nothing.
 */
package com.ralrerio.Shatoetry;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Serves the files of the app's files dir, read-only, as content://com.ralrerio.Shatoetryprov/NAME,
 * so that another app can attach the video the native side made.
 */
public class VideoProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// Every mode except exactly "r", including "rw" and "w", is refused.
		if (!"r".equals(mode))
		{
			throw new FileNotFoundException("Read-only: " + uri);
		}
		// Only the name: nothing outside the files dir
		File file = new File(getContext().getFilesDir(), new File(uri.getLastPathSegment()).getName());
		// If the named file does not exist, open throws FileNotFoundException.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri)
	{
		// Returns null when the extension is not recognised.
		return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Returns no rows; the provider holds no table.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
