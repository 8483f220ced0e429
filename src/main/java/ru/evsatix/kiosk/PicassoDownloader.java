package ru.evsatix.kiosk;

import android.content.Context;

import com.squareup.picasso.UrlConnectionDownloader;

/**
 * Picasso's downloader for catalogue images: plain HttpURLConnection with the system's HTTP cache
 * and proxy settings.
 */
public class PicassoDownloader extends UrlConnectionDownloader {

    public PicassoDownloader(Context context) {
        super(context);
    }
}
