/*
 * Runs a phone-number based sign-up flow for a host app. It identifies the subscriber by SIM id
 * (IMSI) or phone number (MSISDN), registers or authorizes with the server through NetTalker,
 * waits for the SMS with a confirmation code, verifies it and keeps the resulting access token in
 * PrefsHelper storage. Network work runs on new threads, and each outcome reaches the host as a
 * message code posted through utils.sendMsg to a Handler, sometimes with a Bundle holding
 * "error_code", "message", "status" or the msisdn. The static id and authType fields carry the
 * identifier and method from register or authorize on to verify, so verify relies on one of those
 * having run first. init must run before auth, because the client credentials and the storage name
 * come only from it.
 */
package com.melnerel.authlib;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.melnerel.authlib.log.Log;
import com.melnerel.authlib.net.NetTalker;
import com.melnerel.authlib.oper.DynamicPermissionRequestManager;
import com.melnerel.authlib.oper.PrefsHelper;
import com.melnerel.authlib.oper.Utils;
import com.melnerel.statisticslib.Statistics;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permission-result callback so that, once the host's permission request returns,
 * the flow resumes at registration or at authorization, chosen by the request code.
 */
public class AuthHelper implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "AuthHelper";

    public static final int RU_MCC=250;//код страны для россии
    public static final int BEELINE_MNC=99;//код сети Билайна

    /**
     * These event names and parameter values are the labels passed to
     * Statistics.getInstance().log. A failure is logged as FLURRY_PARAM_VALUE__ERROR followed by
     * the text from getError, which is why each error text below starts with a space.
     */
    public static final String FLURRY_EVENT_TYPE__REGISTRATION="Auth. Регистрация";
    public static final String FLURRY_EVENT_TYPE__AUTHORIZATION="Auth. Авторизация";
    public static final String FLURRY_EVENT_TYPE__GET_MSISDN="Auth. Определение MSISDN";
    public static final String FLURRY_EVENT_TYPE__GET_IMSI="Auth. Определение IMSI";
    public static final String FLURRY_EVENT_TYPE__CHECK_TOKEN="Auth. Получение информации по токену";
    public static final String FLURRY_EVENT_TYPE__VERIFICATION="Auth. Верификация";
    public static final String FLURRY_EVENT_TYPE__WAIT_FOR_SMS="Auth. Ожидание sms с кодом подтверждения";
    public static final String FLURRY_EVENT_TYPE__REGISTRATION_MSISDN="Auth. Регистрация  по MSISDN";
    public static final String FLURRY_EVENT_TYPE__REGISTRATION_IMSI="Auth. Регистрация по IMSI";
    public static final String FLURRY_EVENT_TYPE__USER_AGREEMENT="Auth. Разрешение на отправку персональных данных";

    public static final String FLURRY_PARAM__RESULT="Результат";
    public static final String FLURRY_PARAM__PERMISSION="Согласие пользователя";
    public static final String FLURRY_PARAM__AUTHORIZATION_METHOD="Метод авторизации";
    public static final String FLURRY_PARAM__REGISTRATION_METHOD="Метод регистрации";
    public static final String FLURRY_PARAM_VALUE__MSISDN="MSISDN";
    public static final String FLURRY_PARAM_VALUE__IMSI="IMSI";

    public static final String FLURRY_PARAM_VALUE__SUCCESS="Успешно";
    public static final String FLURRY_PARAM_VALUE__ERROR="Не удалось";
    public static final String FLURRY_PARAM_VALUE__GRANTED="Разрешено";
    public static final String FLURRY_PARAM_VALUE__DECLINED="Отказано";
    public static final String FLURRY_PARAM_VALUE__NO_SMS="Не пришло sms";
    public static final String FLURRY_PARAM_VALUE__GOT_SMS="Получено";

    public static final String FLURRY_ERROR_TEXT__CANNOT_FIND_MSISDN=" msisdn по imsi не найден";
    public static final String FLURRY_ERROR_TEXT__INAPPROPRIATE_MSISDN_FORMAT=" Неверный формат msisdn";
    public static final String FLURRY_ERROR_TEXT__INAPPROPRIATE_IMSI_FORMAT=" Неверный формат imsi";
    public static final String FLURRY_ERROR_TEXT__UNKNOWN_LOGIN_OR_PASSWORD=" Неверный логин или пароль";
    public static final String FLURRY_ERROR_TEXT__ERROR_CODE_NOT_BEELINE_USER=" Пользователь не является абонентом Beeline";
    public static final String FLURRY_ERROR_TEXT__USER_EXISTS=" Пользователь уже существует";
    public static final String FLURRY_ERROR_TEXT__USER_NOT_FOUND=" Пользователь не найден";
    public static final String FLURRY_ERROR_TEXT__UNKNOWN=" Пользователь не найден";
    public static final String FLURRY_ERROR_TEXT__WRONG_CODE=" Неверный код подтверждения";
    public static final String FLURRY_ERROR_TEXT__WRONG_TOKEN=" Неверный токен";

    //собираем информацию для отправки в аналитику
    public static String appName;
    public static String appVersion;
    public static String appPackage;
    public static String androidVersion;

    /**
     * The status field takes one of these values. Each phase writes it as it starts, and close
     * resets it to STATUS_IDLE.
     */
    public static final int STATUS_IDLE = 54000;//при старте модуль(сервис) находится в этом статусе - никого не тревожим
    public static final int STATUS_REGISTERING = 54001;//процесс регистрации ИЛИ только процесс получения IMSI ИЛИ только процесс поределения MSISDN
    public static final int STATUS_AUTHORIZING = 54002;//процесс авторизации
    public static final int STATUS_VERIFYING = 54003;//процесс верификации кода (код подтверждения в СМС)
    public static final int STATUS_CHECKING_TOKEN = 54004;//процесс проверки токена

    /**
     * authType holds one of these two values. verify turns it into the "imsi" or "msisdn" label it
     * sends with the code.
     */
    public static final int METHOD_IMSI = 85400;
    public static final int METHOD_MSISDN = 85401;

    /**
     * Message codes the host receives through utils.sendMsg. Where an error code is sent with a
     * Bundle, the server's numeric code is under "error_code".
     */
    public static final int ON_REGISTRATION_ERROR = 9000;//ошибка на этапе регистрации
    public static final int ON_REGISTRATION_SUCCESS = 9001;//успех на этапе регистрации
    public static final int ON_VERIFICATION_ERROR = 9002;//ошибка на этапе верификации
    public static final int ON_VERIFICATION_SUCCESS = 9003;//успех на этапе верификации
    public static final int REGISTRATION_NO_MSISDN = 9004;
    public static final int ON_ERROR = 9005;//что-то пошло не так при работе с сервером
    public static final int SMS_RECEIVED = 9006;//получено sms
    public static final int ON_AUTH_SUCCESS = 9007;//успех на этапе авторизации
    public static final int ON_AUTH_ERROR = 9008;//ошибка на этапе авторизации
    public static final int ON_CHECK_TOKEN_SUCCESS = 9009;
    public static final int ON_CHECK_TOKEN_ERROR = 9010;
    public static final int NO_CODE = 9011;
    public static final int ON_CHECK_SUBSCRIPTION_STATUS_SUCCESS = 9012;
    public static final int ON_CHECK_SUBSCRIPTION_STATUS_ERROR = 9013;
    public static final int ON_SUBSCRIPTION_REQUEST_SUCCESS = 9014;
    public static final int ON_SUBSCRIPTION_REQUEST_ERROR = 9015;
    public static final int ON_UNSUBSCRIPTION_SUCCESS = 9016;
    public static final int ON_UNSUBSCRIPTION_ERROR = 9017;
    /**
     * Package-private. It arrives with the number under EXTRA_STR_MSISDN, which may be null when
     * none could be found.
     */
    static final int ON_MSISDN_REQUEST_COMPLETE = 9018;

    static final String EXTRA_STR_MSISDN = "msisdn";

    /**
     * Passed to requestMissingPermissions and matched again in onRequestPermissionsResult, so the
     * flow knows whether to resume with registration or with authorization.
     */
    protected static final int PERMISSIONS_REQUEST_CODE_BEFORE_REGISTER = 100;
    protected static final int PERMISSIONS_REQUEST_CODE_BEFORE_AUTHORIZE = 101;

    /*
     * обшибки с сервера
     */
    public static final int ERROR_CODE_UNKNOWN = 1;

    /**
     * Server codes as parsed from the "error_code" field. getError maps most of them to analytics
     * text, and register branches on 2000, 1000 and 1800.
     */
    public static final int ERROR_CODE_INAPPROPRIATE_MSISDN_FORMAT = 500;
    public static final int ERROR_CODE_INAPPROPRIATE_IMSI_FORMAT = 2000;
    public static final int ERROR_CODE_NOT_BEELINE_USER = 600;

    public static final int ERROR_CODE_USER_NOT_FOUND = 200;
    public static final int ERROR_CODE_USER_EXISTS = 1000;
    public static final int ERROR_CODE_CANNOT_FIND_MSISDN = 1800;
    public static final int ERROR_CODE_SERVICE_NOT_AVAILABLE = 1900;
    public static final int ERROR_CODE_WAIT_FOR_SERVER_DELAY = 2200;
    public static final int ERROR_CODE_UNKNOWN_LOGIN_OR_PASSWORD = 700;

    public static final int ERROR_CODE_WRONG_CODE = 1500;
    public static final int ERROR_CODE_WRONG_TOKEN = 1700;

    public static final int ERROR_CODE_NO_USER_PERMISSION = 99999;

    /**
     * локальная обшибка - не можем перейти в режим работы без звуков
     */
    public static final int ERROR_CODE_SILENT_MODE_ERROR = 8888;

    public static final int ERROR_USER_CANCELLED_AUTH = 99998;

    /**
     * parseSubscrStatus produces these values from the server's status string. STATUS_NO_DATA is
     * its fallback for any string it does not know.
     */
    public static final int STATUS_NO_DATA = 6500;//информации по подписке нет
    public static final int STATUS_NONE = 6501;//НЕТ АКТИВНЫХ ПОДПИСОК
    public static final int STATUS_NA = 6502;//абонент не является абонентом Beeline или услуга не доступна для абонента (например, BAN-only)
    public static final int STATUS_ACTIVE = 6503;//абонент подписан на заданную услугу, автоматический линкинг аккаунтов возможен
    public static final int STATUS_BLOCKED = 6504;//АКТИВНАЯ ПОДПИСКА, СЕРВИС ВРЕМЕННО ВЫКЛЮЧЕН
    public static final int STATUS_ERROR = 6505;////произошла ошибка - показать ошибку, статус обработки неизвестен
    public static final int TRUSTABLE_PERIOD = 6507;//сколько минут считать, что данные по абонскому статусу ещё свежие

    /**
     * Passed unchanged to net.subscribe.
     */
    public static final int CONFIRMATION_TYPE_NONE = 9500;
    public static final int CONFIRMATION_TYPE_FORM = 9501;
    public static final int CONFIRMATION_TYPE_SMS = 9502;

    private static final int SMS_WAITING_TIMEOUT = 30*1000;//как долго ждём при ожидании SMS - 30 сек
    /**
     * Static and volatile, so every instance shares one value, and a write from a worker thread is
     * visible to other threads.
     */
    private static volatile int status = STATUS_IDLE;
    private PrefsHelper prefs;
    /**
     * Loaded from prefs in auth and replaced in verify. subscribe, unsubscribe,
     * checkSubscriptionStatus and requestMsisdnByToken send it as it stands, so before auth or
     * verify has run it is null.
     */
    private String token=null;
    private NetTalker net = new NetTalker();
    /**
     * The IMSI or MSISDN sent to the server, shared by all instances. getMethodType overwrites it
     * with the IMSI each time it runs, possibly with null. setMsisdn and the device lookup in
     * startRegistrationAsync put a phone number here instead.
     */
    private static String id;

    private boolean inited=false;//флаг для того, чтобы защитить от повторной инициализации
    private String clientId;
    private String clientSecret;
    private String prefsStorageName;
    private Utils utils=new Utils();
    private Context context;
    private Handler handler;
    private SmsReceiver receiver;

    /**
     * Starts as METHOD_IMSI. getMsisdn reads it to decide whether id may stand in for a device
     * number that is unknown.
     */
    private static int authType = METHOD_IMSI;

    /**
     * waitForSms runs this 30-second timer on a new thread each time, since a Thread can be
     * started only once. If it sleeps the full timeout, the host gets NO_CODE. If it is
     * interrupted by stopWaitingForSms, it ends without sending anything. The field is volatile
     * because waitForSms sets it on a worker thread and stopWaitingForSms reads it on another.
     */
    private volatile Thread smsWaitingThread = new Thread();
    private final Runnable smsWaiting = new Runnable() {
        @Override
        public void run() {
            try {
                Log.i("WAIT", "Thread start");
                Thread.sleep(SMS_WAITING_TIMEOUT);

                // Reached only when the sleep ran its full length, so NO_CODE and the "no SMS"
                // analytics entry come at most once per wait.
                utils.sendMsg(handler, NO_CODE);
                Log.i("WAIT", "Thread fin - NO SMS");
                Statistics.getInstance().log(AuthHelper.FLURRY_EVENT_TYPE__WAIT_FOR_SMS, AuthHelper.FLURRY_PARAM__RESULT, AuthHelper.FLURRY_PARAM_VALUE__NO_SMS);
            } catch (InterruptedException e) {
                Log.i("WAIT", "interrupted");
            }
        }
    };


    /**
     * @param handler     - Handler хост-приложения, прием сообщений из авторизационной либы
     * @param context - Context хост-приложения.
     */
    public AuthHelper(Handler handler, Context context) {
        // The constructor only stores the two references. The phone number read below is only
        // logged and not kept, and without READ_PHONE_STATE the read is skipped.
        this.handler = handler;
        this.context = context;
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber = tMgr.getLine1Number();
            Log.i(TAG, "init: msisdn " + mPhoneNumber);
        }
        else {
            Log.i(TAG, "init: READ_PHONE_STATE permission is not granted");
        }
    }

    /**
     * одноразовая инициализация
     * @param clientID
     * @param clientSec
     */
    void init(String preferencesName, String clientID, String clientSec) {
        // A second call keeps the first credentials and storage name, even if its arguments
        // differ.
        if(inited) {
            return;
        }
        clientId=clientID;
        clientSecret=clientSec;
        inited=true;
        prefsStorageName=preferencesName;
    }

    /**
     * получить токен доступа для использования сторонними приложениями
     */
    String getToken(){
        return token;
    }

    /**
     * сохранённый статус подписки пользователя
     */
    boolean getStoredSubscriptionStatus() {
        // Builds a new PrefsHelper on each call, so it does not depend on auth having created
        // prefs. It still needs prefsStorageName from init.
        return new PrefsHelper(context, prefsStorageName).wasSubscribed();
    }

    /**
     * основная функция для авторизации - запускаем без разрешений
     */
    void auth() {
        // With null, missing permissions are never requested, and registration starts at once when
        // there is no stored token.
        auth(null);
    }

    /**
     * основная функция для авторизации - запускаем с запросом разрешений
     * @param permissionRequestManager
     */
    void auth(@Nullable final DynamicPermissionRequestManager permissionRequestManager){
        // Rereads the token from storage on every call, so a token saved by an earlier verify is
        // picked up here.
        prefs = new PrefsHelper(context, prefsStorageName);
        token = prefs.getToken();

        Log.i(TAG, "init hasToken=" + (token != null && token.length() > 0)+", preferencesName="+prefsStorageName);
        // With a stored non-empty token, registration is skipped. If the token was last fetched
        // today, the host gets ON_CHECK_TOKEN_SUCCESS at once on the calling thread. Otherwise the
        // token is checked on the server from a worker thread.
        if(token != null && token.length() > 0) {
            //если уже проверяли сегодня - не требуем дополнительных разрешений, не тратим время юзера
            if(checkedToday()){
                utils.sendMsg(handler, ON_CHECK_TOKEN_SUCCESS);
            } else {
                //все остальные действия - в отдельном потоке
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        checkToken(token, permissionRequestManager);
                    }
                }).start();
            }
        }
        else {
            //проверяем дополнительные разрешения
            if (permissionRequestManager != null && !permissionRequestManager.hasAllPermissionsGranted()) {
                permissionRequestManager.requestMissingPermissions(PERMISSIONS_REQUEST_CODE_BEFORE_REGISTER);
            } else {
                startRegistrationAsync();
            }
        }
    }

    /**
     * запустить регистрацию в асинхронном режиме
     */
    private void startRegistrationAsync() {
        //все остальные действия - в отдельном потоке
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getMethodType also writes the IMSI into id, so in the IMSI case register sends
                // that IMSI.
                int methodType = getMethodType();

                status = STATUS_REGISTERING;
                authType = methodType;
                if (methodType == METHOD_MSISDN) {
                    // getMethodType has just left id null or empty, so in this branch the device
                    // number lookup always runs. If it yields nothing, the host gets
                    // REGISTRATION_NO_MSISDN and registration stops until a number arrives through
                    // setMsisdn.
                    if (id == null || id.length() == 0) {
                        id = getMsisdn(true, context);
                        if (id == null || id.length() == 0) {
                            utils.sendMsg(handler, REGISTRATION_NO_MSISDN);
                            Statistics.getInstance().log(FLURRY_EVENT_TYPE__GET_MSISDN, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR);
                            return;
                        } else
                            Statistics.getInstance().log(FLURRY_EVENT_TYPE__GET_MSISDN, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
                    }
                }
                register(methodType);
            }
        }).start();
    }

    /**
     * проверяли ли мы сегодня статус
     */
    private boolean checkedToday(){
        // Creates prefs if it is not set yet.
        if(prefs == null){
            prefs = new PrefsHelper(context, prefsStorageName);
        }
        // The stored date is read as epoch milliseconds, and only the calendar day, month and year
        // in the default time zone are compared. For example, a fetch at 23:59 and a call at 00:01
        // count as different days, so the token is checked again.
        long now = prefs.getLastGetTokenDate();
        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(now);
        Calendar calTmp = Calendar.getInstance();
        Log.v(TAG, "day = " + calTmp.get(Calendar.DATE) + " - " + calNow.get(Calendar.DATE) +
                "; month = " + calTmp.get(Calendar.MONTH) + " - " + calNow.get(Calendar.MONTH) +
                "; year = " + calTmp.get(Calendar.YEAR) + " - " + calNow.get(Calendar.YEAR));
        return (calTmp.get(Calendar.DATE) == calNow.get(Calendar.DATE)) &&
                (calTmp.get(Calendar.MONTH) == calNow.get(Calendar.MONTH)) &&
                (calTmp.get(Calendar.YEAR) == calNow.get(Calendar.YEAR));
    }

    /**
     * получить способ идентификации пользователя - MSISDN или IMSI
     * @return METHOD_MSISDN / METHOD_IMSI
     */
    private int getMethodType() {
        // Overwrites the shared id with the IMSI. The value is null when READ_PHONE_STATE is
        // missing or the SIM reports none. IMSI is chosen whenever a non-empty one is available.
        id = getImsi(context);
        int methodType;
        if (id != null && id.length() > 0) {
            methodType = METHOD_IMSI;
            Statistics.getInstance().log(FLURRY_EVENT_TYPE__GET_IMSI, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
        }
        else {
            methodType = METHOD_MSISDN;
            Statistics.getInstance().log(FLURRY_EVENT_TYPE__GET_IMSI, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR);
        }
        return methodType;
    }

    /**
     * пошлём сообщение хост-приложению о том, что определение MSISDN по токену завершено
     * именно пошлём СООБЩЕНИЕ! чтобы всё прошло в UI-потоке
     * @param msisdn
     */
    private void finishMsisdnRequest(@Nullable String msisdn) {
        // msisdn may be null, which is how the host learns that no number could be found.
        Bundle data = new Bundle();
        data.putString(EXTRA_STR_MSISDN, msisdn);
        utils.sendMsg(handler, ON_MSISDN_REQUEST_COMPLETE, data);
    }

    /**
     * Returns null without READ_PHONE_STATE. Otherwise it returns whatever
     * TelephonyManager.getSubscriberId gives, which can itself be null.
     */
    public static String getImsi(Context context){
        String imsi = null;
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED){
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId(); //Идентификатор SIM-карты
            Log.i(TAG, "imsi = " + imsi);
        }
        return imsi;
    }

    /**
     * Lets the host supply a number, for instance after REGISTRATION_NO_MSISDN. The register call
     * runs on its own thread and always uses METHOD_MSISDN.
     */
    void setMsisdn(String msisdn){
        id = msisdn;
        new Thread(new Runnable() {
            @Override
            public void run() {
                register(METHOD_MSISDN);
            }
        }).start();
    }

    /**
     * Hands the code straight to verify, which reads the id and authType left by the preceding
     * register or authorize.
     */
    public void setCode(String code){
        verify(code);
    }

    /**
     * With tryToGetActualNumberFromDevice true, the device value is returned even when it is null.
     * With false, a non-null device number still wins, and only a null one falls back to the
     * shared id, and only when the last method was METHOD_MSISDN. Without READ_PHONE_STATE the
     * result is null either way.
     */
    public static String getMsisdn(boolean tryToGetActualNumberFromDevice, Context context){
        String msisdn = null;
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED){
            TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber = tMgr.getLine1Number();
            if(tryToGetActualNumberFromDevice || mPhoneNumber != null) {
                msisdn = mPhoneNumber;
            } else {
                if(authType == AuthHelper.METHOD_MSISDN) {
                    msisdn = id;
                }
            }
        }
        return msisdn;
    }

    /**
     * Interrupts only the current timer thread. A thread that has finished or never started is
     * left alone, so a second call does nothing.
     */
    void stopWaitingForSms(){
        if(smsWaitingThread.isAlive()) {
            Log.i("WAIT", "setSmsReceived interrupting...");
            smsWaitingThread.interrupt();
        }
    }

    /**
     * The timer is stopped first, so a wait still sleeping ends without sending NO_CODE. The
     * receiver is then unregistered and cleared, so a later waitForSms can register a new one.
     */
    void setSmsReceived(){
        stopWaitingForSms();
        if(receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        Statistics.getInstance().log(FLURRY_EVENT_TYPE__WAIT_FOR_SMS, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__GOT_SMS);
    }


    /**
     * после регистрации есть разумное время ожидания sms с кодом
     */
    private synchronized void waitForSms() {
        // Synchronized, and the receiver == null test keeps an overlapping wait from registering a
        // second receiver or timer. In that case, and when SMS cannot be read, the host gets
        // NO_CODE at once.
        if(canSmsBeIntercepted() && receiver == null) {
            Log.v(TAG, "Waiting for sms");
            receiver = new SmsReceiver(handler);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
            // A positive priority places this receiver ahead of default-priority receivers when
            // the SMS broadcast is delivered in order.
            filter.setPriority(500);
            context.registerReceiver(receiver, filter);
            Log.v(TAG, "receiver registered");
            Log.i("WAIT", "setSmsReceived started");
            smsWaitingThread = new Thread(smsWaiting);
            smsWaitingThread.start();
        } else {
            utils.sendMsg(handler, NO_CODE);
        }
    }

    public void close(){
        // Resets the status and drops the SMS receiver. The timer thread is left running here.
        status = STATUS_IDLE;
        if(receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * отправить запрос на сервер для определения MSISDN абонента по токену
     * @param token - токен
     * @return MSISDN
     */
    @Nullable
    @WorkerThread
    private synchronized String getMsisdnFromServer(@NonNull String token) {
        // Uses its own NetTalker rather than the net field. A null reply, invalid JSON or a reply
        // without "MSISDN" all give null.
        NetTalker netTalker = new NetTalker();
        String res = netTalker.getMsisdn(token, clientId, clientSecret);
        String msisdn = null;
        if (res != null) {
            JsonParser jsonParser = new JsonParser();
            Result result = jsonParser.parseAuthAnswer(res);
            if(result != null) {
                msisdn = result.msisdn;
            }
        }
        Log.v(TAG, "getMsisdnFromServer: " + msisdn);
        return msisdn;
    }

    /**
     * отправляет запрос на сервер на регистрацию
     */
    @WorkerThread
    private synchronized void register(int methodType) {
        // As in authorize, verify labels the id by the method actually used.
        authType = methodType;
        // Synchronized on this instance, so a retry started from inside register, or a register
        // started by setMsisdn, waits until the running call returns.
        String res = net.register(methodType, id, clientId, clientSecret);

        Log.i(TAG, "register method = "+methodType+" res="+res);
        JsonParser jsonParser = new JsonParser();
        // No reply at all: with connectivity, a failed IMSI attempt asks the host for a phone
        // number (REGISTRATION_NO_MSISDN). An MSISDN attempt, or any attempt while offline, gives
        // ON_ERROR.
        if(res == null){
            if(utils.checkInternetConnection(context)){
                if(methodType == METHOD_IMSI){
                    utils.sendMsg(handler, REGISTRATION_NO_MSISDN);
                } else {
                    utils.sendMsg(handler, ON_ERROR);
                }
            } else {
                utils.sendMsg(handler, ON_ERROR);
            }
            return;
        }
        Result result = jsonParser.parseAuthAnswer(res);
        // The same choice applies when the reply is not valid JSON, since parseAuthAnswer then
        // returns null.
        if(result == null){
            if(utils.checkInternetConnection(context)){
                if(methodType == METHOD_IMSI){
                    utils.sendMsg(handler, REGISTRATION_NO_MSISDN);
                } else {
                    utils.sendMsg(handler, ON_ERROR);
                }
            } else {
                utils.sendMsg(handler, ON_ERROR);
            }
            return;
        }

        // On success the host is told first, and then the SMS wait starts on this same worker
        // thread.
        if(result.status){
            Log.i(TAG, "register ON_REGISTRATION_SUCCESS");
            utils.sendMsg(handler, ON_REGISTRATION_SUCCESS);
            if(methodType == METHOD_IMSI) {
                Statistics.getInstance().log(FLURRY_EVENT_TYPE__REGISTRATION_IMSI, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
            } else {
                Statistics.getInstance().log(FLURRY_EVENT_TYPE__REGISTRATION_MSISDN, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
            }
            waitForSms();
        }
        else{
            Log.i(TAG, "register ON_REGISTRATION_ERROR res.errCode="+result.errCode);
            // Result starts errCode at -1, so a failure reply without a positive "error_code"
            // sends nothing to the host and is not logged here.
            if(result.errCode > 0) {
                if(methodType == METHOD_IMSI) {
                    Statistics.getInstance().log(FLURRY_EVENT_TYPE__REGISTRATION_IMSI, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR + getError(result.errCode));
                } else {
                    Statistics.getInstance().log(FLURRY_EVENT_TYPE__REGISTRATION_MSISDN, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR + getError(result.errCode));
                }
                switch (result.errCode) {
                    // A bad IMSI format restarts registration as MSISDN on a new thread, with id
                    // cleared. That thread blocks on this synchronized method until the current
                    // call returns.
                    case ERROR_CODE_INAPPROPRIATE_IMSI_FORMAT:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                id = null;
                                register(METHOD_MSISDN);
                            }
                        }).start();
                        break;
                    // The user is already known, so the flow switches to authorize with the same
                    // method and id. authorize then also ends in the SMS wait.
                    case ERROR_CODE_USER_EXISTS:
                        Log.i(TAG, "ERROR_CODE_USER_EXISTS - authorize");
                        authorize(methodType);
                        break;
                    // With IMSI this asks the host for a phone number. With MSISDN it falls
                    // through to ON_REGISTRATION_ERROR.
                    case ERROR_CODE_CANNOT_FIND_MSISDN:
                        if (methodType==METHOD_IMSI){
                            utils.sendMsg(handler, REGISTRATION_NO_MSISDN);
                            break;
                        }
                        //в противном случае продолжаем к дефолтному вызову
                    default:
                        Bundle b = new Bundle();
                        b.putInt("error_code", result.errCode);
                        utils.sendMsg(handler, ON_REGISTRATION_ERROR, b);
                        break;
                }
            }
        }
    }

    /**
     * передача кода верификации на сервер для сохранения токена в настройки и передачи в приложения сторонних аторов
     * @param code
     */
    void verify(final String code) {
        // Uses the id and authType from the last register or authorize, and sends the method as
        // the label "imsi" or "msisdn".
        status = STATUS_VERIFYING;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String res = net.verify(code, clientId, clientSecret, authType==METHOD_IMSI ? "imsi" : "msisdn", id);
                Log.i(TAG, "verify res received="+(res != null));
                JsonParser jsonParser = new JsonParser();
                // parseAuthAnswer accepts a null reply and returns null, so a failed request ends
                // in ON_ERROR.
                Result result = jsonParser.parseAuthAnswer(res);
                if(result == null){
                    utils.sendMsg(handler, ON_ERROR);
                } else {
                    if (result.status) {
                        Log.w(TAG, "verification SUCCESS");
                        Statistics.getInstance().log(FLURRY_EVENT_TYPE__VERIFICATION, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
                        // The token is kept in memory and in storage together with authType and
                        // id, so a later auth finds it and skips registration.
                        token = result.accessToken;
                        PrefsHelper helper = new PrefsHelper(context, prefsStorageName);
                        helper.saveToken(result.accessToken);
                        helper.saveAuthParams(authType, id);
                        utils.sendMsg(handler, ON_VERIFICATION_SUCCESS);
                        Log.w(TAG, "TOKEN saved");
                    } else {
                        Log.w(TAG, "verification ERROR");
                        // As in register, an error without a positive code sends nothing to the
                        // host, but it is still logged below.
                        if (result.errCode > 0) {
                            Bundle b = new Bundle();
                            b.putInt("error_code", result.errCode);
                            utils.sendMsg(handler, ON_VERIFICATION_ERROR, b);
                        }
                        Statistics.getInstance().log(FLURRY_EVENT_TYPE__VERIFICATION, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR + getError(result.errCode));
                    }
                }
            }
        }).start();
    }

    /**
     * отправляет запрос на сервер на авторизацию - у нас уже есть номер
     */
    @WorkerThread
    private void authorize(int authType) {
        // The parameter hides the static authType, hence the class-qualified assignment on the
        // next line.
        status = STATUS_AUTHORIZING;
        AuthHelper.authType = authType;
        //поехали авторизовываться
        String res = net.authorize(authType, id, clientId, clientSecret);
        Log.i(TAG, "auth method = "+authType+" res="+res);
        JsonParser jsonParser = new JsonParser();
        Result result = jsonParser.parseAuthAnswer(res);
        if(result == null){
            utils.sendMsg(handler, ON_ERROR);
            return;
        }
        if(result.status){
            Log.w(TAG, "auth SUCCESS");
            utils.sendMsg(handler, ON_AUTH_SUCCESS);
            Statistics.getInstance().log(FLURRY_EVENT_TYPE__AUTHORIZATION, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
            // On success this ends in the SMS wait, just as register does, after which the code
            // reaches verify.
            waitForSms();
        } else {
            Log.w(TAG, "auth ERROR");
            if(result.errCode > 0) {
                Statistics.getInstance().log(FLURRY_EVENT_TYPE__AUTHORIZATION, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR + getError(result.errCode));
                Bundle b = new Bundle();
                b.putInt("error_code", result.errCode);
                utils.sendMsg(handler, ON_AUTH_ERROR, b);
            }
        }
    }

    /**
     * проверить токен на сервере
     */
    @WorkerThread
    private void checkToken(String token, @Nullable DynamicPermissionRequestManager permissionRequestManager) {
        // Called on a worker thread from auth, with the token auth loaded from storage.
        status = STATUS_CHECKING_TOKEN;
        String res = net.checkToken(token, clientId, clientSecret);
        JsonParser jsonParser = new JsonParser();
        Result result = jsonParser.parseAuthAnswer(res);
        if(result == null) {
            utils.sendMsg(handler, ON_ERROR);
            return;
        }
        if (result.status) {
            Log.w(TAG, "checkToken SUCCESS");
            Statistics.getInstance().log(FLURRY_EVENT_TYPE__CHECK_TOKEN, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
            //проверим, что токен совпадает с тем, что мы уже имеем
            if(token.equals(result.accessToken)) {
                utils.sendMsg(handler, ON_CHECK_TOKEN_SUCCESS);
            } else {
                if(permissionRequestManager != null && !permissionRequestManager.hasAllPermissionsGranted()) {
                    permissionRequestManager.requestMissingPermissions(PERMISSIONS_REQUEST_CODE_BEFORE_AUTHORIZE);
                } else {
                    authorize(getMethodType());
                }
            }
        } else {
            Log.w(TAG, "checkToken ERROR");
            if(result.errCode > 0) {
                //при неверном токене удаляем наш токен
                if(result.errCode == ERROR_CODE_WRONG_TOKEN){
                    // auth set prefs before starting this thread. Clearing the stored token makes
                    // the next auth register from scratch.
                    prefs.saveToken(null);//удалим наш токен, его всё равно нет на сервере
                }
                Bundle b = new Bundle();
                b.putInt("error_code", result.errCode);
                utils.sendMsg(handler, ON_CHECK_TOKEN_ERROR, b);
            }
            // Logged even when nothing was sent to the host. getError gives the generic text for
            // -1.
            Statistics.getInstance().log(FLURRY_EVENT_TYPE__CHECK_TOKEN, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR + getError(result.errCode));
        }
    }

    /**
     * подписать пользователя на услуги
     * @param beenumberToSubscribe
     * @param orderingChannel
     * @param confirmationType
     */
    void subscribe(final String beenumberToSubscribe, final String orderingChannel, final int confirmationType, final Handler handler){
        // Reports to the handler passed in, not to the one from the constructor. The token sent is
        // null if neither auth nor verify has run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String res = net.subscribe(clientId, clientSecret, token, beenumberToSubscribe, orderingChannel, confirmationType);
                Log.i(TAG, "subscribe res="+res);
                JsonParser jsonParser = new JsonParser();
                // parseCheckStatusAnswer returns null only for a null reply or invalid JSON. A
                // failure reply passes on the server's "message", which may be null.
                SubscrResult result = jsonParser.parseCheckStatusAnswer(res);
                if(result == null) {
                    utils.sendMsg(handler, ON_SUBSCRIPTION_REQUEST_ERROR);
                    return;
                }
                if(result.status){
                    Log.i(TAG, "ON_SUBSCRIPTION_REQUEST_SUCCESS");
                    utils.sendMsg(handler, ON_SUBSCRIPTION_REQUEST_SUCCESS);
                } else {
                    Log.i(TAG, "ON_SUBSCRIPTION_REQUEST_ERROR");
                    Bundle b = new Bundle();
                    b.putString("message", result.message);
                    utils.sendMsg(handler, ON_SUBSCRIPTION_REQUEST_ERROR, b);
                }
            }
        }).start();
    }

    /**
     * отписать пользователя от услуг
     * @param beenumberToUnsubscribe
     * @param handler
     */
    void unsubscribe(final String beenumberToUnsubscribe, final Handler handler){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String res = net.unsubscribe(clientId, clientSecret, token, beenumberToUnsubscribe);
                Log.i(TAG, "unsubscribe res="+res);
                JsonParser jsonParser = new JsonParser();
                SubscrResult result = jsonParser.parseCheckStatusAnswer(res);
                if(result == null) {
                    utils.sendMsg(handler, ON_UNSUBSCRIPTION_ERROR);
                    return;
                }
                if(result.status){
                    Log.i(TAG, "ON_UNSUBSCRIPTION_SUCCESS");
                    utils.sendMsg(handler, ON_UNSUBSCRIPTION_SUCCESS);
                    // Only the success path changes stored state.
                    PrefsHelper prefsHelper = new PrefsHelper(context, prefsStorageName);
                    prefsHelper.saveSubscribed(false);
                    prefsHelper.saveLastCheckStatusDate(-1L);//этот момент покрываем чтобы точно при старте проверить
                } else {
                    Log.i(TAG, "ON_UNSUBSCRIPTION_ERROR");
                    Bundle b = new Bundle();
                    b.putString("message", result.message);
                    utils.sendMsg(handler, ON_UNSUBSCRIPTION_ERROR, b);
                }
            }
        }).start();
    }

    /**
     * получить статус подписки абонента
     * @param beenumberToSubscribe
     */
    void checkSubscriptionStatus(final String beenumberToSubscribe, final Handler handler){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String res = net.checkSubscriptionStatus(clientId, clientSecret, token, beenumberToSubscribe);
                Log.i(TAG, "chekSubscriptionStatus res="+res);
                Log.i(TAG, "chekSubscriptionStatus beenumberToSubscribe="+beenumberToSubscribe);
                JsonParser jsonParser = new JsonParser();
                SubscrResult result = jsonParser.parseCheckStatusAnswer(res);
                if(result == null) {
                    utils.sendMsg(handler, ON_CHECK_SUBSCRIPTION_STATUS_ERROR);
                    return;
                }
                if (result.status) {
                    Log.w(TAG, "checkSubscriptionStatus SUCCESS  res.subscriptionStatus="+result.subscriptionStatus);
                    PrefsHelper prefsHelper = new PrefsHelper(context, prefsStorageName);
                    // The check date is stored for any success reply, before the status is
                    // examined.
                    prefsHelper.saveLastCheckStatusDate(System.currentTimeMillis());
                    // For example, "ACTIVE" becomes STATUS_ACTIVE and stores true, while "NONE",
                    // "NA" and "TEMPORARY_BLOCKED" store false. STATUS_NO_DATA, and 0 when data or
                    // its status field was missing, leave the stored flag unchanged, though the
                    // host still receives the value under "status".
                    switch (result.subscriptionStatus){
                        case STATUS_BLOCKED:
                            prefsHelper.saveSubscribed(false);
                            break;
                        case STATUS_NONE:
                        case STATUS_NA:
                            prefsHelper.saveSubscribed(false);
                            break;
                        case STATUS_ACTIVE:
                            prefsHelper.saveSubscribed(true);
                            break;
                    }
                    Bundle b = new Bundle();
                    b.putInt("status", result.subscriptionStatus);
                    utils.sendMsg(handler, ON_CHECK_SUBSCRIPTION_STATUS_SUCCESS, b);
                } else {
                    Log.w(TAG, "auth ERROR");
                    Bundle b = new Bundle();
                    b.putString("message", result.message);
                    utils.sendMsg(handler, ON_CHECK_SUBSCRIPTION_STATUS_ERROR, b);
                }
            }
        }).start();
    }


    /**
     * определить MSISDN абонента
     */
    void requestMsisdnByToken() {
        // With a null token, the host still gets ON_MSISDN_REQUEST_COMPLETE, carrying a null
        // number. A number already held in id under METHOD_MSISDN is answered on the calling
        // thread, still as a message. Otherwise the server is asked from a worker thread.
        if (token != null) {
            // если MSISDN можно определить локально, определяем; если нет, то запрашиваем с сервера
            if (id != null && authType == METHOD_MSISDN) {
                finishMsisdnRequest(id);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String msisdn = getMsisdnFromServer(token);
                        finishMsisdnRequest(msisdn);
                    }
                }).start();
            }
        } else {
            // локально определить MSISDN пользователя нельзя, но запрашивать с сервера нечего - просто сообщаем об этом
            finishMsisdnRequest(null);
        }
    }

    public static boolean isBeeline(Context context) {
        TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperator();
        Log.d(TAG, "isBeeline: networkOperator = " + networkOperator);
        boolean beeline = false;
        // The operator code is split into its first three digits and the rest: "25099" gives 250
        // and 99, which matches RU_MCC and BEELINE_MNC. A shorter string or one with non-digits
        // throws inside the try, and the method returns false.
        if(networkOperator != null && networkOperator.length() != 0) {
            try {
                int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                int mnc = Integer.parseInt(networkOperator.substring(3));
                if (mcc == RU_MCC && mnc == BEELINE_MNC) {
                    beeline = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "isBeeline: error while parsing values", e);
            }
            Log.d(TAG, "isBeeline: return " + beeline);
            return beeline;
        } else {
            return false;
        }
    }

    /**
     * @return false if we are on a Xiaomi device (that automatically denies any SMS receivers)
     * or we have no permissions to read / receive SMS,
     * otherwise true
     */
    private boolean canSmsBeIntercepted() {
        // Returns false for the manufacturer named in the test, whatever the permissions.
        // Otherwise both READ_SMS and RECEIVE_SMS must be granted. contains matches only that
        // exact casing inside a longer name, while equalsIgnoreCase matches the whole name in any
        // case.
        Log.i(TAG, Build.MANUFACTURER);
        //hack for MIUI devices, that automatically block any SMS receivers
        return (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || Build.MANUFACTURER.contains("Xiaomi")) ? false :
                //in all other cases - just check permissions
                (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    @MainThread
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Resumes whatever grantResults hold. After a denial, getImsi returns null, so
        // registration moves to MSISDN. Other request codes are ignored. Authorization is moved
        // off this thread because it makes a network call.
        if (requestCode == PERMISSIONS_REQUEST_CODE_BEFORE_REGISTER) {
            startRegistrationAsync();
        } else if (requestCode == PERMISSIONS_REQUEST_CODE_BEFORE_AUTHORIZE) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    authorize(getMethodType());
                }
            }).start();
        }
    }

    private String getError(int errorId){
        // Codes not listed here, such as -1, 1, 1900 or 2200, get the generic
        // FLURRY_ERROR_TEXT__UNKNOWN.
        switch (errorId){
            case ERROR_CODE_INAPPROPRIATE_MSISDN_FORMAT:
                return FLURRY_ERROR_TEXT__INAPPROPRIATE_MSISDN_FORMAT;
            case ERROR_CODE_UNKNOWN_LOGIN_OR_PASSWORD:
                return FLURRY_ERROR_TEXT__UNKNOWN_LOGIN_OR_PASSWORD;
            case ERROR_CODE_USER_EXISTS:
                return FLURRY_ERROR_TEXT__USER_EXISTS;
            case ERROR_CODE_USER_NOT_FOUND:
                return FLURRY_ERROR_TEXT__USER_NOT_FOUND;
            case ERROR_CODE_CANNOT_FIND_MSISDN:
                return FLURRY_ERROR_TEXT__CANNOT_FIND_MSISDN;
            case ERROR_CODE_WRONG_CODE:
                return FLURRY_ERROR_TEXT__WRONG_CODE;
            case ERROR_CODE_NOT_BEELINE_USER:
                return FLURRY_ERROR_TEXT__ERROR_CODE_NOT_BEELINE_USER;
            case ERROR_CODE_INAPPROPRIATE_IMSI_FORMAT:
                return FLURRY_ERROR_TEXT__INAPPROPRIATE_IMSI_FORMAT;
            case ERROR_CODE_WRONG_TOKEN:
                return FLURRY_ERROR_TEXT__WRONG_TOKEN;
            default:
                return FLURRY_ERROR_TEXT__UNKNOWN;
        }
    }

    /**
     * Turns server replies of the form {status, data, error_code, error_text} or {status, data,
     * message} into Result or SubscrResult.
     */
    private static class JsonParser {
        @Nullable
        Result parseAuthAnswer(String s) {

            if(s==null)
                return null;

            // Result is created only after the JSON parses. Invalid JSON therefore returns null,
            // while valid JSON without "status" returns a Result with status false and errCode -1.
            Result result = null;
            try {
                JSONObject jsonObject = new JSONObject(s);
                result = new Result();
                if (jsonObject.has("status")) {
                    if (jsonObject.getString("status").equals("success")) {
                        result.status = true;
                        if (jsonObject.has("data")) {
                            if (!jsonObject.isNull("data")) {
                                JSONObject jo = jsonObject.getJSONObject("data");
                                if (jo.has("access_token")) {
                                    result.accessToken = jo.getString("access_token");
                                }
                                // When both keys are present, "TOKEN" replaces the value from
                                // "access_token".
                                if (jo.has("TOKEN")) {
                                    result.accessToken = jo.getString("TOKEN");
                                }
                                if (jo.has("MSISDN")) {
                                    result.msisdn = jo.getString("MSISDN");
                                }
                            }
                        }
                    } else {
                        result.status = false;
                        if (jsonObject.has("error_code")) {
                            String errCode = jsonObject.getString("error_code");
                            result.errCode = Integer.parseInt(errCode);
                        }
                        if (jsonObject.has("error_text")) {
                            result.errText = jsonObject.getString("error_text");
                        }
                    }
                }

            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse response = " + s, e);
            }
            return result;
        }

        SubscrResult parseCheckStatusAnswer(String s) {
            SubscrResult result = null;

            try {
                Log.i(TAG, "parseCheckStatusAnswer s="+s);
                // The null check sits inside the try, but it returns null just as parseAuthAnswer
                // does.
                if(s==null)
                    return null;

                JSONObject jsonObject = new JSONObject(s);
                result = new SubscrResult();
                if (jsonObject.has("status")) {
                    if (jsonObject.getString("status").equals("success")) {
                        result.status = true;
                        // Any failure while reading data, such as a value that is not an object,
                        // is caught here. status stays true and subscriptionStatus stays 0.
                        if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                            try {
                                JSONObject jo = jsonObject.getJSONObject("data");
                                if (jo.has("status")) {
                                    result.subscriptionStatus = parseSubscrStatus(jo.getString("status"));
                                }
                            } catch ( Exception e) {}
                        }
                    }else {
                        result.status = false;
                        if (jsonObject.has("message")) {
                            result.message = jsonObject.getString("message");
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e);
            }

            return result;
        }

        private int parseSubscrStatus(String s){
            // The match is exact and case-sensitive, so "active" gives STATUS_NO_DATA.
            int result = STATUS_NO_DATA;
            switch (s){
                case "NONE":
                    result = STATUS_NONE; break;
                case "NA":
                    result = STATUS_NA; break;
                case "ACTIVE":
                    result = STATUS_ACTIVE; break;
                case "TEMPORARY_BLOCKED":
                    result = STATUS_BLOCKED; break;
            }
            return result;
        }
    }

    private static class Result {
        boolean status;
        String errText;
        /**
         * Starts at -1, so callers treat "no error code given" as errCode > 0 being false.
         */
        int errCode = -1;
        String accessToken;
        String msisdn;
    }
    private static class SubscrResult {
        String message;
        /**
         * Stays 0 unless the reply's data had a "status" field.
         */
        int subscriptionStatus;
        boolean status;
    }
}
