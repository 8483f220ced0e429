/*
 * Represents a folder in the document collection, adding its own id, a last-modified time and an
 * in-memory list of child items to the name, parent folder id and creation time passed up to
 * CollectionItem. Equality and hashing use the id, name, parent, creation and modification times,
 * never the children.
 */
package ru.evsatix.kiosk.apv.models;

import java.util.ArrayList;
import java.util.List;

import ru.evsatix.kiosk.utils.CollectionItem;

public class Folder extends CollectionItem {

    private long _id;
    private long lastModifiedAt;
    private List<CollectionItem> childItems;

    /**
     * Rebuilds a folder whose id and times are already known; its child list starts empty.
     */
    public Folder(long id, String name, long parentFolderId, long createdAt, long lastModifiedAt) {
        super(name, parentFolderId, createdAt);
        this._id = id;
        this.lastModifiedAt = lastModifiedAt;
        this.childItems = new ArrayList<>();
    }

    /**
     * New folder: the id stays 0 until setId, and creation and modification times come from two
     * separate clock reads, so they can differ by a millisecond.
     */
    public Folder(String name, long parentFolderId) {
        super(name, parentFolderId, System.currentTimeMillis());
        this.lastModifiedAt = System.currentTimeMillis();
        this.childItems = new ArrayList<>();
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        this._id = id;
    }

    public long getLastModifiedAt() {
        return lastModifiedAt;
    }

    public void setLastModifiedAt(long lastModifiedAt) {
        this.lastModifiedAt = lastModifiedAt;
    }

    public List<CollectionItem> getChildItems() {
        return childItems;
    }

    /**
     * Keeps the given list itself, so later addChildItem calls write into the caller's list.
     */
    public void setChildItems(List<CollectionItem> childItems) {
        this.childItems = childItems;
    }

    public void addChildItem(CollectionItem item) {
        childItems.add(item);
    }

    /**
     * Appends in order and keeps duplicates; the existing list object stays in place.
     */
    public void addChildItems(List<CollectionItem> childItems) {
        this.childItems.addAll(childItems);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Folder folder = (Folder) o;

        if (_id != folder._id) return false;
        if (getParentFolderId() != folder.getParentFolderId()) return false;
        if (getAddedAt() != folder.getAddedAt()) return false;
        if (lastModifiedAt != folder.lastModifiedAt) return false;
        return getName().equals(folder.getName());

    }

    /**
     * Uses the same five fields as equals, so equal folders hash alike.
     */
    @Override
    public int hashCode() {
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + getName().hashCode();
        result = 31 * result + (int) (getParentFolderId() ^ (getParentFolderId() >>> 32));
        result = 31 * result + (int) (getAddedAt() ^ (getAddedAt() >>> 32));
        result = 31 * result + (int) (lastModifiedAt ^ (lastModifiedAt >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Folder{" +
                "_id=" + _id +
                ", name='" + getName() + '\'' +
                ", parentFolderId=" + getParentFolderId() +
                ", createdAt=" + getAddedAt() +
                ", lastModifiedAt=" + lastModifiedAt +
                '}';
    }
}
