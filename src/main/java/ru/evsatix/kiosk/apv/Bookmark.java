/*
 * Value holding a bookmark's database id, its document's id and a page number, all set only in the
 * constructor and read through getters; toString lists the three fields.
 */
package ru.evsatix.kiosk.apv;

/**
 * A bookmark on one page of the document identified by docId.
 */
public class Bookmark {

    private long _id;
    private long docId;
    private int page;

    public Bookmark(long id, long docId, int page) {
        this._id = id;
        this.docId = docId;
        this.page = page;
    }

    public long getId() {
        return _id;
    }

    public long getDocId() {
        return docId;
    }

    /**
     * Stored as given, with no range or sign check.
     */
    public int getPage() {
        return page;
    }

    @Override
    public String toString() {
        return "Bookmark{" +
                "_id=" + _id +
                ", docId=" + docId +
                ", page=" + page +
                '}';
    }
}
