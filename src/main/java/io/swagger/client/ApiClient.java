package io.swagger.client;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the catalogue API. The API key is sent as a header named after
 * its auth name on every request. The base URL is read from the system property
 * "kiosk.catalogue.url" (runs and tests point it at a local server), else the production one.
 */
public class ApiClient {

    public static final String BASE_URL_PROPERTY = "kiosk.catalogue.url";
    public static final String DEFAULT_BASE_URL = "https://api.magazines.example/kiosk/v1/";

    private final Retrofit.Builder adapterBuilder;

    public ApiClient(final String authName, final String apiKey) {
        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request().newBuilder().header(authName, apiKey).build();
                        return chain.proceed(request);
                    }
                })
                .build();
        adapterBuilder = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL))
                .client(okClient)
                // Callbacks run on the main thread, as Retrofit does by itself only on Dalvik/ART.
                .callbackExecutor(new Executor() {
                    private final Handler mainHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create());
    }

    public <S> S createService(Class<S> serviceClass) {
        return adapterBuilder.build().create(serviceClass);
    }
}
