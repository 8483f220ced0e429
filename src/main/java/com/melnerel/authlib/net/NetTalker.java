/*
 * Turns each authentication and subscription operation into a query map, plus a form body map for
 * POSTs, sends it through a new HttpTalker, and returns the raw response text. Authentication
 * calls go to the auth base URL with the route in the "r" query parameter and the caller's
 * credentials as HTTP Basic auth. Subscription calls add a path segment to the subscription base
 * URL and put the credentials in the query string. No state is kept between calls, and every call
 * blocks on network I/O, which Android does not allow on the main thread.
 */
package com.melnerel.authlib.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.melnerel.authlib.AuthHelper;
import com.melnerel.authlib.log.Log;

import java.util.HashMap;

@WorkerThread
public class NetTalker {

    private static final String TAG = "NetTalker";
    private static final String API_METHOD_GET_MSISDN = "api/index";
    private static final String PARAM_TOKEN = "token";

    /**
     * Sends a GET to the auth base plus the query, so a token of "a b" gives
     * "?r=api%2Findex&token=a+b", with pair order following HashMap iteration. The api argument is
     * null because toAuth makes HttpTalker ignore it, and a failed request returns null.
     */
    @Nullable
    public String getMsisdn(@NonNull String token, String username, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("r", API_METHOD_GET_MSISDN);
        params.put(PARAM_TOKEN, token);
        String res = new HttpTalker().get(true,null, params, username, password);
        Log.v(TAG,"getMsisdn (api/index): "+res);
        return res;
    }

    public String register(int clientType, String value, String username, String password) {
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> bodyParams = new HashMap<>();
        params.put("r", "api/register");
        String res;
        // Any clientType other than METHOD_IMSI is sent as an MSISDN request. The response is ""
        // on a non-200 status and null only when the connection could not be opened.
        if (clientType == AuthHelper.METHOD_IMSI) {
            params.put("request_type", "imsi");
            bodyParams.put("imsi", value);
            res = new HttpTalker().post(true, null, params, bodyParams, username, password);
        } else {
            params.put("request_type", "msisdn");
            bodyParams.put("msisdn", value);
            res = new HttpTalker().post(true, null, params, bodyParams, username, password);
        }
        Log.v(TAG, "api/register: " + res);

        return res;
    }

    /**
     * Builds the same request as register and differs only in the "api/login" route.
     */
    public String authorize(int clientType, String value, String username, String password) {
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> bodyParams = new HashMap<>();
        params.put("r", "api/login");
        String res;
        if (clientType == AuthHelper.METHOD_IMSI) {
            params.put("request_type", "imsi");
            bodyParams.put("imsi", value);
            res = new HttpTalker().post(true, null, params, bodyParams, username, password);
        } else {
            params.put("request_type", "msisdn");
            bodyParams.put("msisdn", value);
            res = new HttpTalker().post(true, null, params, bodyParams, username, password);
        }
        Log.v(TAG, "authorize (api/login): " + res);

        return res;
    }

    public String verify(String code, String username, String password, String key, String token) {
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> bodyParams = new HashMap<>();
        params.put("r", "api/verifyCode");
        bodyParams.put("code", code);
        // The body field name comes from the caller. If the key or token is null or empty, the
        // parameter builder drops the pair and only "code" is sent.
        bodyParams.put(key, token);
        String res = new HttpTalker().post(true, null, params, bodyParams, username, password);
        Log.v(TAG,"api/verifyCode: "+res);

        return res;
    }

    /**
     * Uses the same "api/index" route as getMsisdn, but as a POST with a null body map, which
     * writes an empty body. The token travels in the query string.
     */
    public String checkToken(String token, String username, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("r", "api/index");
        params.put(PARAM_TOKEN, token);
        String res = new HttpTalker().post(true,null, params, null, username, password);
        Log.v(TAG,"api/index: "+res);

        return res;
    }

    /**
     * Subscription calls pass no username or password to get, so no Authorization header is set.
     * The credentials go as the client_id and client_secret query values, and any null value is
     * left out of the URL.
     */
    public String checkSubscriptionStatus(String username, String password, String accessToken, String bn) {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", username);
        params.put("client_secret", password);
        params.put("access_token", accessToken);
        params.put("bn", bn);
        String res = new HttpTalker().get(false, "checkstatus", params);
        Log.v(TAG,"checkSubscriptionStatus: "+res);

        return res;
    }

    public String subscribe(String username, String password, String accessToken, String bn, String orderProviderId, int confirmType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", username);
        params.put("client_secret", password);
        params.put("access_token", accessToken);
        params.put("bn", bn);
        if (orderProviderId != null) params.put("ordering_channel", orderProviderId);
        // A confirmType that matches neither constant adds no confirm_type parameter at all.
        switch (confirmType) {
            case AuthHelper.CONFIRMATION_TYPE_FORM:
                params.put("confirm_type", "FORM");
                break;
            case AuthHelper.CONFIRMATION_TYPE_SMS:
                params.put("confirm_type", "SMS");
                break;
        }
        String res = new HttpTalker().get(false, "create", params);
        Log.v(TAG,"subscribe: "+ res);

        return res;
    }

    public String unsubscribe(String username, String password, String accessToken, String bn) {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", username);
        params.put("client_secret", password);
        params.put("access_token", accessToken);
        params.put("bn", bn);
        String res = new HttpTalker().get(false, "remove", params);
        Log.v(TAG,"unsubscribe: "+res);

        return res;
    }
}
