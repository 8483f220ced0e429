package ru.evsatix.kiosk;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

/**
 * Picasso's downloader for catalogue images: plain HttpURLConnection with the system's HTTP cache
 * and proxy settings.
 */
public class PicassoDownloader extends UrlConnectionDownloader {

    private static Picasso sPicasso;

    /**
     * The one Picasso of the catalogue's lists, with a memory cache of 5 * 1024 * 1024 = 5 MiB,
     * so a new list adapter starts no new threads or cache.
     */
    public static synchronized Picasso picasso(Context context) {
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(context)
                    .indicatorsEnabled(false)
                    .memoryCache(new LruCache(5 * 1024 * 1024))
                    .downloader(new PicassoDownloader(context)).build();
        }
        return sPicasso;
    }

    public PicassoDownloader(Context context) {
        super(context);
    }
}
