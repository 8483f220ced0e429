package ru.evsatix.kiosk.parsers;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Pages of a CBZ (ZIP) archive, read with java.util.zip.
 */
class ZipParser implements Parser {

    private ZipFile zipFile;
    private final List<ZipEntry> pages;

    ZipParser(File file) throws IOException {
        ZipFile zip;
        List<ZipEntry> entries;
        try {
            zip = new ZipFile(file);
            try {
                entries = listPages(zip);
            } catch (IllegalArgumentException e) {
                zip.close();
                throw e;
            }
        } catch (ZipException | IllegalArgumentException e) {
            // Entry names that are not UTF-8 (older Windows tools write them in a DOS code page)
            // make ZipFile fail. ISO-8859-1 maps every byte to a character, so the archive opens
            // and the names still sort by their bytes. ZipFile(File, Charset) exists from API 24.
            if (Build.VERSION.SDK_INT < 24) {
                throw asIOException(e);
            }
            zip = new ZipFile(file, Charset.forName("ISO-8859-1"));
            try {
                entries = listPages(zip);
            } catch (IllegalArgumentException e2) {
                zip.close();
                throw asIOException(e2);
            }
        }
        zipFile = zip;
        pages = entries;
    }

    private static List<ZipEntry> listPages(ZipFile zip) {
        List<ZipEntry> entries = new ArrayList<>();
        Enumeration<? extends ZipEntry> all = zip.entries();
        while (all.hasMoreElements()) {
            ZipEntry entry = all.nextElement();
            if (!entry.isDirectory() && ParserFactory.isPageName(entry.getName())) {
                entries.add(entry);
            }
        }
        Collections.sort(entries, new Comparator<ZipEntry>() {
            @Override
            public int compare(ZipEntry a, ZipEntry b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return entries;
    }

    private static IOException asIOException(Exception e) {
        if (e instanceof IOException) {
            return (IOException) e;
        }
        return new IOException(e.getMessage(), e);
    }

    @Override
    public synchronized InputStream getPage(int index) throws IOException {
        if (zipFile == null) {
            throw new IOException("Parser destroyed");
        }
        if (index < 0 || index >= pages.size()) {
            throw new IOException("No page " + index + ", the archive has " + pages.size());
        }
        ZipEntry entry = pages.get(index);
        // The page is read whole into memory: callers never close the stream, and a stream left
        // open on the ZipFile would hold its inflater until destroy().
        long size = entry.getSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                size > 0 && size < 64 * 1024 * 1024 ? (int) size : 64 * 1024);
        InputStream in = zipFile.getInputStream(entry);
        try {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public synchronized int numPages() {
        return pages.size();
    }

    @Override
    public synchronized void destroy() {
        if (zipFile == null) {
            return;
        }
        try {
            zipFile.close();
        } catch (IOException e) {
            android.util.Log.w("ZipParser", "close failed", e);
        }
        zipFile = null;
    }
}
