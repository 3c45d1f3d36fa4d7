/*
 * Plays the device's media store for the tests. Each inserted image gets the next id, counting
 * from 1, and an empty file IMG_<id>.jpg in the app's cache folder. query answers that file's path
 * in the DATA column, openFile opens the file, and delete removes both the entry and the file. Ids
 * are never reused, so an image added after a delete still gets a fresh number.
 */
package com.lorrora.m2mobile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The device's part: the images of the media store, each a file in the app's cache folder. */
public class DeviceMediaStore extends ContentProvider
{
	/**
	 * An id missing from this map is an image that is not in the store, or has left it.
	 */
	private final Map<Long, File> images = new HashMap<>();
	private long nextId = 1;

	@Override
	public boolean onCreate()
	{
		return true;
	}

	/** A picture already on the device, as the gallery would hand it over. */
	public Uri addImage(byte[] content) throws IOException
	{
		Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		// insert has already created the empty file, so the file on disk ends up holding exactly
		// these bytes.
		java.nio.file.Files.write(images.get(ContentUris.parseId(uri)).toPath(), content);
		return uri;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// The first image gets id 1 and the file IMG_1.jpg, the path the tests expect.
		long id = nextId++;
		images.put(id, new File(getContext().getCacheDir(), "IMG_" + id + ".jpg"));
		try
		{
			images.get(id).createNewFile();
		}
		catch (IOException e)
		{
			return null;
		}
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
	{
		return ParcelFileDescriptor.open(images.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// An unknown or deleted id gives a cursor with no rows.
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		File file = images.get(ContentUris.parseId(uri));
		if (file != null)
			cursor.addRow(new Object[] { file.getPath() });
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		File file = images.remove(ContentUris.parseId(uri));
		// Returns 1 only when the entry existed and its file was deleted. The entry leaves the map
		// either way.
		return file != null && file.delete() ? 1 : 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return "image/jpeg";
	}
}
