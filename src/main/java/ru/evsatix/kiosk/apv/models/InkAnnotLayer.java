package ru.evsatix.kiosk.apv.models;

/**
 * The ink drawn on one page, held as encoded image bytes. The Note text is unused and stays null.
 */
public class InkAnnotLayer extends Note {

    private byte[] bytes;

    public InkAnnotLayer(int id, int page, long docId, byte[] bytes) {
        super(id, docId, page, null);
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public String toString() {
        // The image bytes are summarised by their length.
        return "InkAnnotLayer{" +
                "_id=" + getId() +
                ", docId=" + getDocId() +
                ", page=" + getPage() +
                ", bytes=" + (bytes != null ? bytes.length : 0) +
                '}';
    }
}
