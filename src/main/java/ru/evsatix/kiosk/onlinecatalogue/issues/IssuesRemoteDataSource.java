/*
 * Fetches the issues of a single magazine from the magazine API through a lazily created singleton
 * and reports the result through the caller's callback. Each getIssues call sends a new request
 * that passes only the magazine id. A non-null body delivers its data; anything else ends in
 * onError. Nothing is kept between calls, so cacheReady is false for every id.
 */
package ru.evsatix.kiosk.onlinecatalogue.issues;

import android.support.annotation.NonNull;

import io.swagger.client.ApiClient;
import io.swagger.client.api.MagazineApi;
import io.swagger.client.model.InlineResponse2003;
import io.swagger.client.model.Issue;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.evsatix.kiosk.utils.Log;

class IssuesRemoteDataSource implements IssuesDataSource {

  private static IssuesRemoteDataSource sInstance;
  private ApiClient mApiClient = new ApiClient("ApiVersioning", "1");
  private MagazineApi mMagazineApi = mApiClient.createService(MagazineApi.class);
  private static final String TAG = "IssuesRemoteDataSource";

  private IssuesRemoteDataSource() { }

  public static IssuesRemoteDataSource getInstance() {
    if (sInstance == null) {
      sInstance = new IssuesRemoteDataSource();
    }
    return sInstance;
  }

  @Override
  public void getIssues(int magazineId, @NonNull final LoadIssuesCallback cb) {

    Call<InlineResponse2003> call = mMagazineApi.getMagazineIssues(magazineId, null, null, null, null);
    call.enqueue(new Callback<InlineResponse2003>() {
      @Override
      public void onResponse(Call<InlineResponse2003> call, Response<InlineResponse2003> response) {
        InlineResponse2003 responseBody = response.body();

        ResponseBody errorBody = response.errorBody();
        try {
          // The error body is read and logged for every response, and the logged text is empty
          // when there is none.
          Log.e(TAG, "Error response: " + (errorBody != null ? errorBody.string() : ""));
        } catch (IOException e) {
          e.printStackTrace();
        }


        // Success is judged only by the body. Retrofit leaves the body null for unsuccessful
        // statuses, so those reach onError through this branch.
        if (responseBody != null) {
          List<Issue> data = responseBody.getData();
          Log.d(TAG, "onResponse: " + data);
          cb.onIssuesLoaded(data);
        } else {
          Log.e(TAG, "responseBody == null");
          cb.onError();
        }
      }

      @Override
      public void onFailure(Call<InlineResponse2003> call, Throwable t) {
        // Transport and parsing failures end in onError, just like a null body.
        Log.e(TAG, "onFailure: ", t);
        cb.onError();

      }
    });
  }

  @Override
  public boolean cacheReady(int magazineId) {
    return false;
  }
}
