/*
 * Listens for incoming SMS broadcasts and joins the text of all PDUs in one broadcast into a
 * single body. It checks the first PDU's originating address against a fixed list of sender names.
 * When the sender matches, it takes the first space-separated integer word from the body and
 * passes it to the Handler given at construction, under the key "code" with
 * AuthHelper.SMS_RECEIVED. The Handler is the only way the result leaves this receiver.
 */
package com.melnerel.authlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.telephony.SmsMessage;

import com.melnerel.authlib.log.Log;
import com.melnerel.authlib.oper.Utils;

public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsReceiver";
    /**
     * Gets the extracted code; it is set once by the constructor and never replaced.
     */
    private Handler handler;

    /**
     * Compared to the originating address by exact, case-sensitive equality, so an address such as
     * "+5055" or "beeline" does not match.
     */
    private static final String[] VERIFICATION_SMS_SENDERS = {"5055", "Beeline", "Билайн"};

    public SmsReceiver(Handler handler) {
        this.handler = handler;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive intent=" + (intent == null ? "<NULL>" : intent.toString()) );
        if (intent != null) {
            Log.i(TAG, "onReceive intent.getAction()=" + intent.getAction());
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Log.i(TAG, "SMS_RECEIVED");
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // A long SMS can arrive as several PDUs in one broadcast, and each element
                    // holds the raw bytes of one part.
                    Object[] smss = (Object[]) bundle.get("pdus");
                    if (smss != null) {
                        Log.i(TAG, "SMS_RECEIVED smss.length=" + smss.length);
                        if (smss.length < 1) {
                            return;
                        }
                        StringBuilder sbBody = new StringBuilder();
                        String sender = null;
                        for (Object smsObj : smss) {
                            SmsMessage sms = SmsMessage.createFromPdu((byte[]) smsObj);
                            // Only the first part's address is used for the sender check, and a
                            // null part body is skipped so that "null" is not appended to the
                            // text.
                            if (sender == null) sender = sms.getOriginatingAddress();
                            String text = sms.getMessageBody();
                            Log.i(TAG, "SMS_RECEIVED text = " + text);
                            if (text != null) sbBody.append(text);
                        }

                        Log.i(TAG, "SMS_RECEIVED sender = " + sender);
                        if (isVerificationSMSSender(sender)) {
                            Log.i(TAG, "" + sbBody.toString());
                            Bundle data = new Bundle();
                            // getCodeFromSms returns null when no word parses, and the Bundle is
                            // still sent with a null "code", so the handler has to cope with that
                            // value.
                            data.putString("code", getCodeFromSms(sbBody.toString()));
                            new Utils().sendMsg(handler, AuthHelper.SMS_RECEIVED, data);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null address counts as not a verification sender.
     */
    private boolean isVerificationSMSSender(@Nullable String number) {
        boolean res = false;
        if (number != null) {
            for (String sender : VERIFICATION_SMS_SENDERS) {
                if (number.equals(sender)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Returns the first space-separated word of the text that parses as an integer, or null.
     */
    private String getCodeFromSms(String text) {
        Log.i(TAG, "get code from sms");
        String word = "";

        // For "Your code 1234", "Your" fails to parse and is cut off, leaving "code 1234". Then
        // "code" fails, leaving "1234", which has no space after it, so it parses and is returned.
        // Integer.parseInt accepts a leading sign and rejects words with punctuation or beyond int
        // range, so "-12" is returned but "1234." is not.
        while(text.length() > 0) {
            if (text.contains(" ")) {
                word = text.substring(0, text.indexOf(" "));
            } else {
                word = text.substring(0, text.length());
            }
            Log.w(TAG, "word is " + word);
            if (word.length() > 0) {
                try {
                    Integer.parseInt(word);
                    Log.i(TAG, "code is " + word);
                    return word;
                } catch (NumberFormatException e) {
                    // the last word is not a number, nothing left to check
                    if (word.equals(text)) {
                        break;
                    }
                    // Removes only this leading word and its space, so "a b a 7" becomes "b a 7".
                    text = text.substring(word.length() + 1);
                    Log.w(TAG, " text is " + text);
                    text = text.substring(0, text.length());
                    Log.i(TAG, "new text is " + text);
                }
            } else {
                // skip a leading space
                text = text.substring(1);
            }
        }

        return null;
    }
}
