/*
 * Caches decoded images by URL string and fetches misses on one background thread. getBigImage,
 * under the object's lock, either returns a cached bitmap or queues a fetch. fetch stores the
 * result under the same lock, and images are never removed from the map.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Items' art by URL. A miss starts a background fetch, so that the next look-up finds it.
 */
public class AlbumArtCache {
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final Map<String, Bitmap> mImages = new HashMap<>();
    private final Set<String> mFetching = new HashSet<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * The image cached for the URL, or null while one fetch of it runs in the background.
     */
    public synchronized Bitmap getBigImage(String url) {
        Bitmap image = mImages.get(url);
        // add returns false while a fetch of this URL is queued or running, so repeated misses
        // start only one fetch.
        if (image == null && mFetching.add(url)) {
            mExecutor.execute(() -> fetch(url));
        }
        return image;
    }

    private void fetch(String url) {
        Bitmap image = null;
        // A malformed URL throws MalformedURLException, which is an IOException, and a stream that
        // does not decode gives null; either way nothing is cached.
        try (InputStream in = new URL(url).openStream()) {
            image = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // No art: the next look-up tries again.
        }
        synchronized (this) {
            if (image != null) {
                mImages.put(url, image);
            }
            mFetching.remove(url);
        }
    }
}
