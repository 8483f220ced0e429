package ru.evsatix.kiosk.events;

import ru.evsatix.kiosk.apv.models.Document;

/**
 * A stored document was changed, e.g. renamed.
 */
public class DocumentChangedEvent {
    public Document changedDocument;

    public DocumentChangedEvent(Document document) {
        this.changedDocument = document;
    }
}
