package ru.evsatix.kiosk.events;

import ru.evsatix.kiosk.apv.models.Folder;

/**
 * A folder was created; its id is already set.
 */
public class FolderAddedEvent {
    public Folder folder;

    public FolderAddedEvent(Folder folder) {
        this.folder = folder;
    }
}
