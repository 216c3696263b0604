/*
 * Deletes plain files older than three days from the camtmp folder under the app's external files
 * directory.
 */
package org.vellenor.managers;

import android.content.Context;

import java.io.File;

import org.vellenor.utils.Logger;

public class TmpFileManager {
    private static Context mContext;
    public static final String TAG = TmpFileManager.class.getSimpleName();

    public TmpFileManager(Context c) {
        mContext = c;
    }

    public void tmpfileDelete() {
        String tmpDir = mContext.getExternalFilesDir(null) + "/camtmp/";
        File dir = new File(tmpDir);
        File[] filelist = dir.listFiles();
        // listFiles gives null when the folder is missing or unreadable, and then nothing is
        // deleted.
        if (null != filelist) {
            for (int i = 0; i < filelist.length; i++) {
                //そのファイルがファイルかどうか
                if (filelist[i].isFile()) {
                    // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, and the long cast keeps the
                    // product in long arithmetic. A file last modified before now minus that span
                    // is deleted, and subdirectories are skipped.
                    if (filelist[i].lastModified() < (System.currentTimeMillis() - (3 * 24 * 60 * 60 * (long)1000))) {
                        File file = new File(tmpDir + filelist[i].getName());
                        file.delete();
                        Logger.v("test","消すファイル" +  tmpDir + filelist[i].getName());
                    }
                }
            }
        }
    }
}
