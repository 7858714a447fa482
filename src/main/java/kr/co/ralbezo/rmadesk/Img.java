/*
 * Loads network images into ImageViews on a three-thread pool, downsampling each to the requested
 * size and keeping decoded bitmaps in an in-memory LRU cache keyed by URL and size. Cache hits are
 * shown at once; misses are fetched and decoded off the main thread, then handed back to the main
 * looper.
 */
package kr.co.ralbezo.rmadesk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 이미지 비동기 로딩 + 메모리 캐시 + 리사이즈 */
final class Img {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Capacity is one eighth of the maximum heap, in kilobytes, matching sizeOf below, which also
     * counts in kilobytes.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount() / 1024; }
    };

    private Img() {}

    static void load(final String url, final ImageView view, final int maxPx) {
        load(url, view, maxPx, null);
    }

    static void load(final String url, final ImageView view, final int maxPx, final Runnable onLoaded) {
        // The same URL at two sizes gives two separate cache entries.
        final String key = url + "@" + maxPx;
        // The tag is set before the lookup so that any earlier pending load for this view sees a
        // different key and is dropped.
        view.setTag(key);
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            if (onLoaded != null) onLoaded.run();
            return;
        }
        // Clears the old picture so a recycled view shows nothing while loading; on any failure or
        // undecodable data it stays blank.
        view.setImageDrawable(null);
        POOL.execute(() -> {
            try {
                byte[] bytes = Api.getBytes(url);
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                int sample = 1;
                while (opt.outWidth / sample / 2 >= maxPx && opt.outHeight / sample / 2 >= maxPx) sample *= 2;
                opt.inJustDecodeBounds = false;
                opt.inSampleSize = sample;
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                if (bmp == null) return;
                CACHE.put(key, bmp);
                UI.post(() -> {
                    // 그 사이 뷰가 다른 이미지로 재사용되었으면 무시
                    if (key.equals(view.getTag())) {
                        view.setImageBitmap(bmp);
                        if (onLoaded != null) onLoaded.run();
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    static void clear() { CACHE.evictAll(); }
}
