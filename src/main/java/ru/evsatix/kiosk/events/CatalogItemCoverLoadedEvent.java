package ru.evsatix.kiosk.events;

/**
 * A catalogue item's cover finished loading. The only subscriber (DigestAdapter) reads nothing
 * from it.
 */
public class CatalogItemCoverLoadedEvent {
}
