/*
 * Fetches a category's magazines from the catalogue API and hands them to a LoadMagazinesCallback.
 * A lazily created singleton owns one API client and its service. getMagazines queues the call
 * and, on reply, either flattens the response's nested lists into one list or reports an error. No
 * cache is kept, so cacheReady is always false and the repository wraps this source to cache
 * results.
 */
package ru.evsatix.kiosk.onlinecatalogue.magazines;

import io.swagger.client.ApiClient;
import io.swagger.client.api.CatalogApi;
import io.swagger.client.model.InlineResponse2002;
import io.swagger.client.model.Magazine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Response;

import ru.evsatix.kiosk.utils.Log;

class MagazinesRemoteDataSource implements MagazinesDataSource {

    private static MagazinesRemoteDataSource sInstance;
    private static final String TAG = "MagazinesRemoteDataSour";
    private ApiClient mApiClient;
    private CatalogApi mCatalogApi;

    private MagazinesRemoteDataSource() {
        mApiClient = new ApiClient("ApiVersioning", "1");
        mCatalogApi = mApiClient.createService(CatalogApi.class);
    }

    /**
     * Creates the instance on first call and returns the same one afterwards, so all callers share
     * one API client.
     */
    public static MagazinesRemoteDataSource getInstance() {
        if (sInstance == null) {
            sInstance = new MagazinesRemoteDataSource();
        }
        return sInstance;
    }

    /**
     * Загружает список журналов рубрики.
     * @param categoryId ID рубрики
     * @param callback колбэк для уведомления о завершении запроса.
     */
    @Override
    public void getMagazines(final int categoryId, final LoadMagazinesCallback callback) {

        // enqueue runs the request in the background, so getMagazines returns before either
        // callback fires; each path below ends in one call to the callback.
        mCatalogApi.getMagazineListInCategory(categoryId, 1000, 0).enqueue(new Callback<InlineResponse2002>() {
            @Override
            public void onResponse(retrofit2.Call<InlineResponse2002> call, Response<InlineResponse2002> response) {
                int statusCode = response.code();
                InlineResponse2002 body = response.body();
                ResponseBody errorBody = response.errorBody();
                // Reading the error body can throw IOException; it is caught here so the status
                // check below still runs.
                try {
                    Log.e(TAG, "Error response: " + (errorBody != null ? errorBody.string() : ""));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only status 200 with a body counts as success. Any other status is delivered as
                // onError, so callers show an error, not an empty category.
                if (statusCode == 200) {
                    if (body != null) {
                        List<Magazine> res = new ArrayList<>();
                        // getData holds a list of lists, joined in order, so [[A, B], [C]] becomes
                        // [A, B, C].
                        for (List<Magazine> list : body.getData()) {
                            for (Magazine magazine : list) {
                                res.add(magazine);
                            }
                        }
                        Log.d(TAG, "onResponse: " + res);
                        callback.onMagazinesLoaded(res);
                    } else {
                        Log.e(TAG, "responseBody == null");
                        callback.onError();
                    }
                } else {
                    callback.onError();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<InlineResponse2002> call, Throwable t) {
                // Reached when no HTTP response arrives, for example on a network error, and
                // reported as onError like a bad status.
                Log.e(TAG, "onFailure: ", t);
                callback.onError();
            }
        });
    }

    @Override
    public boolean cacheReady(int categoryId) {
        // No local copy exists here; the repository decides when to call this source.
        return false;
    }
}
