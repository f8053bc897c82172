package com.syrevan.EVOCHealthClub.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.syrevan.EVOCHealthClub.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads pictures from their URLs lazily for the list rows: a picture already in the memory cache
 * is shown at once; otherwise the row shows the stub while a pool thread downloads it, and the
 * picture is set on the main thread if the row still asks for that URL (rows are recycled).
 * A picture that can't be had leaves the stub.
 */
public class ImageLoader {

    private static final int STUB_ID = R.drawable.lazy_image_stub;

    // Shared by every loader, so adapters created again and again don't each start threads.
    private static final ExecutorService executorService = Executors.newFixedThreadPool(5, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected final Context context;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> memoryCache;
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(Context context) {
        this.context = context;
        // An eighth of the memory this app may use, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        imageViews.put(imageView, url);
        Bitmap bitmap = url != null ? memoryCache.get(url) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(STUB_ID);
        if (url == null)
            return;
        load(url, new BitmapCallback() {
            @Override
            public void onBitmap(Bitmap loaded) {
                // The row may have been recycled for another URL meanwhile.
                if (url.equals(imageViews.get(imageView)))
                    imageView.setImageBitmap(loaded);
            }
        });
    }

    public void clearCache() {
        memoryCache.evictAll();
    }

    protected interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    /**
     * Gives the picture of url to the callback on the main thread, from the cache or after
     * downloading it on a pool thread. The callback is not called if the download fails.
     */
    protected void load(final String url, final BitmapCallback callback) {
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            callback.onBitmap(cached);
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap == null)
                    return;
                memoryCache.put(url, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() / 100 != 2)
                return null;
            InputStream is = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Exception | OutOfMemoryError ex) {
            // A URL that can't be fetched or decoded keeps the stub.
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
