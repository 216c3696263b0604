/*
 * Keeps picture rows in one static list shared by the static add helpers and every provider
 * instance, so rows added in a test are what the app's queries, file opens and deletes see.
 * install must run first in each test to clear the rows and register the provider. Each row is an
 * {id, path, date added, MIME type} array.
 */
package org.vellenor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * The host's media store for tests and the start: picture rows with real JPEG files on disk,
 * served under the "media" authority, newest first, honouring a "limit N" in the sort order, and
 * their files (from which the host makes thumbnails); a picture's rows are deleted by its file.
 */
public class MediaProvider extends ContentProvider {
	/**
	 * Static, so rows added before the app queries are visible to whichever instance the resolver
	 * uses.
	 */
	private static final List<Object[]> rows = new ArrayList<Object[]>();

	/** Registers the provider and empties it. */
	public static void install() {
		rows.clear();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/** Writes a w x h JPEG of one colour and adds it; returns its content Uri. */
	public static Uri addPicture(File file, int w, int h, int color, long added) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A single colour fills the whole bitmap, so any decoded pixel shows which picture it came
		// from.
		bitmap.eraseColor(color);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return addFile(file, added);
	}

	/** Adds a row for a file as it is; returns its content Uri. */
	public static Uri addFile(File file, long added) {
		// Ids are one more than the current row count, so the first three adds get 1, 2 and 3.
		long id = rows.size() + 1;
		rows.add(new Object[] {id, file.getPath(), added, "image/jpeg"});
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE});
		List<Object[]> sorted = new ArrayList<Object[]>(rows);
		// Newest first by the date column; List.sort is stable, so rows with equal dates keep
		// insertion order.
		sorted.sort((a, b) -> Long.compare((Long) b[2], (Long) a[2]));
		Matcher limit = Pattern.compile("limit (\\d+)").matcher(sort == null ? "" : sort);
		// A sort order ending in "limit 9" gives max 9; without a limit every row is returned.
		int max = limit.find() ? Integer.parseInt(limit.group(1)) : Integer.MAX_VALUE;
		String last = uri.getLastPathSegment();
		for (Object[] row : sorted) {
			// A numeric last segment, as on a Uri from addFile, selects only that id; the table
			// Uri ends in "media" and returns all rows.
			boolean one = last.matches("\\d+");
			if ((!one || row[0].toString().equals(last)) && cursor.getCount() < max) {
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	/** The picture's file, as the media store serves it (thumbnails are made from it). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		for (Object[] row : rows) {
			// Matched by id alone, and the file is opened read-only whatever mode is asked; an
			// unknown id throws below.
			if (row[0].toString().equals(uri.getLastPathSegment())) {
				return ParcelFileDescriptor.open(new File((String) row[1]), ParcelFileDescriptor.MODE_READ_ONLY);
			}
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/** Deletes the picture rows of a file: selection "_data = ?" on the pictures' Uri. */
	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Any other Uri or selection deletes nothing and returns 0.
		if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || !(MediaStore.Images.Media.DATA + " = ?").equals(selection)) {
			return 0;
		}
		int before = rows.size();
		// Every row with exactly that path is removed, so deleting p9 leaves its copy, which has
		// another path.
		rows.removeIf(row -> row[1].equals(args[0]));
		return before - rows.size();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
