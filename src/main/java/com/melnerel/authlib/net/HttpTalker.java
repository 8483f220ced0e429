package com.melnerel.authlib.net;

import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Base64;

import com.melnerel.authlib.AuthHelper;
import com.melnerel.authlib.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class HttpTalker {

    private static final String TAG = "HttpTalker";
    /**
     * The dev URLs stay in these fields only until the first HttpTalker is built. With PROD true
     * the constructor replaces them, and get and post are instance methods, so they always see the
     * replaced values. The system properties authlib.url.auth and authlib.url.subscription,
     * when set, take the place of the *_PROD values.
     */
    private static String URL_AUTH = "https://auth.dev.service.example/";
    private static final String URL_AUTH_PROD = "https://auth.service.example/";
    private static String URL_SUBSCRIPTION = "http://mobileapi.dev.service.example/2.0/subscriptions/";
    private static final String URL_SUBSCRIPTION_PROD = "https://free.service.example/android/2.0/subscriptions/";

    private static final boolean PROD = true;

    public HttpTalker() {
        if (PROD) {
            URL_AUTH = System.getProperty("authlib.url.auth", URL_AUTH_PROD);
            URL_SUBSCRIPTION = System.getProperty("authlib.url.subscription", URL_SUBSCRIPTION_PROD);
        }
    }

    /**
     * Builds "k=v&k=v", prefixed with "?" when asQuery. Pairs with a null or empty key or value
     * are dropped, and only values are URL-encoded. Order follows HashMap iteration, not
     * insertion. Example: {r=api/index, token=a b} gives "?r=api%2Findex&token=a+b", or the same
     * pairs swapped. A null or empty map gives "", but a map whose pairs are all dropped gives
     * "?".
     */
    private String constructParams(HashMap<String, String> params, boolean asQuery) {
        StringBuilder sb = new StringBuilder();

        if (params != null && params.size() > 0) {
            if (asQuery)
                sb.append("?");
        } else {
            return "";
        }

        for (String key : params.keySet()) {
            String val = params.get(key);
            if (val == null || val.length() < 1
                    || key == null || key.length() < 1) continue;
            // With the "?" prefix the length is 1, so the first pair gets no "&". Every pair is at
            // least three characters, so later pairs always get one.
            if (sb.length() > 1)
                sb.append("&");
            try {
                val = URLEncoder.encode(val,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e);
            }
            sb.append(key).append("=").append(val);
        }
        Log.v(TAG,"params str = " + sb.toString());
        return sb.toString();
    }

    @Nullable
    @WorkerThread
    String get(boolean toAuth, String api, HashMap<String, String> params) {

        return get(toAuth, api, params, null, null);
    }

    @Nullable
    @WorkerThread
    String get(boolean toAuth, String api, HashMap<String, String> params, @Nullable String username, @Nullable String password) {
        try {
            // For auth calls api is ignored, and the route is chosen by the "r" query parameter.
            String url = (toAuth ? URL_AUTH : URL_SUBSCRIPTION+api) + constructParams(params, true);
            Log.i(TAG, "get url = " + url);
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

            // Sent only when both credentials are present. NO_WRAP keeps the Base64 text on one
            // line, as a header value needs. getBytes uses the platform default charset.
            if (username != null && password != null) {
                String userCredentials = username+":"+password;
                String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);

                conn.setRequestProperty("Authorization", basicAuth);
            }

            // Request properties must be set before getInputStream connects.
            setHeaders(conn);

            try {
                // An error status makes getInputStream throw. The exception is caught below, and
                // the method returns null.
                InputStream in = new BufferedInputStream(conn.getInputStream());
                return readStream(in);

            } catch (IOException e) {
                Log.e(TAG, e);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, e);
        }
        return null;
    }

    /**
     * Line breaks are dropped, so a multi-line body comes back as one line. A read error returns
     * whatever was read so far.
     */
    private String readStream(InputStream in) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    private void setHeaders(HttpURLConnection conn) {
        Log.i(TAG, "X-Application-Name="+AuthHelper.appName+
                ", X-Application-Version="+AuthHelper.appVersion+
                ", X-Application-Id="+AuthHelper.appPackage+
                ", X-OS-Type=android X-OS-Version="+AuthHelper.androidVersion);
        conn.setRequestProperty("X-Application-Name", AuthHelper.appName);
        conn.setRequestProperty("X-Application-Version", AuthHelper.appVersion);
        conn.setRequestProperty("X-Application-Id", AuthHelper.appPackage);
        conn.setRequestProperty("X-OS-Type", "android");
        conn.setRequestProperty("X-OS-Version", AuthHelper.androidVersion);
    }

    /**
     * Returns "" on a non-200 status or on a failure after the connection is opened. Returns null
     * only when building the URL or opening the connection fails. The cast requires an https URL.
     * The body is the form-encoded string from constructParams, not JSON, and a null bodyParams
     * sends an empty body.
     */
    String post(boolean toAuth, String api, HashMap<String, String> params, HashMap<String, String> bodyParams, String username, String password) {
        try {
            String url = (toAuth ? URL_AUTH : URL_SUBSCRIPTION + api) + constructParams(params, true);
            Log.i(TAG, "post url = " + url);
            URL urlObj = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) urlObj.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            String userCredentials = username+":"+password;
            String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
            // Unlike get, the Authorization header is always sent here.
            conn.setRequestProperty ("Authorization", basicAuth);

            setHeaders(conn);

            String responseBody = "";
            try {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(constructParams(bodyParams, false));

                writer.flush();
                // Output is closed before getResponseCode, which sends the request and reads the
                // status.
                writer.close();
                os.close();

                int responseCode=conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line=br.readLine()) != null) {
                        responseBody+=line;
                    }
                }
                else {
                    Log.e(TAG, "Failed: response code = " + responseCode);
                }

            } catch (IOException e) {
                Log.e(TAG, e);
            } finally {
                conn.disconnect();
            }
            return responseBody;

        } catch (IOException e) {
            Log.e(TAG, e);
        }
        return null;
    }
}
