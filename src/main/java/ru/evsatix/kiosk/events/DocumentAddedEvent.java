package ru.evsatix.kiosk.events;

import ru.evsatix.kiosk.apv.models.Document;

/**
 * A document was added to the collection. May be posted from a worker thread.
 */
public class DocumentAddedEvent {
    public Document addedDocument;

    public DocumentAddedEvent(Document document) {
        this.addedDocument = document;
    }
}
