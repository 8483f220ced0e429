package ru.evsatix.kiosk;

/**
 * Told by SubscriptionHelper when a subscription it was asked for has gone through.
 */
public interface IAmSubscribed {
    void onSubscribed();
}
