/*
 * Holds decoded bitmaps in one process-wide LruCache keyed by path; getInstance creates it lazily,
 * put stores an entry, and get returns null on a miss.
 */
package org.vellenor.managers;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCacheManager {
    private static BitmapCacheManager mBitmapCacheManager;
    /**
     * Budget in bytes: 8 × 1024 × 1024 = 8,388,608. A 100×100 ARGB_8888 bitmap costs 400 × 100 =
     * 40,000 bytes, so about 209 of them fit before the least recently used are evicted.
     */
    private int mMaxSize = 8 * 1024 * 1024;
    private LruCache<String, Bitmap> mLruCache;

    private BitmapCacheManager() {
        mLruCache = new LruCache<String, Bitmap>(mMaxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // size in bytes, matching mMaxSize
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public static BitmapCacheManager getInstance() {
        if (mBitmapCacheManager == null) mBitmapCacheManager = new BitmapCacheManager();
        return mBitmapCacheManager;
    }

    public void put(String path, Bitmap bitmap) {
        mLruCache.put(path, bitmap);
    }

    public Bitmap get(String path) {
        return mLruCache.get(path);
    }

}
