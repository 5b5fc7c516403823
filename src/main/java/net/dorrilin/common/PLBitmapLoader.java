/*
 * A loader is made with getLoader, given an optional view, cache and activity through the chained
 * setters, then started with load. load tags the view with the URL and shows a cache hit at once;
 * otherwise it downloads the image on AsyncTask's thread pool. A downloaded image is cached and
 * passed to show. show sets the image only if the view's tag still holds this URL, and gives it to
 * any callback in either case. A given activity cancels the download when it is destroyed.
 */
package net.dorrilin.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image from a URL off the main thread, scaled down no further than the size asked
 * for, caches it and shows it in a view unless the view has since been given another URL.
 */
public class PLBitmapLoader {

    private final String url;
    /**
     * These are lower limits on the decoded size: down-sampling stops before either side would
     * fall below them.
     */
    private final int minWidth;
    private final int minHeight;
    private ImageView imageView;
    private LruCache<String, Bitmap> cache;
    private PLActivity activity;

    private PLBitmapLoader(String url, int minWidth, int minHeight) {
        this.url = url;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    public static PLBitmapLoader getLoader(String url, int minWidth, int minHeight) {
        return new PLBitmapLoader(url, minWidth, minHeight);
    }

    public PLBitmapLoader intoImageView(ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

    public PLBitmapLoader withCache(LruCache<String, Bitmap> cache) {
        this.cache = cache;
        return this;
    }

    /**
     * The load is cancelled when this activity is destroyed.
     */
    public PLBitmapLoader withActivity(PLActivity activity) {
        this.activity = activity;
        return this;
    }

    public void load(final PLUtil.BitmapLoadedCallback callback) {
        if (imageView != null) {
            // The tag is set first to mark this URL as the view's latest request. If the view is
            // reused, an older, slower load then sees a different tag and leaves the view alone.
            imageView.setTag(R.id.image_url, url);
        }
        Bitmap cached = (cache == null) ? null : cache.get(url);
        if (cached != null) {
            // A cache hit is shown on the calling thread, before load returns, and no task is
            // started.
            show(cached, callback);
            return;
        }
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return download();
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null result, from a failed download or from data that cannot be decoded, shows
                // nothing and skips the callback.
                if (bitmap != null) {
                    if (cache != null) {
                        cache.put(url, bitmap);
                    }
                    show(bitmap, callback);
                }
            }
        };
        if (activity != null) {
            // The task is registered before it runs so that the activity's onDestroy can cancel
            // it. A cancelled task never reaches onPostExecute.
            activity.addTask(task);
        }
        // THREAD_POOL_EXECUTOR lets several images download in parallel instead of waiting in line
        // on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void show(Bitmap bitmap, PLUtil.BitmapLoadedCallback callback) {
        // A view that another load has since tagged keeps its newer image, but the callback is
        // still told about this one.
        if (imageView != null && url.equals(imageView.getTag(R.id.image_url))) {
            imageView.setImageBitmap(bitmap);
        }
        if (callback != null) {
            callback.bitmapLoaded(url, bitmap);
        }
    }

    private Bitmap download() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the image's dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sampleSize = 1;
            // Example: a 2000×1500 image with limits of 400×300. The check passes at 1000×750 and
            // at 500×375, so sampleSize becomes 2, then 4. At 250 wide it fails, so the loop stops
            // at 4.
            while (options.outWidth / (sampleSize * 2) >= minWidth && options.outHeight / (sampleSize * 2) >= minHeight) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            // A fresh Options object drops the bounds-only flag. A sample size of 4 keeps one
            // pixel in four on each side, so the decoded image is 500×375.
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            // Only I/O failures are caught here. The finally block disconnects the connection on
            // both success and failure.
            PLLog.error("Unable to load " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
