/*
 * Stand-in for the media store of the Android versions this shell targets (SDK 22), which takes a
 * file's path (_data) in a new row; the host's own media store follows Android 15's rules and
 * refuses it. Keeps the rows it is given and answers each insert with the new row's URI. The
 * framework's file-to-content conversion for an app of that target ("scan_file") adds a row the
 * same way. Tests register it for the "media" authority.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

	public final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Bundle call(String method, String path, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			ContentValues file = new ContentValues();
			file.put(MediaStore.MediaColumns.DATA, path);
			out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), file));
		}
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return null;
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
