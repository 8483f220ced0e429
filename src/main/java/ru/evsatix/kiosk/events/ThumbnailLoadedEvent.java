package ru.evsatix.kiosk.events;

/**
 * The thumbnail of the document with this id was written. May be posted from a worker thread.
 */
public class ThumbnailLoadedEvent {
    public long docId;

    public ThumbnailLoadedEvent(long docId) {
        this.docId = docId;
    }
}
