/*
 * Contract for running a text search through a callback; requestId comes back with each result or
 * error, so callers can tell which search it answers.
 */
package ru.evsatix.kiosk.onlinecatalogue.search;

import io.swagger.client.model.Magazine;

import java.util.List;
import java.util.UUID;

public interface SearchDataSource {

    boolean cacheReady(String text);

    void getSearch(UUID requestId, String text, LoadSearchCallback callback);

    interface LoadSearchCallback {

        void onSearchLoaded(UUID requestId, List<Magazine> magazines);

        void onError(UUID requestId);
    }
}
