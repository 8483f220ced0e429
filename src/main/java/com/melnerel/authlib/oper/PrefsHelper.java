/*
 * Persists the library's session state in a private SharedPreferences file: a token, its fetch and
 * status-check times, an agreement flag, a subscription marker, and a salted SHA-256 hash of the
 * SIM identifier. Each setter writes through one shared Editor and calls commit, so the write is
 * stored synchronously before it returns. isSameAuthorizedSIMCard ties these together. Once a
 * token exists, it either records the current SIM identity on first use or compares a fresh hash
 * with the stored one. clearAuthInfo removes all of it in one commit.
 */
package com.melnerel.authlib.oper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.melnerel.authlib.AuthHelper;
import com.melnerel.authlib.log.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class PrefsHelper {

    private static final String TAG = "PrefsHelper";
    private static final String TOKEN = "TOKEN";
    private static final String WAS_SUBSCRIBED = "visualization";
    private static final String LAST_CHECK_STATUS_DATE = "LAST_CHECK_STATUS_DATE";
    private static final String LAST_GET_TOKEN_DATE = "LAST_GET_TOKEN_DATE";
    private static final String USER_AGREED_AGREEMENT = "USER_AGREED_AGREEMENT";

    private static final String KEY_LAST_USER_ID_TYPE = "last_user_id_type";
    private static final String KEY_LAST_USER_ID_HASH = "last_user_id_hash";
    private static final String KEY_LAST_USER_ID_HASH_SALT = "last_user_id_hash_salt";

    /**
     * Salt size in bytes, so each stored salt holds 256 random bytes before Base64 encoding.
     */
    private static final int SALT_LENGTH = 256;

    private String STORAGE_NAME = "AuthLib";

    private SharedPreferences.Editor editor;
    private SharedPreferences settings;

    public PrefsHelper(Context context, String storageName) {
        STORAGE_NAME = storageName;
        // The editor and the reader open the same named file in MODE_PRIVATE; values staged on the
        // editor reach settings only after commit.
        editor = context.getSharedPreferences(STORAGE_NAME,
                Context.MODE_PRIVATE).edit();
        settings = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    public String getToken() {
        return settings.getString(TOKEN,
                null);
    }

    public void saveToken(String token) {
        editor.putString(TOKEN, token);
        editor.commit();
    }

    /**
     * A new random salt is drawn on every call, so saving the same id twice stores different
     * hashes. Only the id type, the Base64 salt and the hash are kept, never the raw id, and all
     * three are committed together.
     */
    public void saveAuthParams(int idType, String id) {
        editor.putInt(KEY_LAST_USER_ID_TYPE, idType);
        byte[] hashSalt = getHashSalt();
        String hash = getHash(id, hashSalt);
        editor.putString(KEY_LAST_USER_ID_HASH_SALT, Base64.encodeToString(hashSalt, Base64.DEFAULT));
        editor.putString(KEY_LAST_USER_ID_HASH, hash);
        editor.commit();
    }

    public boolean wasSubscribed() {
        // Stored as a string: "random" reads as true, and any other value or a missing key reads
        // as false.
        return settings.getString(WAS_SUBSCRIBED, "normal").equals("random");
    }

    public void saveSubscribed(boolean isRandomVisualization) {
        if (isRandomVisualization){
            editor.putString(WAS_SUBSCRIBED, "random");
        } else {
            editor.putString(WAS_SUBSCRIBED, "normal");
        }
        editor.commit();
    }

    public void saveLastCheckStatusDate(long time) {
        // Times are kept as decimal strings; the getter parses them back and returns -1 when the
        // key is absent or empty.
        editor.putString(LAST_CHECK_STATUS_DATE, "" + time);
        editor.commit();
    }

    public long getLastCheckStatusDate() {
        String s =  settings.getString(LAST_CHECK_STATUS_DATE, null);
        if (s != null && !s.equals("")) {
            return Long.parseLong(s);
        } else {
            return -1;
        }
    }

    public void saveLastGetTokenDate(long time) {
        editor.putString(LAST_GET_TOKEN_DATE, "" + time);
        editor.commit();
    }

    public long getLastGetTokenDate() {
        String s =  settings.getString(LAST_GET_TOKEN_DATE, null);
        if (s != null && !s.equals("")) {
            return Long.parseLong(s);
        } else {
            return -1;
        }
    }

    public void saveUserAgreedAgreement(boolean userAgreedAgreement) {
        editor.putBoolean(USER_AGREED_AGREEMENT, userAgreedAgreement);
        editor.commit();
    }

    public boolean getUserAgreedAgreement() {
        return settings.getBoolean(USER_AGREED_AGREEMENT, false);
    }

    /**
     * All auth keys are staged for removal and committed at once; the agreement flag stays unless
     * the caller asks to clear it.
     */
    public void clearAuthInfo(boolean clearUserAgreedAgreement) {
        editor.remove(TOKEN);
        editor.remove(WAS_SUBSCRIBED);
        editor.remove(LAST_CHECK_STATUS_DATE);
        editor.remove(LAST_GET_TOKEN_DATE);
        editor.remove(KEY_LAST_USER_ID_TYPE);
        editor.remove(KEY_LAST_USER_ID_HASH);
        editor.remove(KEY_LAST_USER_ID_HASH_SALT);
        if (clearUserAgreedAgreement) {
            editor.remove(USER_AGREED_AGREEMENT);
        }
        editor.commit();
    }

    /**
     * Returns null when no token is stored, or when the needed SIM id cannot be read. On the first
     * check after login, when the type, salt or hash is missing, it stores the current id and
     * returns true. Otherwise it returns whether the current id, rehashed with the stored salt,
     * equals the stored hash.
     */
    @Nullable
    public Boolean isSameAuthorizedSIMCard(@NonNull Context context) {
        if (getToken() != null) {
            String hash;
            String hashSalt;
            String uid = null;
            int idType = Integer.MIN_VALUE;
            idType = settings.getInt(KEY_LAST_USER_ID_TYPE, Integer.MIN_VALUE);
            hash = settings.getString(KEY_LAST_USER_ID_HASH, null);
            hashSalt = settings.getString(KEY_LAST_USER_ID_HASH_SALT, null);
            // id types: 85400 - IMSI, 85401 - MSISDN
            if (idType == Integer.MIN_VALUE || hashSalt == null || hash == null) {
                // The IMSI is preferred and the MSISDN is the fallback; the first non-empty one
                // becomes the reference for later checks.
                String imsi = AuthHelper.getImsi(context);
                if (imsi != null && imsi.length() > 0) {
                    uid = imsi;
                    idType = AuthHelper.METHOD_IMSI;
                } else {
                    String msisdn = AuthHelper.getMsisdn(false, context);
                    if (msisdn != null && msisdn.length() > 0) {
                        uid = msisdn;
                        idType = AuthHelper.METHOD_MSISDN;
                    }
                }
                if (uid != null && idType != Integer.MIN_VALUE) {
                    saveAuthParams(idType, uid);
                    return true;
                }
            } else {
                if (idType == AuthHelper.METHOD_IMSI) {
                    uid = AuthHelper.getImsi(context);
                } else if (idType == AuthHelper.METHOD_MSISDN) {
                    uid = AuthHelper.getMsisdn(false, context);
                }
                if (uid != null && uid.length() > 0) {
                    // The stored Base64 salt is decoded so the current id is hashed the same way
                    // saveAuthParams hashed the original.
                    String currentHash = getHash(uid, Base64.decode(hashSalt, Base64.DEFAULT));
                    return hash.equals(currentHash);
                }
            }
        }
        return null;
    }

    private byte[] getHashSalt() {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        return salt;
    }

    /**
     * hashes the uid with SHA-256 over the salt followed by the uid bytes
     * @param uid the uid to be hashed
     * @param salt the salt
     * @return the hashed uid, or null if SHA-256 is not available
     */
    private String getHash(@NonNull String uid, @NonNull byte[] salt) {
        String newHash = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            messageDigest.update(salt);
            messageDigest.update(uid.getBytes());
            newHash = new String(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            // A null hash saved by saveAuthParams reads back as null, so isSameAuthorizedSIMCard
            // treats it as nothing recorded yet.
            Log.e(TAG, "SHA-256 Algorithm not found; cannot hash id", e);
        }
        return newHash;
    }
}
