/*
 * Sits in front of the remote category source and keeps the last successful list in memory, keyed
 * by category id. When a cache exists and is not dirty, getCategories serves a copy of the cached
 * values. Otherwise it asks the remote source, stores the result through refreshCache and then
 * passes the list on. Errors pass straight through and leave any earlier cache untouched. The
 * instance is a lazy singleton that destroyInstance discards.
 */
package ru.evsatix.kiosk.onlinecatalogue.categories;

import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;

import io.swagger.client.model.CategoryItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CategoriesRepository implements CategoriesDataSource {

  private static CategoriesRepository sInstance;
  private final CategoriesDataSource mCategoriesRemoteDataSource;
  private Map<Integer, CategoryItem> mCachedCategories;
  private boolean mCacheIsDirty = false;

  private CategoriesRepository() {
    mCategoriesRemoteDataSource = CategoriesRemoteDataSource.getInstance();
  }


  public static CategoriesRepository getInstance() {
    if (sInstance == null) {
      sInstance = new CategoriesRepository();
    }
    return sInstance;
  }

  /**
   * Dropping the static reference makes the next getInstance build a fresh repository with an
   * empty cache.
   */
  public static void destroyInstance() {
    sInstance = null;
  }

  @Override
  public boolean cacheReady() {
    return mCachedCategories != null && !mCacheIsDirty;
  }

  @Override
  public void getCategories(@NonNull final LoadCategoriesCallback cb) {
    Preconditions.checkNotNull(cb);

    if (mCachedCategories == null || mCacheIsDirty) {
      mCategoriesRemoteDataSource.getCategories(new LoadCategoriesCallback() {
        @Override
        public void onCategoriesLoaded(List<CategoryItem> categories) {
          refreshCache(categories);
          cb.onCategoriesLoaded(categories);
        }

        @Override
        public void onError() {
          cb.onError();
        }
      });
    } else {
      Collection<CategoryItem> categories = mCachedCategories.values();
      // A new list is handed out, so changes made to it by the caller do not reach the cache.
      cb.onCategoriesLoaded(new ArrayList<>(categories));
    }
  }

  private void refreshCache(List<CategoryItem> categories) {
    if (mCachedCategories == null) {
      mCachedCategories = new LinkedHashMap<>();
    }
    mCachedCategories.clear();
    for (CategoryItem category : categories) {
      // Items with the same id collapse into one entry. With ids 3, 5, 3 the map keeps order 3, 5,
      // and the second id-3 item replaces the first.
      mCachedCategories.put(category.getId(), category);
    }
    mCacheIsDirty = false;
  }
}
