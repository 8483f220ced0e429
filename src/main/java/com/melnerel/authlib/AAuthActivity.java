package com.melnerel.authlib;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.melnerel.authlib.log.Log;
import com.melnerel.authlib.oper.DynamicPermissionRequestManager;
import com.melnerel.authlib.oper.PrefsHelper;
import com.melnerel.authlib.oper.Utils;
import com.melnerel.statisticslib.Statistics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * при создании класса-наследника необходимо реализовать {@link #showPermissionDialog()}
 * и обработчики результатов авторизации
 */
@SuppressWarnings("unused")
public abstract class AAuthActivity extends AppCompatActivity
                                    implements ActivityCompat.OnRequestPermissionsResultCallback {


    /**
     * результат авторизации
     */
    public static final String AUTH_RESULT_KEY        = "auth_result";
    public static final String AUTH_SUBSCRIPTION_KEY = "subscription";
    public static final String AUTH_UNSUBSCRIPTION_KEY = "unsubscription";
    /**
     * статусы подписки
     */
    public static final String AUTH_SUBSCRIPTION_STATUS_KEY = "subscription_status";
    /**
     * код ошибки, например если разрешения не предоставлены
     */
    public static final String ERROR_CODE = "ERROR_CODE";
    public static final String AUTH_REQUEST_MSISDN_KEY = "auth_request_msisdn";

    /**
     * ключ для параметра запроса, показывающий, нужно ли возвращать номер МСИСДН
     */
    public static final String PARAM_BOOL_SHOULD_RETURN_AUTHORIZED_MSISDN = "should_return_authorized_msisdn";
    /**
     * ключ для результата, по которму будет помещен настоящий МСИСДН
     */
    public static final String AUTH_RESULT_PARAM_AUTHORIZED_MSISDN = "authorized_msisdn";

    /**
     * таск - только авторизация
     */
    public static final int TASK_TYPE_AUTH_ONLY                        = 8900;
    /**
     * таск - авторизация и подписка
     */
    public static final int TASK_TYPE_AUTH_AND_SUBSCRIBE               = 8901;
    /**
     * таск - авторизация и проверка подписки
     */
    public static final int TASK_TYPE_AUTH_AND_CHECK_SUBSCRIPTION_STATUS = 8902;
    /**
     * таск - авторизация и отписка
     */
    public static final int TASK_TYPE_AUTH_AND_UNSUBSCRIBE                = 8903;
    /**
     * таск - получение номера
     */
    public static final int TASK_TYPE_GET_MSISDN                       = 8904;

    /**
     * срок в днях, в течение которого без интернета доступ считается разрешенным, если подписка была ранее
     */
    private static int MAX_NUMBER_OF_DAYS_WITH_UNCHECKED_ACCESS = 5;

    /**
     * есть ли у пользователя подписка
     */
    public static boolean IS_SUBSCRIBED = false;

    /**
     * имя бродкаста для вызова обратной связи
     */
    public static final String BROADCAST_ACTION = "com.melnerel.authlib.AUTH_RESULT";

    private static final String TAG = "AAuthActivity";

    /**
     * хелпер для выполнения операций авторизации
     */
    private AuthHelper helper;

    /**
     * тип таска, по умолчанию - только авторизация
     */
    private int     taskType = TASK_TYPE_AUTH_ONLY;

    /**
     * переменные, используемые при подписке, отписке и проверке статуса подписки
     * см. параметры в {@link #onCreate(Bundle)}
     */
    private String beenumberToSubscribe, beenumberToUnsubscribe;
    /**
     * These initial values hold only until onCreate, which reassigns all three from the launch
     * intent.
     */
    private String orderingChannel = "AppAndroid";
    private int    confirmationType = AuthHelper.CONFIRMATION_TYPE_SMS;
    private int    maxNumOfDaysWithUncheckedAccess = MAX_NUMBER_OF_DAYS_WITH_UNCHECKED_ACCESS;

    /**
     * в тихом режиме результат отправляется бродкастом, а диалог разрешений не показывается
     */
    protected boolean silentMode = false;

    /**
     * This flag is set in onCreate and cleared when the offline status branch has already closed
     * the activity. While it is false, startAuthProcess returns without starting anything.
     */
    private boolean doStart      = false;

    private PrefsHelper prefs;

    /**
     * имя хранилища настроек
     */
    private String prefsStorageName;

    /**
     * специальный хендлер, находящийся в активити для получения результатов внутренних асинк задач
     */
    private IncomingHandler handler;

    /**
     * в onCreate считываются настроечные, передаваемые при создании класс, параметры,
     * создаются необходимые хелперы, запускается запрос на авторизацию
     * @param savedInstanceState см. {@link android.app.Activity#onCreate(Bundle)}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // скрываем шапку
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title feature is requested before super.onCreate, because window features must be
        // requested before any content is added.
        super.onCreate(savedInstanceState);

        // данные для обмена статистикой
        String flurryId = getIntent().getStringExtra("flurry_id");
        String googleAnalyticsId = getIntent().getStringExtra("google_analytics_id");

        // имя для хранений данных во время авторизации
        prefsStorageName = getIntent().getStringExtra("preferences_storage_name");
        // тип задачи, по умолчанию - авторизация без каких-либо действий
        taskType = getIntent().getIntExtra("task_type", TASK_TYPE_AUTH_ONLY);
        String clientId = getIntent().getStringExtra("client_id");
        String clientSecret = getIntent().getStringExtra("client_secret");
        beenumberToSubscribe = getIntent().getStringExtra("beenumber_to_subscribe");
        beenumberToUnsubscribe = getIntent().getStringExtra("beenumber_to_unsubscribe");
        orderingChannel = getIntent().getStringExtra("ordering_channel");
        confirmationType = getIntent().getIntExtra("confirmation_type", AuthHelper.CONFIRMATION_TYPE_SMS);
        maxNumOfDaysWithUncheckedAccess = getIntent().getIntExtra("days_of_unchecked_success",
                                                                  MAX_NUMBER_OF_DAYS_WITH_UNCHECKED_ACCESS);
        // This defaults to true. With a connection present, the status is then always checked
        // online.
        boolean shouldCheckStatus = getIntent().getBooleanExtra("force_check_status", true);
        silentMode = getIntent().getBooleanExtra("silent_mode", false);
        // These AuthHelper fields are static, so they hold the values of the most recently created
        // activity. They are assigned before the helper below is built.
        AuthHelper.appName = getIntent().getStringExtra("app_name");
        returnAuthorizedMsisdn = getIntent().getBooleanExtra(PARAM_BOOL_SHOULD_RETURN_AUTHORIZED_MSISDN, false);

        AuthHelper.appPackage = getApplicationContext().getPackageName();
        AuthHelper.appVersion = getAppVersion();
        AuthHelper.androidVersion = getAndroidVersion();

        // включаем логи, если нужно
        boolean showLogs = getIntent().getBooleanExtra("show_logs", false);
        Log.enableLogs(showLogs);

        // прочие хелперы: аналитики, обмена данными и сохранения полученных данных
        Statistics.getInstance().init(flurryId, googleAnalyticsId, getApplicationContext());
        // The handler must exist before the helper, which uses it to post results back. It holds
        // the activity only weakly.
        handler = new IncomingHandler(this);
        helper = new AuthHelper(handler,this);
        helper.init(prefsStorageName, clientId, clientSecret);

        // сохранялка
        prefs = new PrefsHelper(this, prefsStorageName);

        doStart = true;

        // если передан таск проверки статуса подписки
        if (taskType == TASK_TYPE_AUTH_AND_CHECK_SUBSCRIPTION_STATUS) {

            // проверка интернет-соединения
            Utils utils = new Utils();
            // Connectivity is checked only for the status task; other tasks start authorization
            // without it.
            boolean shouldTryInternetConnection = utils.checkInternetConnection(this);

            Log.i(TAG, "internet="+shouldTryInternetConnection+" , helper.getStoredSubscriptionStatus()=" +helper.getStoredSubscriptionStatus());
            // если проверка не требуется по флагу и сохраненный статус не показывает подписку,
            // либо нет интернета, то статус не проверяем
            if ((!shouldCheckStatus && !helper.getStoredSubscriptionStatus()) || !shouldTryInternetConnection) {

                // This branch is reached when there is no connection, or when the forced check is
                // off and no subscription is stored. In the second case a connection may be
                // present, and 6500 is still returned without asking the network.
                Log.i(TAG, "no internet  isTrustablePeriodInProgress() = " + isTrustablePeriodInProgress());
                // Status 6507 is given only offline and within the grace period after a recorded
                // subscription. Every other way into this branch yields 6500.
                if (!shouldTryInternetConnection && isTrustablePeriodInProgress()) {

                    // IS_SUBSCRIBED is static. In this class it is assigned only in this branch.
                    IS_SUBSCRIBED = true;
                    close(AUTH_SUBSCRIPTION_STATUS_KEY, 6507);
                    // close has already finished the activity, so doStart is cleared to keep
                    // startAuthProcess below from starting authorization.
                    doStart = false;
                } else {

                    IS_SUBSCRIBED = false;
                    close(AUTH_SUBSCRIPTION_STATUS_KEY, 6500);
                    Log.i(TAG, "no internet cannot check status");
                    doStart = false;
                }
            }
        }


        // This runs for every task. It returns at once when the status branch above has closed the
        // activity.
        startAuthProcess();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Statistics.getInstance().open(this);
        isActive = true;
    }

    @Override
    protected void onStop() {
        // isActive is cleared before super.onStop. From here until the next onStart, any helper
        // message closes the flow with error 99998 instead of being handled.
        isActive = false;
        Statistics.getInstance().close(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // After this, wasDestroyed makes IncomingHandler stop dispatching to handle.
        helper.close();
        wasDestroyed = true;

        super.onDestroy();
    }

    /**
     * в сохраняемое состояние добавляется служебное значение
     * @param outState описание в {@link android.app.Activity#onSaveInstanceState(Bundle)}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A fixed entry is added so the saved state is never empty. Nothing in this class reads it
        // back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * проверка согласия пользователя, если оно уже есть - сразу авторизация
     * если согласия еще не было, то покажем диалог с правилами,
     * и только после этого запустится авторизация
     */
    private void startAuthProcess() {

        // Stored consent lets authorization start at once. Without consent, silent mode cannot
        // show a dialog, so the flow ends with error 99999, the same code as an explicit refusal.
        if (!doStart) {
            return;
        }

        if(checkPermissionToSendData()){

            beginAuthorization();
        } else {

            if (silentMode) {
                close(ERROR_CODE, AuthHelper.ERROR_CODE_NO_USER_PERMISSION);
            } else {
                showPermissionDialog();
            }
        }
    }

    /**
     * The choice is stored before acting on it, since checkPermissionToSendData reads this stored
     * value on the next launch.
     */
    public void setPermissionGranted(boolean granted){

        prefs.saveUserAgreedAgreement(granted);
        if(granted){
            beginAuthorization();

            Statistics.getInstance().log("Auth. Разрешение на отправку персональных данных", "Согласие пользователя", "Разрешено");
        } else {

            close(ERROR_CODE, AuthHelper.ERROR_CODE_NO_USER_PERMISSION);

            Statistics.getInstance().log("Auth. Разрешение на отправку персональных данных", "Согласие пользователя", "Отказано");
        }
    }


    /**
     * обработчик результата запроса системных разрешений
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper receives every permission result, whatever the request code.
        helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /*
        ==================================== ВСПОМОГАТЕЛЬНЫЕ ПРИВАТНЫЕ МЕТОДЫ ====================================
     */

    /**
     * логика, собсна, авторизации в сети
     */
    void beginAuthorization() {

        // Only READ_PHONE_STATE is needed. If any permission is missing, the manager gets the full
        // list, not just the missing ones. With all permissions granted, auth runs without a
        // manager.
        ArrayList<String> permissions = new ArrayList<>(Collections.singletonList(Manifest.permission.READ_PHONE_STATE));

        ArrayList<String> systemPermissions = new ArrayList<>();

        for(String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                systemPermissions.add(permission);
            }
        }

        if(systemPermissions.size() == 0) {

            helper.auth();
        } else {

            DynamicPermissionRequestManager permissionRequestManager = new DynamicPermissionRequestManager(this, permissions,
                    getString(R.string.msg_system_persmissions_request_explanation));

            helper.auth(permissionRequestManager);
        }
    }

    private boolean checkPermissionToSendData() {

        return prefs.getUserAgreedAgreement();
    }

    /**
     * This returns true only when a subscription was recorded and fewer than
     * maxNumOfDaysWithUncheckedAccess whole days have passed since the last status check.
     */
    private boolean isTrustablePeriodInProgress() {

        long lastCheckDate = prefs.getLastCheckStatusDate();
        Log.i(TAG, "no internet prefs.wasSubscribed()="+prefs.wasSubscribed());
        if (prefs.wasSubscribed()) {

            Log.i(TAG,"no internet lastCheckDate="+lastCheckDate);
            // A day is 1000*60*60*24 = 86,400,000 ms, which fits in an int; the division is done
            // in long. Days are truncated: with a limit of 5, 4.9 days gives 4 and passes, while
            // 5.2 days gives 5 and fails.
            long daysFromLastCheck = (System.currentTimeMillis() - lastCheckDate) / (1000 * 60 * 60 * 24);
            if (daysFromLastCheck < maxNumOfDaysWithUncheckedAccess) {

                return true;
            }
        }

        return false;
    }

    /**
     * хендлер, который передает сообщения обратно в активити
     */
    private static class IncomingHandler extends Handler {

        /**
         * The reference is weak so that queued messages do not keep a finished activity in memory.
         * If the activity has been collected, the message is dropped without a result.
         */
        private final WeakReference<AAuthActivity> ref;
        IncomingHandler(AAuthActivity activity) {

            ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            AAuthActivity activity = ref.get();
            if (activity != null) {

                // Messages are delivered only while the activity is started and not destroyed.
                // Otherwise the flow is closed with error 99998.
                if (!activity.wasDestroyed && activity.isActive) {

                    activity.handle(msg);
                } else {

                    activity.close(ERROR_CODE, AuthHelper.ERROR_USER_CANCELLED_AUTH);
                    Log.w(TAG, "Cancel processing message due to activity is closed. msg = " + msg.what);
                }
            }
        }
    }

    /**
     * пытаемся получить версию приложения
     * @return версию приложения
     */
    private String getAppVersion() {

        // If the package lookup fails, the version falls back to an empty string.
        try {

            PackageInfo pInfo = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

            Log.e(TAG, e);
        }
        return "";
    }

    /**
     * пытаемся получить версию андроида
     * @return версию андроида
     */
    private String getAndroidVersion() {

        // For example, release 8.1.0 on API 27 gives "8.1.0(27)".
        return android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.SDK_INT + ")";
    }


    /*
        ============================= ВСЯКАЯ ПРИВАТНО-ПРОТЕКТНАЯ ДОЛЖНОСТЬ ==============================
     */


    // была ли активити уничтожена
    protected boolean wasDestroyed = false;

    @SuppressWarnings("unused")
    protected String authorizedMsisdn;

    protected boolean isActive = false;

    protected boolean returnAuthorizedMsisdn = false;

    /**
     * статус подписки, сохраняемый до получения номера,
     * чтобы передать его в {@link #onCheckSubscriptionStatusSuccess(int)} после ответа с МСИСДН
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int subscriptionStatusCached = 6502;

    /**
     * метод для обработки всех сообщений, приходящих из хелпера
     * @param msg само сообщение
     */
    @SuppressWarnings("ConstantConditions")
    private void handle(Message msg) {

        // Message codes come from AuthHelper. After a successful verification (9003) or token
        // check (9009), the requested task is started. When the caller asked for the MSISDN, each
        // success first requests the number, and the final callback is made from 9018.
        if (msg.what == AuthHelper.ON_REGISTRATION_SUCCESS) {

            Log.i(TAG, "ON_REGISTRATION_SUCCESS");
        } else if (msg.what == AuthHelper.ON_REGISTRATION_ERROR) {

            // ошибка регистрации
            int code = msg.getData().getInt("error_code");
            onRegistrationError(code);
        } else if (msg.what == AuthHelper.ON_VERIFICATION_SUCCESS) {

            // верификация прошла успешно
            new PrefsHelper(this, prefsStorageName).saveLastGetTokenDate(System.currentTimeMillis());

            // This dispatch matches the 9009 branch below, except that auth-only without the
            // number calls onVerificationSuccess here.
            if (taskType == TASK_TYPE_AUTH_ONLY) {

                if (returnAuthorizedMsisdn) {
                    helper.requestMsisdnByToken();
                } else {
                    onVerificationSuccess();
                }
            } else if (taskType == TASK_TYPE_AUTH_AND_CHECK_SUBSCRIPTION_STATUS) {

                helper.checkSubscriptionStatus(beenumberToSubscribe, handler);
            } else if (taskType == TASK_TYPE_AUTH_AND_SUBSCRIBE) {

                helper.subscribe(beenumberToSubscribe, orderingChannel, confirmationType, handler);
            } else if (taskType == TASK_TYPE_AUTH_AND_UNSUBSCRIBE) {

                helper.unsubscribe(beenumberToUnsubscribe, handler);
            } else if (taskType == TASK_TYPE_GET_MSISDN) {

                // GET_MSISDN requests the number whatever returnAuthorizedMsisdn says; onGotMsisdn
                // is called when 9018 arrives.
                helper.requestMsisdnByToken();
            }
        } else if (msg.what == AuthHelper.ON_VERIFICATION_ERROR) {

            onVerificationError();
        } else if (msg.what == AuthHelper.REGISTRATION_NO_MSISDN) {

            onRegistrationCannotFindMsisdn();
        } else if (msg.what == AuthHelper.ON_AUTH_SUCCESS) {

            onAuthSuccess();
        } else if (msg.what == AuthHelper.ON_AUTH_ERROR) {

            int code = msg.getData().getInt("error_code");
            onAuthError(code);

        } else if (msg.what == AuthHelper.ON_CHECK_TOKEN_SUCCESS) {

            // токен успешно проверен
            new PrefsHelper(this, prefsStorageName).saveLastGetTokenDate(System.currentTimeMillis());

            Log.i(TAG, "ON_CHECK_TOKEN_SUCCESS taskType="+taskType);
            // In this path, auth-only without the number ends in onCheckTokenSuccess.
            if (taskType == TASK_TYPE_AUTH_ONLY) {

                if (returnAuthorizedMsisdn) {
                    helper.requestMsisdnByToken();
                } else {
                    onCheckTokenSuccess();
                }
            } else if (taskType == TASK_TYPE_AUTH_AND_CHECK_SUBSCRIPTION_STATUS) {

                helper.checkSubscriptionStatus(beenumberToSubscribe, handler);
            } else if (taskType == TASK_TYPE_AUTH_AND_SUBSCRIBE) {

                helper.subscribe(beenumberToSubscribe, orderingChannel, confirmationType, handler);
            } else if (taskType == TASK_TYPE_AUTH_AND_UNSUBSCRIBE) {

                helper.unsubscribe(beenumberToUnsubscribe, handler);
            } else if (taskType == TASK_TYPE_GET_MSISDN) {

                helper.requestMsisdnByToken();
            }
        } else if (msg.what == AuthHelper.ON_CHECK_TOKEN_ERROR) {

            int code = msg.getData().getInt("error_code");
            onCheckTokenError(code);
        } else if (msg.what == AuthHelper.ON_ERROR) {

            onError(AuthHelper.ERROR_CODE_UNKNOWN);
        } else if (msg.what == AuthHelper.SMS_RECEIVED) {

            // пришло смс с кодом
            String code = (String) msg.getData().get("code");
            onSmsReceived(code);
        } else if (msg.what == AuthHelper.NO_CODE) {
            Log.i(TAG, "AuthHelper.NO_CODE");

            onNoCode();
        } else if (msg.what == AuthHelper.ON_CHECK_SUBSCRIPTION_STATUS_SUCCESS) {

            // статус подписки получен
            int status = msg.getData().getInt("status");

            if (returnAuthorizedMsisdn) {
                // The status is kept until 9018 arrives, and 9018 then reports it. The initial
                // 6502 is reported if the number comes back before any status.
                subscriptionStatusCached = status;
                helper.requestMsisdnByToken();
            } else {
                onCheckSubscriptionStatusSuccess(status);
            }
        } else if (msg.what == AuthHelper.ON_CHECK_SUBSCRIPTION_STATUS_ERROR) {

            String errorMessage = msg.getData().getString("message");
            onCheckSubscriptionStatusError(errorMessage);
        } else if (msg.what == AuthHelper.ON_SUBSCRIPTION_REQUEST_SUCCESS) {

            if (returnAuthorizedMsisdn) {
                helper.requestMsisdnByToken();
            } else {
                onSubscriptionSuccess();
            }
        } else if (msg.what == AuthHelper.ON_SUBSCRIPTION_REQUEST_ERROR) {

            String errorMessage = msg.getData().getString("message");
            onSubscriptionError(errorMessage);
        }   else if (msg.what == AuthHelper.ON_UNSUBSCRIPTION_SUCCESS) {

            if (returnAuthorizedMsisdn) {
                helper.requestMsisdnByToken();
            } else {
                onUnsubscriptionSuccess();
            }
        }  else if (msg.what == AuthHelper.ON_UNSUBSCRIPTION_ERROR) {

            String errorMessage = msg.getData().getString("message");
            onUnsubscriptionError(errorMessage);
        } else if (msg.what == AuthHelper.ON_MSISDN_REQUEST_COMPLETE) {

            // номер получен, завершаем текущий таск
            authorizedMsisdn = msg.getData().getString("msisdn");
            // This ends the task that was waiting for the number. Auth-only always ends in
            // onCheckTokenSuccess here, even when it started from verification (9003).
            switch (taskType) {
                case TASK_TYPE_AUTH_ONLY: onCheckTokenSuccess(); break;
                case TASK_TYPE_AUTH_AND_SUBSCRIBE: onSubscriptionSuccess(); break;
                case TASK_TYPE_AUTH_AND_CHECK_SUBSCRIPTION_STATUS: onCheckSubscriptionStatusSuccess(subscriptionStatusCached); break;
                case TASK_TYPE_AUTH_AND_UNSUBSCRIBE: onUnsubscriptionSuccess(); break;
                case TASK_TYPE_GET_MSISDN: onGotMsisdn(authorizedMsisdn); break;
            }

        }
    }

    /**
     * Every close overload ends here. SMS waiting stops first, then the result goes out as an
     * activity result or a broadcast, and then the activity finishes.
     */
    private void close (Intent intent) {

        this.helper.stopWaitingForSms();
        sendResult(intent, this.silentMode);
        finish();
    }

    /**
     * метод, закрывающий авторизацию с помощью своих полей
     * @param result результат
     */
    @SuppressWarnings("SameParameterValue")
    public void close(String key, boolean result) {

        // A null key skips that extra. The task type and token are added in any case.
        Intent resultIntent = new Intent();
        if(key!=null)
            resultIntent.putExtra(key, result);
        putCommonResultParams(resultIntent);

        close(resultIntent);
    }


    /**
     * метод, закрывающий авторизацию с помощью своих полей
     * @param key1 ключ для результата 1
     * @param result1 результат 1
     * @param key2 ключ для результата 2
     * @param result2 результат 2
     */
    @SuppressWarnings("SameParameterValue")
    public void close(String key1, boolean result1, String key2, int result2) {

        Intent resultIntent = new Intent();
        if(key1!=null)
            resultIntent.putExtra(key1, result1);
        if(key2!=null)
            resultIntent.putExtra(key2, result2);
        putCommonResultParams(resultIntent);

        close(resultIntent);
    }

    /**
     * метод, закрывающий авторизацию с помощью своих полей
     * @param key ключ для результата
     * @param result результат
     */
    @SuppressWarnings("SameParameterValue")
    public void close(String key, int result) {

        Intent intent = new Intent();
        if(key!=null)
            intent.putExtra(key, result);
        putCommonResultParams(intent);

        close(intent);
    }

    /**
     * метод, закрывающий авторизацию с помощью своих полей
     * @param key1 ключ для результата 1
     * @param result1 результат 1
     * @param key2 ключ для результата 2
     * @param result2 результат 2
     */
    @SuppressWarnings("SameParameterValue")
    public void close(String key1, int result1, String key2, String result2) {

        Intent intent = new Intent();
        if(key1!=null)
            intent.putExtra(key1, result1);
        if(key2!=null)
            intent.putExtra(key2, result2);
        putCommonResultParams(intent);

        close(intent);
    }

    /**
     * метод, закрывающий авторизацию с помощью своих полей
     * @param key1 ключ для результата 1
     * @param result1 результат 1
     * @param key2 ключ для результата 2
     * @param result2 результат 2
     */
    @SuppressWarnings("SameParameterValue")
    public void close(String key1, int result1, String key2, int result2) {

        Intent intent = new Intent();
        if(key1!=null)
            intent.putExtra(key1, result1);
        if(key2!=null)
            intent.putExtra(key2, result2);
        putCommonResultParams(intent);

        close(intent);
    }

    /**
     * некоторые поля следуют возвращать всегда, когда результат завершения авторизации/отписки/подписки
     * @param intent обьект, в который мы поместим всё общее
     */
    private void putCommonResultParams(@NonNull Intent intent) {

        // task_type and token are put into every result, errors included. The token is whatever
        // the helper holds at that moment.
        intent.putExtra("task_type", taskType);
        intent.putExtra("token", helper.getToken());

        // The number is added only when the caller asked for it and one was received; otherwise
        // the extra is absent.
        if (returnAuthorizedMsisdn && authorizedMsisdn != null) {
            intent.putExtra(AUTH_RESULT_PARAM_AUTHORIZED_MSISDN, authorizedMsisdn);
        }
    }

    private void sendResult(Intent resultIntent, boolean silentMode) {

        Log.w(TAG, "sendResult silentMode="+silentMode);
        // Outside silent mode the result code is always RESULT_OK, errors included. Callers must
        // read the extras to tell outcomes apart.
        if (!silentMode) {

            Log.w(TAG, "sendResult resultCode=" + RESULT_OK);
            setResult(RESULT_OK, resultIntent);
        } else {

            resultIntent.setAction(BROADCAST_ACTION);
            // setPackage limits delivery of the broadcast to receivers in this app's own package.
            resultIntent.setPackage(getPackageName());
            sendBroadcast(resultIntent);
            Log.w(TAG, "sendResult broadcast sent");
        }
    }

    /**
     * передача номера в хелпер
     * @param msisdn номер МСИСДН
     */
    public void setMsisdn(String msisdn) {

        helper.setMsisdn(msisdn);
    }

    /**
     * передача кода подтверждения в хелпер
     * @param code код подтверждения
     */
    @SuppressWarnings("unused")
    public void setCode(String code) {

        helper.setCode(code);
    }


    /*
        ==================================== ОБРАБОТЧКИ РЕЗУЛЬТАТОВ АВТОРИЗАЦИИ ====================================
     */

    public abstract void onGotMsisdn(@Nullable String authorizedMsisdn);
    /**
     * This is called when stored consent is missing outside silent mode. The flow then continues
     * through setPermissionGranted.
     */
    public abstract void showPermissionDialog();
    public abstract void onVerificationSuccess();
    public abstract void onVerificationError();
    public abstract void onCheckTokenSuccess();
    public abstract void onCheckTokenError(int errorCode);
    public abstract void onError(int errorCode);
    public abstract void onNoCode();
    public abstract void onAuthError(int errorCode);
    public abstract void onAuthSuccess();
    public abstract void onRegistrationError(int errorCode);
    public abstract void onRegistrationCannotFindMsisdn();
    public abstract void onCheckSubscriptionStatusError(String errorMessage);
    public abstract void onCheckSubscriptionStatusSuccess(int status);
    public abstract void onSubscriptionError(String status);
    public abstract void onSubscriptionSuccess();
    public abstract void onUnsubscriptionSuccess();
    public abstract void onUnsubscriptionError(String errorMessage);


    /*
        ==================================== ОБРАБОТКА ПОЛУЧЕННОГО СМС ====================================
     */

    private void onSmsReceived(String code) {

        // The SMS is marked as received and only a non-null, non-empty code is verified. The
        // helper is closed in both cases.
        helper.setSmsReceived();
        if (code != null && code.length() != 0) {
            helper.verify(code);
        }
        helper.close();
    }
}
