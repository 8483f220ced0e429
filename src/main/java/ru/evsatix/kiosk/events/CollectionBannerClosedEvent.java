package ru.evsatix.kiosk.events;

/**
 * The collection header banner was closed.
 */
public class CollectionBannerClosedEvent {
}
