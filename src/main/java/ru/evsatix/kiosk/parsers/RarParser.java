package ru.evsatix.kiosk.parsers;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.impl.FileVolumeManager;
import com.github.junrar.rarfile.FileHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Pages of a CBR (RAR 1.5-4.x) archive, read with junrar. Each page is extracted into memory when
 * it is asked for.
 * <p>
 * In a solid archive every file is packed as a continuation of the ones before it, so a page can
 * only be unpacked after all files ahead of it in the archive. Such pages are reached by unpacking
 * forward from the last one extracted, reopening the archive when an earlier page is wanted.
 */
class RarParser implements Parser {

    private static final String TAG = "RarParser";

    private final File file;
    private Archive archive;
    private boolean destroyed;
    /**
     * The archive's file headers, in archive order.
     */
    private List<FileHeader> headers;
    /**
     * For each page, the position of its header in {@link #headers}.
     */
    private final List<Integer> pages;
    private final boolean solid;
    /**
     * Solid archives only: position in {@link #headers} of the last file unpacked from the
     * current {@link #archive}; -1 when none has been, or when an error may have left the
     * unpacker's state broken and the archive must be reopened.
     */
    private int lastExtracted = -1;

    RarParser(File file) throws IOException {
        this.file = file;
        open();

        boolean anySolid = archive.getMainHeader() != null && archive.getMainHeader().isSolid();
        final List<String> names = new ArrayList<>();
        List<Integer> pageHeaders = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            FileHeader header = headers.get(i);
            anySolid |= header.isSolid();
            String name = nameOf(header);
            names.add(name);
            if (!header.isDirectory() && ParserFactory.isPageName(name)) {
                pageHeaders.add(i);
            }
        }
        Collections.sort(pageHeaders, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return names.get(a).compareTo(names.get(b));
            }
        });
        solid = anySolid;
        pages = pageHeaders;
    }

    /**
     * Opens (or reopens) the archive and reads its file headers.
     */
    private void open() throws IOException {
        try {
            archive = new Archive(new FileVolumeManager(file));
        } catch (RarException e) {
            // UnsupportedRarV5Exception among others: junrar reads RAR 1.5-4.x only.
            throw new IOException("Cannot open RAR archive " + file.getPath() + ": " + e, e);
        } catch (RuntimeException e) {
            // junrar can fail with an unchecked exception on a damaged header.
            throw new IOException("Damaged RAR archive " + file.getPath() + ": " + e, e);
        }
        headers = new ArrayList<>(archive.getFileHeaders());
        lastExtracted = -1;
    }

    private static String nameOf(FileHeader header) {
        String name = header.isUnicode() ? header.getFileNameW() : null;
        if (name == null || name.isEmpty()) {
            name = header.getFileNameString();
        }
        // RAR stores paths with backslashes.
        return name == null ? "" : name.trim().replace('\\', '/');
    }

    @Override
    public synchronized InputStream getPage(int index) throws IOException {
        if (destroyed) {
            throw new IOException("Parser destroyed");
        }
        if (index < 0 || index >= pages.size()) {
            throw new IOException("No page " + index + ", the archive has " + pages.size());
        }
        int target = pages.get(index);
        try {
            if (solid) {
                if (archive == null || target <= lastExtracted) {
                    closeArchive();
                    open();
                }
                for (int i = lastExtracted + 1; i < target; i++) {
                    FileHeader header = headers.get(i);
                    if (!header.isDirectory()) {
                        extract(header, DISCARD);
                    }
                    lastExtracted = i;
                }
            } else if (archive == null) {
                open();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(initialSize(headers.get(target)));
            extract(headers.get(target), out);
            if (solid) {
                lastExtracted = target;
            }
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            closeArchive();
            throw e;
        }
    }

    private void extract(FileHeader header, OutputStream out) throws IOException {
        try {
            archive.extractFile(header, out);
        } catch (RarException e) {
            throw new IOException("Cannot extract " + nameOf(header) + ": " + e, e);
        } catch (RuntimeException e) {
            // junrar can fail with an unchecked exception on damaged data.
            throw new IOException("Cannot extract " + nameOf(header) + ": " + e, e);
        }
    }

    private static int initialSize(FileHeader header) {
        long size = header.getFullUnpackSize();
        return size > 0 && size < 64 * 1024 * 1024 ? (int) size : 64 * 1024;
    }

    @Override
    public synchronized int numPages() {
        return pages.size();
    }

    @Override
    public synchronized void destroy() {
        destroyed = true;
        closeArchive();
    }

    /**
     * Closes the archive, if open. The next getPage reopens it unless the parser was destroyed.
     */
    private void closeArchive() {
        if (archive == null) {
            return;
        }
        try {
            archive.close();
        } catch (IOException e) {
            android.util.Log.w(TAG, "close failed", e);
        }
        archive = null;
        lastExtracted = -1;
    }

    /**
     * Takes the unpacked bytes of the files ahead of a page in a solid archive, and drops them.
     */
    private static final OutputStream DISCARD = new OutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }
    };
}
