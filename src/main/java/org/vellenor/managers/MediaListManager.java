/*
 * Builds in-memory lists of JPEG and PNG pictures from the external MediaStore and lets callers
 * look up or delete entries by file path. A single instance, made by getInstance with the first
 * context it receives, owns two lists. makeList fills the full list and makeListmin fills a list
 * of at most nine newest entries; listSort orders each newest first and strips adjacent same-name
 * files. getList and getListMin return the live lists, so they stay empty until the matching make
 * method runs, and later rebuilds or deletions show through them.
 */
package org.vellenor.managers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaListManager {
    public static final String TAG = MediaListManager.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false;


    /**
     * One picture row: the MediaStore _ID, the file path and DATE_ADDED, with mediatype always
     * "image" and duration always "0".
     */
    public static class MovieListItem {
        public long id;
        public String path;
        public String mediatype;
        public String duration;
        public long added;

        public MovieListItem(String path, long id, String mediatype, String duration, long added) {
            this.id = id;
            this.path = path;
            this.mediatype = mediatype;
            this.duration = duration;
            this.added = added;
        }
    }

    private static MediaListManager mMovieListManager;
    private static Context mContext;
    private ArrayList<MovieListItem> mMediaList = new ArrayList<MovieListItem>();
    private ArrayList<MovieListItem> mMediaListMin = new ArrayList<MovieListItem>();

    private MediaListManager() {
    }

    /**
     * The context is kept only on first creation; contexts passed on later calls are ignored.
     */
    public static MediaListManager getInstance(Context context) {
        if (mMovieListManager == null) {
            mMovieListManager = new MediaListManager();
            mContext = context;
        }
        return mMovieListManager;
    }

    public List<MovieListItem> getList() {
        return mMediaList;
    }

    public List<MovieListItem> getListMin() {
        return mMediaListMin;
    }

    public void makeList() {
        // Cleared first so that each rebuild replaces the list rather than appending to it.
        mMediaList.clear();
        ContentResolver cr = mContext.getContentResolver();

        String[] imageSelectionArgs = new String[]{"image/jpeg", "image/png"};
        Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Images.Media.MIME_TYPE + " = ? or " + MediaStore.Images.Media.MIME_TYPE + " = ?",
                imageSelectionArgs,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cur != null)
        {
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                String path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                long id = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                long added = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
                MovieListItem data = new MovieListItem(path, id, "image", "0", added);
                mMediaList.add(data);
                cur.moveToNext();
            }
            cur.close();
        }
        listSort(mMediaList);
    }

    public void makeListmin() {
        mMediaListMin.clear();
        ContentResolver cr = mContext.getContentResolver();
        // The " limit 9" appended to the sort order caps the query at nine rows, the most recently
        // added ones.
        Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Images.Media.MIME_TYPE + " = ? or " + MediaStore.Images.Media.MIME_TYPE + " = ?",
                new String[] {"image/jpeg", "image/png"},
                MediaStore.Images.Media.DATE_ADDED + " DESC limit 9");
        if (cur != null)
        {
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                String path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                long id = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                long added = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
                MovieListItem data = new MovieListItem(path, id, "image", "0", added);
                mMediaListMin.add(data);
                cur.moveToNext();
            }
            cur.close();
        }
        listSort(mMediaListMin);
    }

    private static class MovieComparator implements Comparator<MovieListItem> {
        @Override
        public int compare(final MovieListItem p1, final MovieListItem p2) {
            // Negating the difference sorts in descending added order: added 200 against 100 gives
            // -100, so the newer item comes first.
            return (int) -(p1.added - p2.added);
        }
    }

    private void listSort(ArrayList<MovieListItem> list) {
        Collections.sort(list, new MovieComparator());

        // Each call removes one duplicate and restarts the scan, so the loop runs until a full
        // pass finds none.
        while (dupFileRemove(list)) {

        }
    }

    // Removes from list the first entry whose file name equals that of the next entry
    private boolean dupFileRemove(ArrayList<MovieListItem> list) {
        boolean ret;
        int filecount = list.size();
        for (int i = 0; i < (filecount - 1); i++) {
            MovieListItem p1 = list.get(i);
            MovieListItem p2 = list.get(i + 1);

            // Only the part after the last '/' is compared, so /a/IMG_1.jpg and /b/IMG_1.jpg count
            // as duplicates, and the earlier one in sorted order is removed. Only neighbours are
            // compared, so same-name files with other entries between them both stay.
            int x = p1.path.lastIndexOf('/');
            String f1 = p1.path.substring(x + 1);
            x = p2.path.lastIndexOf('/');
            String f2 = p2.path.substring(x + 1);
            if (0 == f1.compareTo(f2)) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    public void deleteWithPath(String path) {
        MovieListItem finditem = null;

        if (null == path) return;
        // Looks up the list entry first because its MediaStore id is needed to delete the
        // thumbnails.
        for (int i = 0; i < mMediaList.size(); i++) {
            MovieListItem item = mMediaList.get(i);
            if (path.equals(item.path)) {
                finditem = item;
                break;
            }
        }
        // The list holds pictures (makeList), so the picture and its thumbnails leave the image store.
        ContentResolver cr = mContext.getContentResolver();
        String where = MediaStore.Images.Media.DATA + " = ?";
        // The image row is deleted by path even when the path is not in the list; the thumbnails
        // and the list entry are removed only when it was found.
        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[] {path});
        if (null != finditem) {
            where = MediaStore.Images.Thumbnails.IMAGE_ID + " = ?";
            cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, where, new String[] {String.valueOf(finditem.id)});
            mMediaList.remove(finditem);
        }
    }

    /**
     * Searches only the full list from makeList; returns null for a null path or when nothing
     * matches.
     */
    public MovieListItem getItemWithPath(String path) {
        if (null == path) return null;
        for (int i = 0; i < mMediaList.size(); i++) {
            MovieListItem item = mMediaList.get(i);
            if (path.equals(item.path)) {
                return item;
            }
        }
        return null;
    }
}
