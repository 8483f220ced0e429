package ru.evsatix.kiosk.events;

import ru.evsatix.kiosk.apv.Bookmark;

/**
 * A page bookmark was deleted from the database.
 */
public class PageBookmarkRemoveEvent {
    public Bookmark removedBookmark;

    public PageBookmarkRemoveEvent(Bookmark bookmark) {
        this.removedBookmark = bookmark;
    }
}
