/*
 * Defines how the category list is loaded asynchronously, with a check callers can make first to
 * learn whether the list is already held in memory.
 */
package ru.evsatix.kiosk.onlinecatalogue.categories;

import android.support.annotation.NonNull;

import io.swagger.client.model.CategoryItem;

import java.util.List;

public interface CategoriesDataSource {
  interface LoadCategoriesCallback {
    void onCategoriesLoaded(List<CategoryItem> categories);

    void onError();
  }

  boolean cacheReady();

  void getCategories(@NonNull LoadCategoriesCallback callback);
}
