package ru.evsatix.kiosk.apv.models;

import android.graphics.RectF;

/**
 * A note on a text selection: the selected text, the note text (kept as the Note text) and the
 * selection's rectangle on the page.
 */
public class TextNote extends Note {

    private String selectedText;
    private RectF rect;

    public TextNote(int id, long docId, int page, String selectedText, String noteText, RectF rect) {
        super(id, docId, page, noteText);
        this.selectedText = selectedText;
        this.rect = rect;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public RectF getRectF() {
        return rect;
    }

    @Override
    public String toString() {
        return "TextNote{" +
                "_id=" + getId() +
                ", page=" + getPage() +
                ", selectedText='" + selectedText + '\'' +
                ", text='" + getText() + '\'' +
                ", rect=" + rect +
                '}';
    }
}
