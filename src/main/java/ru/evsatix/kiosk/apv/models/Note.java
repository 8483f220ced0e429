/*
 * Holds a text note tied to one page of a document, linked by the document's id; an id of -1 marks
 * a note that has not been given one yet.
 */
package ru.evsatix.kiosk.apv.models;

public class Note {

    private int _id;
    private long docId;
    private int page;
    private String text;
    /**
     * Neither constructor sets it, so it stays null until setFilepath.
     */
    private String filepath;

    public Note(int id, long docId, int page, String text) {
        this._id = id;
        this.docId = docId;
        this.page = page;
        this.text = text;
    }

    /**
     * Unsaved note: the id is -1 until setId replaces it.
     */
    public Note(long docId, int page, String text) {
        this._id = -1;
        this.docId = docId;
        this.page = page;
        this.text = text;
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public long getDocId() {
        return docId;
    }

    public void setDocId(long docId) {
        this.docId = docId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Leaves out docId and filepath.
     */
    @Override
    public String toString() {
        return "Note{" +
                "_id=" + _id +
                ", page=" + page +
                ", text='" + text + '\'' +
                '}';
    }
}
