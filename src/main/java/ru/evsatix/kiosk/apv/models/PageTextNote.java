/*
 * A note whose identity is its place: two instances are equal when docId and page match, whatever
 * their ids or text, so a hash set keeps one per page.
 */
package ru.evsatix.kiosk.apv.models;

public class PageTextNote extends Note {

    public PageTextNote(int id, long docId, int page, String text) {
        super(id, docId, page, text);
    }

    public PageTextNote(long docId, int page, String text) {
        super(docId, page, text);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PageTextNote that = (PageTextNote) o;

        if (getPage() != that.getPage()) return false;
        return Long.valueOf(getDocId()).equals(that.getDocId());
    }

    @Override
    public int hashCode() {
        // Casting docId to int keeps only its low 32 bits; equal notes still share a hash.
        int result = (int) getDocId();
        result = 31 * result + getPage();
        return result;
    }

    @Override
    public String toString() {
        return "PageTextNote{" +
                ", page=" + getPage() +
                ", text='" + getText() + '\'' +
                '}';
    }
}
