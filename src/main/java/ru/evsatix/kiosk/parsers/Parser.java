package ru.evsatix.kiosk.parsers;

import java.io.IOException;
import java.io.InputStream;

/**
 * The pages of one comic archive. Pages are the archive's image entries (jpg, jpeg, png, gif,
 * bmp, webp) sorted by entry name, counted from zero. Get one from {@link ParserFactory}.
 */
public interface Parser {

    /**
     * A new stream of the encoded image bytes of the page, ready for
     * {@code BitmapFactory.decodeStream}. Each call returns a fresh stream held in memory, so the
     * caller need not close it and it stays readable after {@link #destroy()}.
     *
     * @param index zero-based page number
     * @throws IOException when the page cannot be read, the index is not a page of this archive,
     *                     or the parser was destroyed
     */
    InputStream getPage(int index) throws IOException;

    /**
     * The number of pages; 0 for an archive without images.
     */
    int numPages();

    /**
     * Closes the archive. Later getPage calls throw IOException. Calling it twice is harmless.
     */
    void destroy();
}
