// Stand-in for the device's media library (MediaStore's audio table, authority "media"): it holds
// the rows inserted into it and answers a query with them; set to deny, it refuses every query
// with a SecurityException, as the device does for an app without the storage read permission.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import java.util.ArrayList;
import java.util.List;

public class MediaLibrary extends ContentProvider {

	private static final String[] COLUMNS = { Media._ID, Media.TITLE, Media.ARTIST, Media.DATA, Media.SIZE,
			Media.DURATION, Media.IS_MUSIC };

	public boolean deny;
	private final List<ContentValues> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * This stub ignores projection, selection and sort order and always returns every row, unlike
	 * MediaStore, which applies them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (deny) {
			throw new SecurityException("Permission Denial: reading " + uri + " requires android.permission.READ_EXTERNAL_STORAGE");
		}
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (ContentValues row : rows) {
			Object[] values = new Object[COLUMNS.length];
			for (int i = 0; i < COLUMNS.length; i++) {
				values[i] = row.get(COLUMNS[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.add(values);
		return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
	}

	@Override
	public String getType(Uri uri) {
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
