package ru.evsatix.kiosk.utils;

import java.util.Comparator;

/**
 * Common base of the items shown in the collection: documents, folders and the banner.
 */
public abstract class CollectionItem {

    private String name;
    private long parentFolderId;
    private long addedAt;
    /**
     * Set directly by subclasses; left null when a subclass never assigns it (folders).
     */
    protected String extension;

    protected CollectionItem(String name, long parentFolderId, long addedAt) {
        this.name = name;
        this.parentFolderId = parentFolderId;
        this.addedAt = addedAt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(long parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public long getAddedAt() {
        return addedAt;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Items that return true are put before all others by every comparator below, whatever the
     * sort order. The collection list keeps its header banner at index 0 this way; an item type
     * that must stay on top overrides this to return true.
     */
    protected boolean isPinnedFirst() {
        return false;
    }

    /**
     * Sort orders offered in the collection. The ordinal is stored in preferences, so the order of
     * the constants must not change.
     */
    public enum SortType {
        BY_NAME_ASC,
        BY_NAME_DESC,
        BY_DATE_ASC,
        BY_DATE_DESC,
        BY_EXT_ASC,
        BY_EXT_DESC;

        /**
         * The inverse of ordinal(). A value outside the range, e.g. from an older preference
         * file, gives BY_DATE_DESC, the default order of the collection.
         */
        public static SortType fromInteger(int value) {
            SortType[] values = values();
            if (value < 0 || value >= values.length) {
                return BY_DATE_DESC;
            }
            return values[value];
        }
    }

    /**
     * Negative when only lhs is pinned, positive when only rhs is pinned, otherwise 0.
     */
    private static int comparePinned(CollectionItem lhs, CollectionItem rhs) {
        boolean lhsPinned = lhs.isPinnedFirst();
        boolean rhsPinned = rhs.isPinnedFirst();
        if (lhsPinned == rhsPinned) {
            return 0;
        }
        return lhsPinned ? -1 : 1;
    }

    private static int compareText(String lhs, String rhs) {
        return String.CASE_INSENSITIVE_ORDER.compare(lhs == null ? "" : lhs, rhs == null ? "" : rhs);
    }

    private static int compareLong(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /**
     * By name, A to Z, ignoring case.
     */
    public static class AlphAscComparator implements Comparator<CollectionItem> {
        @Override
        public int compare(CollectionItem lhs, CollectionItem rhs) {
            int pinned = comparePinned(lhs, rhs);
            return pinned != 0 ? pinned : compareText(lhs.getName(), rhs.getName());
        }
    }

    /**
     * By name, Z to A, ignoring case.
     */
    public static class AlphDescComparator implements Comparator<CollectionItem> {
        @Override
        public int compare(CollectionItem lhs, CollectionItem rhs) {
            int pinned = comparePinned(lhs, rhs);
            return pinned != 0 ? pinned : compareText(rhs.getName(), lhs.getName());
        }
    }

    /**
     * Oldest first, by getAddedAt.
     */
    public static class ByDateAscComparator implements Comparator<CollectionItem> {
        @Override
        public int compare(CollectionItem lhs, CollectionItem rhs) {
            int pinned = comparePinned(lhs, rhs);
            return pinned != 0 ? pinned : compareLong(lhs.getAddedAt(), rhs.getAddedAt());
        }
    }

    /**
     * Newest first, by getAddedAt.
     */
    public static class ByDateDescComparator implements Comparator<CollectionItem> {
        @Override
        public int compare(CollectionItem lhs, CollectionItem rhs) {
            int pinned = comparePinned(lhs, rhs);
            return pinned != 0 ? pinned : compareLong(rhs.getAddedAt(), lhs.getAddedAt());
        }
    }

    /**
     * By extension, A to Z, ignoring case; a missing extension counts as "".
     */
    public static class ByExtAscComparator implements Comparator<CollectionItem> {
        @Override
        public int compare(CollectionItem lhs, CollectionItem rhs) {
            int pinned = comparePinned(lhs, rhs);
            return pinned != 0 ? pinned : compareText(lhs.getExtension(), rhs.getExtension());
        }
    }

    /**
     * By extension, Z to A, ignoring case; a missing extension counts as "".
     */
    public static class ByExtDescComparator implements Comparator<CollectionItem> {
        @Override
        public int compare(CollectionItem lhs, CollectionItem rhs) {
            int pinned = comparePinned(lhs, rhs);
            return pinned != 0 ? pinned : compareText(rhs.getExtension(), lhs.getExtension());
        }
    }
}
