package ru.evsatix.kiosk.models;

import ru.evsatix.kiosk.utils.CollectionItem;

/**
 * The banner at the top of the collection's root, shown while the "show_header" preference is on.
 */
public class CollectionBanner extends CollectionItem {

    public CollectionBanner(String name, long parentFolderId, long addedAt) {
        super(name, parentFolderId, addedAt);
    }

    /**
     * The banner stays at index 0 whatever the sort order.
     */
    @Override
    protected boolean isPinnedFirst() {
        return true;
    }
}
