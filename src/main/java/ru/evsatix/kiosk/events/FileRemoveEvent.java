package ru.evsatix.kiosk.events;

import ru.evsatix.kiosk.apv.models.Document;

/**
 * Событие об удалении документа
 */
public class FileRemoveEvent {
    /**
     * Holds the given document as passed; null is stored without a check.
     */
    public Document removedDocument; //удаленная модель, класс Document

    public FileRemoveEvent(Document document) {
        this.removedDocument = document;
    }
}
