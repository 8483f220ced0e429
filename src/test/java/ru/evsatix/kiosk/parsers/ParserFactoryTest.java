/*
 * Checks that ParserFactory opens zip and rar comic archives as parsers that serve only image
 * pages, sorted by entry name. Each test writes the shared NAMES and DATA into a temporary
 * archive, using ComicFiles for zip and ReaderFiles for rar. assertPagesInOrder then expects three
 * pages in name order. Two tests show that the content, not the extension, decides the outcome: a
 * zip named .cbr opens, and a PDF named .cbz gets null.
 */
package ru.evsatix.kiosk.parsers;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileOutputStream;

import ru.evsatix.kiosk.ComicFiles;
import ru.evsatix.kiosk.apv.ReaderFiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ParserFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();
    // Stored out of order, with a non-image entry, to check page order and filtering.
    private static final String[] NAMES = {"p02.png", "notes.txt", "p01.png", "p03.jpg"};
    /**
     * Each page's bytes encode its number, so a read tells which page it came from: p01 gives {1},
     * p02 {2, 2}, p03 {3, 3, 3}; {9} belongs to notes.txt and must never be served.
     */
    private static final byte[][] DATA = {{2, 2}, {9}, {1}, {3, 3, 3}};

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        // Stops at the first read that returns no bytes, which includes -1 at end of stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void assertPagesInOrder(Parser parser) throws IOException {
        // Three, not four: notes.txt is dropped, and p01, p02 and p03 become pages 0, 1 and 2.
        assertEquals(3, parser.numPages());
        assertArrayEquals(new byte[]{1}, read(parser.getPage(0)));
        // Page 2 is read before page 1, so the parser must allow access in any order, not only
        // front to back.
        assertArrayEquals(new byte[]{3, 3, 3}, read(parser.getPage(2)));
        assertArrayEquals(new byte[]{2, 2}, read(parser.getPage(1)));
        parser.destroy();
    }

    @Test
    public void cbzPagesComeInOrder() throws IOException {
        File cbz = ComicFiles.cbz(tmp.newFile("a.cbz"), NAMES, DATA);
        assertPagesInOrder(ParserFactory.create(cbz, ctx, "cbz"));
    }

    @Test
    public void cbrPagesComeInOrder() throws IOException {
        File cbr = ReaderFiles.rar(tmp.newFile("a.cbr"), NAMES, DATA);
        // The rar case goes through the create overload that takes a path string.
        assertPagesInOrder(ParserFactory.create(cbr.getPath(), ctx, "cbr"));
    }

    @Test
    public void zipNamedCbrStillOpens() throws IOException {
        File cbr = ComicFiles.cbz(tmp.newFile("zip.cbr"), NAMES, DATA);
        assertEquals(3, ParserFactory.create(cbr, ctx, "cbr").numPages());
    }

    @Test
    public void otherFilesAreRefused() throws IOException {
        File pdf = tmp.newFile("a.cbz");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4".getBytes("US-ASCII"));
        }
        // A .cbz-named file holding only a PDF header must make create return null rather than
        // throw.
        assertNull(ParserFactory.create(pdf, ctx, "cbz"));
        Parser parser = ParserFactory.create(ComicFiles.cbz(tmp.newFile("b.cbz"), NAMES, DATA), ctx, "cbz");
        try {
            // Index 3 is one past the last of three pages; the test fails only if getPage returns
            // instead of throwing IOException.
            parser.getPage(3);
            fail("page out of range");
        } catch (IOException expected) {
        }
    }
}
