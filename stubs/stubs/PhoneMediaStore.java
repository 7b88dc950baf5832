/*
 * Stand-in for the phone's media store (Android's MediaProvider), which Robolectric does not have:
 * a ContentProvider for the authority "media", registered by register(). It answers the
 * "scan_file" call, which Android makes when an app with an old target SDK hands a file:// uri to
 * another app (the camera's EXTRA_OUTPUT): the file is taken into the store and its uri
 * content://media/external/file/<id> answered. The app that gets the uri reads and writes the file
 * through it (openFile).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PhoneMediaStore extends ContentProvider {
	/** The paths of the files in the store; a file's id is its place in the list, from 1. */
	private static final List<String> files = new ArrayList<String>();

	/** Registers the store for this phone (once per app start). */
	public static void register() {
		files.clear();
		Robolectric.buildContentProvider(PhoneMediaStore.class).create(MediaStore.AUTHORITY);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return super.call(method, arg, extras);
		}
		synchronized (files) {
			if (!files.contains(arg)) {
				files.add(arg);
			}
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", files.indexOf(arg) + 1));
			return out;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int id = (int) ContentUris.parseId(uri);
		synchronized (files) {
			if (id < 1 || id > files.size()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(files.get(id - 1)), ParcelFileDescriptor.parseMode(mode));
		}
	}

	@Override
	public boolean onCreate() {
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
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
