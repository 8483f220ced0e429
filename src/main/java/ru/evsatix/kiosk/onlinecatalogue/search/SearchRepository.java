/*
 * Keeps the last search's results in memory in front of the remote source. getSearch answers from
 * the cache when its exact text is stored and the cache is not dirty. Otherwise it forwards to the
 * remote source and caches the reply through refreshCache. Only the newest search text is kept,
 * since refreshCache clears the map.
 */
package ru.evsatix.kiosk.onlinecatalogue.search;

import com.google.common.base.Preconditions;

import io.swagger.client.model.Magazine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SearchRepository implements SearchDataSource {

    private static SearchRepository sInstance;
    private final SearchDataSource mSearchRemoteDataSource;
    /**
     * Keyed by the exact search string, so "tv" and "tv " are separate entries; null until the
     * first successful search.
     */
    private Map<String, List<Magazine>> mCachedSearches;
    private boolean mCacheIsDirty = false;

    private SearchRepository() {
        mSearchRemoteDataSource = SearchRemoteDataSource.getInstance();
    }

    public static SearchRepository getInstance() {
        if (sInstance == null) {
            sInstance = new SearchRepository();
        }
        return sInstance;
    }

    public static void destroyInstance() {
        sInstance = null;
    }

    @Override
    public boolean cacheReady(String text) {
        return mCachedSearches != null && !mCacheIsDirty && mCachedSearches.containsKey(text);
    }

    @Override
    public void getSearch(final UUID requestId, final String text, final LoadSearchCallback callback) {
        Preconditions.checkNotNull(callback);

        // A hit calls back before getSearch returns, while a miss calls back later; errors leave
        // the existing cache as it is.
        if (mCachedSearches != null && !mCacheIsDirty && mCachedSearches.containsKey(text)) {
            callback.onSearchLoaded(requestId, mCachedSearches.get(text));
            return;
        }

        mSearchRemoteDataSource.getSearch(requestId, text, new LoadSearchCallback() {
            @Override
            public void onSearchLoaded(UUID requestId, List<Magazine> magazines) {
                // The cache keeps its own copy of the list, while the caller gets the remote list.
                refreshCache(text, magazines);
                callback.onSearchLoaded(requestId, magazines);
            }

            @Override
            public void onError(UUID requestId) {
                callback.onError(requestId);
            }
        });
    }

    private void refreshCache(String text, List<Magazine> magazines) {
        if (mCachedSearches == null) {
            mCachedSearches = new LinkedHashMap<>();
        }
        mCachedSearches.clear();
        for (Magazine magazine : magazines) {
            // For text "tv" and [A, B]: A creates "tv" -> [A], then B appends; an empty result
            // stores nothing, so that text is fetched again.
            if (mCachedSearches.containsKey(text)) {
                mCachedSearches.get(text).add(magazine);
            } else {
                List<Magazine> newTextMagazines = new ArrayList<>();
                newTextMagazines.add(magazine);
                mCachedSearches.put(text, newTextMagazines);
            }
        }
        mCacheIsDirty = false;
    }

}
