/*
 * Contract for fetching a category's magazines through a callback, implemented by the repository
 * and its remote source; cacheReady reports whether a cached answer exists.
 */
package ru.evsatix.kiosk.onlinecatalogue.magazines;

import io.swagger.client.model.Magazine;

import java.util.List;

public interface MagazinesDataSource {

    boolean cacheReady(int categoryId);

    void getMagazines(int categoryId, LoadMagazinesCallback callback);

    interface LoadMagazinesCallback {

        void onMagazinesLoaded(List<Magazine> magazines);

        void onError();
    }
}
