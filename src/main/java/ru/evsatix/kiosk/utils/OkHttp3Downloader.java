package ru.evsatix.kiosk.utils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;

/**
 * Picasso's downloader over the given OkHttp client, so images share its cache.
 */
public class OkHttp3Downloader extends OkHttpDownloader {

    public OkHttp3Downloader(OkHttpClient client) {
        super(client);
    }
}
