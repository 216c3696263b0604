/*
 * Shows a dialog with a four-column grid of media thumbnails and opens the upload screen for the
 * picked file. onCreate resets the shared flags and starts a background task that has the shared
 * list manager build its list. When the task finishes on the main thread, it hides the progress
 * bar and, unless paused, gives the list to the adapter made in onCreateView. The task, adapter,
 * progress bar and flags are static so the static nested task can reach them, and onDestroyView
 * clears the view references. A clicked item goes on only if storage is mounted and BitmapFactory
 * can read the file's bounds.
 */
package org.vellenor.fragments;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.vellenor.MainActivity;
import org.vellenor.R;
import org.vellenor.adapters.MediaListAdapter;
import org.vellenor.managers.MediaListManager;
import org.vellenor.utils.Logger;
import org.vellenor.utils.Utils;

public class GalleryDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	//DEBUGGING
	public static final String TAG = GalleryDialog.class.getSimpleName();

	private View mRoot;

	private Button btnClose;

	private MainActivity mMainActivity;

	private MediaListManager mMovieListManager;
	/* Main thread only. */
	private static MediaListAdapter mMovieListAdapter;

	private GridView mMovieList;

	/* Task that builds the media list in the background. */
	private static AsyncListMake make;

	private static ProgressBar mPgGalleryDialogProgress;

	/* State shared between the dialog and the list-making task. */
	private static boolean mListMaked;
	private static boolean mPaused;

	/**
	 * Create a instance.
	 *
	 * @return GalleryDialog.
	 */
	public static GalleryDialog newInstance() {
		return new GalleryDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainActivity = (MainActivity) getActivity();
		mMovieListManager = MediaListManager.getInstance(mMainActivity.getApplicationContext());
		mPaused = false;
		mListMaked = false;
		asyncListMake();
	}

	private void asyncListMake() {
		// An AsyncTask can run only once, so a new instance is made, but only when none exists or
		// the last one has stopped running. A dialog recreated during a build therefore reuses
		// that build, which reports to whatever static adapter is current when it finishes.
		if (make == null || make.getStatus() != AsyncTask.Status.RUNNING) {
			make = new AsyncListMake(mMovieListManager);
			make.execute(new Void[] {null});
		}
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style must be set before the superclass builds the dialog for the title bar to be
        // left out.
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.dialog_gallery, container, false);

		Point screenSize = org.vellenor.utils.Utils.getDispSize(mMainActivity);
        mPgGalleryDialogProgress = (ProgressBar) mRoot.findViewById(R.id.pgGalleryDialogProgress);
		// Square thumbnails, four per row.
		int thumbw = screenSize.x/4 -1;
		int thumbh = thumbw;
		// The adapter starts without a list here and is filled only from the task's onPostExecute.
		mMovieListAdapter = new MediaListAdapter(mMainActivity, thumbw, thumbh);
		mMovieList = (GridView) mRoot.findViewById(R.id.listMovie);
		mMovieList.setAdapter(mMovieListAdapter);

        mMovieListAdapter.notifyDataSetChanged();

        mMovieList.setOnItemClickListener(this);

		return mRoot;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The static fields must not keep this dialog's views, and through them the activity.
		mMovieListAdapter = null;
		mPgGalleryDialogProgress = null;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!org.vellenor.utils.Utils.isExternalStorageMount(mMainActivity)) {
        	mMainActivity.dialogError(getResources().getString(R.string.label_text_error_storage_read), false, false);
        } else {
            getDialog().dismiss();
			// position indexes the manager's list directly, which matches the grid only while the
			// adapter shows that same list.
			long fileId = mMovieListManager.getList().get(position).id;
			Logger.v("test", "fileId:" + fileId);
            String filePath = mMovieListManager.getList().get(position).path;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reading bounds only parses the header and allocates no bitmap. outWidth stays at or
            // below zero when the file cannot be decoded, which the check below uses to reject the
            // entry.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            if (0 < options.outWidth) {
	            Logger.v("test", "filePath:" + filePath);
	            String mediatype = mMovieListManager.getList().get(position).mediatype;
	            mMainActivity.changeToUploadFragment(filePath, true, false);
            } else {
                Toast.makeText(mMainActivity, getResources().getString(R.string.label_text_error_other), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Being static, the task holds no reference to the dialog and reaches the UI only through the
     * static fields.
     */
    private static class AsyncListMake extends AsyncTask<Void, Void, Void> {

		private MediaListManager mListManager;

		public AsyncListMake(MediaListManager listmanager) {
			mListManager = listmanager;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread, and the built list is read back from the same manager in
			// onPostExecute.
			mListManager.makeList();
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// Set even when no view exists, so it records that the build finished whether or not
			// the grid was updated.
			mListMaked = true;

            if (mPgGalleryDialogProgress != null) {
                mPgGalleryDialogProgress.setVisibility(View.GONE);
            }

			// While paused, before any view exists or after it is gone, the list is not pushed to
			// the adapter.
			if (!mPaused && mMovieListAdapter != null) {
				mMovieListAdapter.setList(mListManager.getList());
				mMovieListAdapter.notifyDataSetChanged();
			}
		}
	}
}
