/*
 * Caches the last fetched category's magazines in memory in front of the remote source.
 * getMagazines answers from the cache when the category is stored and the cache is not dirty.
 * Otherwise it asks the remote source, stores the reply through refreshCache and passes it on.
 * refreshCache clears the map first, so only the most recent category is kept.
 */
package ru.evsatix.kiosk.onlinecatalogue.magazines;

import com.google.common.base.Preconditions;

import io.swagger.client.model.Magazine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MagazinesRepository implements MagazinesDataSource {

    private static MagazinesRepository sInstance;
    private final MagazinesDataSource mMagazinesRemoteDataSource;
    /**
     * Null until the first successful fetch; holds at most one category because refreshCache
     * clears it.
     */
    private Map<Integer, List<Magazine>> mCachedMagazines;
    private boolean mCacheIsDirty = false;

    private MagazinesRepository() {
        mMagazinesRemoteDataSource = MagazinesRemoteDataSource.getInstance();
    }

    public static MagazinesRepository getInstance() {
        if (sInstance == null) {
            sInstance = new MagazinesRepository();
        }
        return sInstance;
    }

    public static void destroyInstance() {
        sInstance = null;
    }

    @Override
    public boolean cacheReady(int categoryId) {
        // Must match the cache test in getMagazines, so true means the next call for this category
        // is answered at once from memory.
        return mCachedMagazines != null && !mCacheIsDirty && mCachedMagazines.containsKey(categoryId);
    }

    @Override
    public void getMagazines(final int categoryId, final LoadMagazinesCallback cb) {
        Preconditions.checkNotNull(cb);

        // A hit calls cb before getMagazines returns, while a miss calls it later from the remote
        // reply, so callers must handle both orders; errors leave the existing cache unchanged.
        if (mCachedMagazines != null && !mCacheIsDirty && mCachedMagazines.containsKey(categoryId)) {
            cb.onMagazinesLoaded(mCachedMagazines.get(categoryId));
            return;
        }

        mMagazinesRemoteDataSource.getMagazines(categoryId, new LoadMagazinesCallback() {
            @Override
            public void onMagazinesLoaded(List<Magazine> magazines) {
                // The cache stores its own copy of the list, while cb receives the list from the
                // remote source.
                refreshCache(categoryId, magazines);
                cb.onMagazinesLoaded(magazines);
            }

            @Override
            public void onError() {
                cb.onError();
            }
        });
    }

    private void refreshCache(int categoryId, List<Magazine> magazines) {
        if (mCachedMagazines == null) {
            mCachedMagazines = new LinkedHashMap<>();
        }
        mCachedMagazines.clear();
        for (Magazine magazine : magazines) {
            // For category 5 and [A, B]: A creates 5 -> [A], then B appends to give [A, B]; an
            // empty list leaves the map empty, so that category is fetched again next time.
            if (mCachedMagazines.containsKey(categoryId)) {
                mCachedMagazines.get(categoryId).add(magazine);
            } else {
                List<Magazine> newCategoryMagazines = new ArrayList<>();
                newCategoryMagazines.add(magazine);
                mCachedMagazines.put(categoryId, newCategoryMagazines);
            }
        }
        mCacheIsDirty = false;
    }

}
