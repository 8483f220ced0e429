/*
 * Fetches the category list from the catalogue API through a lazily created singleton and reports
 * the outcome through the callback the caller passes in. Each getCategories call starts a new
 * request. A 200 reply with a body delivers its data. A null body, any other status or a transport
 * failure each end in onError. Nothing is kept between calls, so cacheReady reports false.
 */
package ru.evsatix.kiosk.onlinecatalogue.categories;

import android.support.annotation.NonNull;

import io.swagger.client.ApiClient;
import io.swagger.client.api.CatalogApi;
import io.swagger.client.model.CategoryItem;
import io.swagger.client.model.InlineResponse200;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.evsatix.kiosk.utils.Log;

class CategoriesRemoteDataSource implements CategoriesDataSource {

  private ApiClient mApiClient = new ApiClient("ApiVersioning", "1");
  private CatalogApi mCatalogApi = mApiClient.createService(CatalogApi.class);
  private static final String TAG = "CategoriesRemoteDataSou";

  public static CategoriesRemoteDataSource getInstance() {
    if(sInstance == null){
      sInstance = new CategoriesRemoteDataSource();
    }
    return sInstance;
  }

  /**
   * No response is stored in this class, so there is no ready cache to report.
   */
  public boolean cacheReady() {
    return false;
  }

  private static CategoriesRemoteDataSource sInstance;

  private CategoriesRemoteDataSource() { }

  public void getCategories(@NonNull final LoadCategoriesCallback cb) {

    Call<InlineResponse200> call = mCatalogApi.categoryList(0, true);
    // enqueue sends the request without blocking and later invokes one of the two methods below.
    call.enqueue(new Callback<InlineResponse200>() {
      @Override
      public void onResponse(Call<InlineResponse200> call, Response<InlineResponse200> response) {
        int code = response.code();
        InlineResponse200 responseBody = response.body();

        ResponseBody errorBody = response.errorBody();

        try {
          // The error body is read and logged for every response. On a successful response
          // Retrofit provides no error body, so an empty string is logged.
          Log.e(TAG, "Error response: " + (errorBody != null ? errorBody.string() : ""));
        } catch (IOException e) {
          e.printStackTrace();
        }

        if (code == 200 ) {
          if (responseBody != null) {
            List<CategoryItem> data = responseBody.getData();
            Log.d(TAG, "onResponse: "+ data );
            cb.onCategoriesLoaded(data);
          } else {
            Log.e(TAG, "responseBody == null");
            cb.onError();
          }
        } else {
          // Any status other than 200 is reported through onError, so nothing is cached and the
          // next call asks the server again.
          cb.onError();

        }



      }


      @Override
      public void onFailure(Call<InlineResponse200> call, Throwable t) {
        // Network and conversion failures arrive here instead of onResponse and are reported the
        // same way as a bad status.
        Log.e(TAG, "onFailure: ", t);
        cb.onError();

      }
    });
  }

}
