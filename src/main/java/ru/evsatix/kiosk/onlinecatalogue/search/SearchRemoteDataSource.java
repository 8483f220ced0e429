/*
 * Runs magazine searches against the search API and reports results through a LoadSearchCallback,
 * echoing the caller's requestId. A lazily created singleton owns one API client and its service.
 * getSearch queues the request, then either flattens the response's nested lists into one list or
 * reports an error. No cache is kept, so cacheReady is always false.
 */
package ru.evsatix.kiosk.onlinecatalogue.search;

import io.swagger.client.ApiClient;
import io.swagger.client.api.SearchApi;
import io.swagger.client.model.InlineResponse2002;
import io.swagger.client.model.Magazine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Response;

import ru.evsatix.kiosk.utils.Log;

class SearchRemoteDataSource implements SearchDataSource {

    private static SearchRemoteDataSource sInstance;
    private static final String TAG = "SearchRemoteDataSource";
    private ApiClient mApiClient;
    private SearchApi mSearchApi;

    private SearchRemoteDataSource() {
        mApiClient = new ApiClient("ApiVersioning", "1");
        mSearchApi = mApiClient.createService(SearchApi.class);
    }

    /**
     * Built on first call and reused afterwards, so every repository instance shares one API
     * client.
     */
    public static SearchRemoteDataSource getInstance() {
        if (sInstance == null) {
            sInstance = new SearchRemoteDataSource();
        }
        return sInstance;
    }

    /**
     * Выполняет поиск журналов по тексту.
     * @param requestId ID запроса, передаётся обратно в колбэк.
     * @param text Текст, по которому производится поиск
     * @param callback колбэк для уведомления о завершении запроса.
     */
    @Override
    public void getSearch(final UUID requestId, final String text, final LoadSearchCallback callback) {

        // Queued asynchronously: getSearch returns at once and the callback fires later, with
        // requestId passed through unchanged on every path.
        mSearchApi.searchMagazineList(text, null, 1000, 0).enqueue(new Callback<InlineResponse2002>() {
            @Override
            public void onResponse(retrofit2.Call<InlineResponse2002> call, Response<InlineResponse2002> response) {
                int statusCode = response.code();
                InlineResponse2002 body = response.body();
                ResponseBody errorBody = response.errorBody();
                // errorBody.string can throw IOException; catching it keeps the status check below
                // running.
                try {
                    Log.e(TAG, "Error response: " + (errorBody != null ? errorBody.string() : ""));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only status 200 with a body counts as success. Any other status is delivered as
                // onError.
                if (statusCode == 200) {
                    if (body != null) {
                        List<Magazine> res = new ArrayList<>();
                        // The nested lists are joined in order, so [[A], [B, C]] becomes [A, B,
                        // C].
                        for (List<Magazine> list : body.getData()) {
                            for (Magazine magazine : list) {
                                res.add(magazine);
                            }
                        }
                        Log.d(TAG, "onResponse: " + res);
                        callback.onSearchLoaded(requestId, res);
                    } else {
                        Log.e(TAG, "responseBody == null");
                        callback.onError(requestId);
                    }
                } else {
                    callback.onError(requestId);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<InlineResponse2002> call, Throwable t) {
                // No HTTP response arrived, for example on a network error; handled like any other
                // failure.
                Log.e(TAG, "onFailure: ", t);
                callback.onError(requestId);
            }
        });
    }

    @Override
    public boolean cacheReady(String text) {
        // Always false here; caching belongs to SearchRepository.
        return false;
    }
}
