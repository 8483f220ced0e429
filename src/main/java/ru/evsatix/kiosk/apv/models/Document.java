/*
 * Describes one library document, either a local file or an issue from an online catalogue, with
 * its reading state, thumbnail and digest flags, bookmarks and notes. Four constructors cover a
 * file with a given folder, a bare file, a catalogue entry with no local file yet, and one that
 * sets every field at once, splitting the comma-separated service codes back into a list. The
 * extension comes from the filename unless one is given. A separate source path marks a local
 * copy, and that decides whether isCbr and fileExists look at the source or at the file.
 */
package ru.evsatix.kiosk.apv.models;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.utils.CollectionItem;
import ru.evsatix.kiosk.utils.FileUtils;

public class Document extends CollectionItem {

    private long _id;
    private String filename;
    private String filepath;
    /**
     * When set and different from filepath, hasLocalCopy is true and isCbr is forced false.
     */
    private String sourceFilePath;
    private Uri uri;
    /**
     * Starts at 1 for file-based documents and at the given page count for catalogue entries.
     */
    private int pages;
    /**
     * 0 on every new document; only the full constructor or the setter change it.
     */
    private int lastSessionPage;
    private File file;
    /**
     * True on every newly built document; the full constructor takes the value it is given
     * instead.
     */
    private boolean isNew;
    private boolean hasThumbnail;
    private boolean digest;
    private long digestArticleId;
    private String md5;
    private boolean isFromOnlineCatalogue;
    private String onlineCatalogueUrl;
    private int onlineCatalogueStatus; // possible values: see below
    private int onlineCatalogueIssueId;
    private String onlineCatalogueIssueName;
    private String onlineCatalogueMagazineName;
    private int onlineCatalogueFileId;
    private int onlineCatalogueDownloaderId;
    private String onlineCatalogueCoverUrl;
    private long dateAsRead; //timestamp, when doc was read last time
    /**
     * Filled from a comma-separated string in the full constructor; getServiceCodesAsString
     * produces that form again.
     */
    private List<String> serviceCodes;

    /**
     * Values run from 100 to 400 in steps of 100; the catalogue constructor starts at NOT_STARTED,
     * the file constructors leave the status at 0.
     */
    public static final int ONLINE_CATALOGUE_STATUS_NOT_STARTED = 100; // standard status assigned to items being added to the catalogue
    public static final int ONLINE_CATALOGUE_STATUS_PENDING = 200;
    public static final int ONLINE_CATALOGUE_STATUS_STARTED = 300;
    public static final int ONLINE_CATALOGUE_STATUS_COMPLETED = 400;

    /**
     * Created empty by every constructor; textNotes is left null by all of them.
     */
    public List<Bookmark> bookmarks;
    public List<Note> notes;
    public List<TextNote> textNotes;

    /**
     * The name is the filename without its extension, e.g. "book.pdf" gives "book"; filepath stays
     * null when file is null, and the extension is worked out only after filename is assigned.
     */
    public Document(File file, Uri uri, String filename, long folderId) {
        super(Files.getNameWithoutExtension(filename), folderId, new Date().getTime());
        this.filename = filename;
        this.extension = "";
        this.filepath = file != null ? file.getPath() : null;
        this.evalExtension(this.extension);
        this.pages = 1;
        this.uri = uri;
        this.lastSessionPage = 0;
        this.file = file;
        isNew = true;
        hasThumbnail = false;
        digest = false;
        bookmarks = new ArrayList<Bookmark>();
        notes = new ArrayList<Note>();
    }

    /**
     * Same as above for a file on disk, with folder id -1 and a file-scheme Uri built from the
     * file.
     */
    public Document(File file) {
        super(Files.getNameWithoutExtension(file.getName()), -1L, new Date().getTime());
        this.extension = "";
        this.filename = file.getName();
        this.filepath = file.getPath();
        this.evalExtension(this.extension);
        this.pages = 1;
        this.uri = Uri.fromFile(file);
        this.lastSessionPage = 0;
        this.file = file;
        isNew = true;
        hasThumbnail = false;
        digest = false;
        bookmarks = new ArrayList<Bookmark>();
        notes = new ArrayList<Note>();
    }

    /**
     * Catalogue entry with no local file: filename, filepath and extension are empty, uri is
     * Uri.EMPTY and file is null, so fileExists returns false until these are filled in.
     */
    public Document(String name, int pageNumber, String onlineCatalogueUrl, int onlineCatalogueIssueId,
                    String onlineCatalogueIssueName, String onlineCatalogueMagazineName, int onlineCatalogueFileId,
                    int onlineCatalogueDownloaderId, String onlineCatalogueCoverUrl, List<String> serviceCodes) {
        super(name, -1L, new Date().getTime());
        this.extension = "";
        this.filename = "";
        this.filepath = "";
        this.pages = pageNumber;
        this.uri = Uri.EMPTY;
        this.lastSessionPage = 0;
        this.file = null;
        isNew = true;
        hasThumbnail = false;
        digest = false;
        bookmarks = new ArrayList<Bookmark>();
        notes = new ArrayList<Note>();
        isFromOnlineCatalogue = true;
        this.onlineCatalogueUrl = onlineCatalogueUrl;
        onlineCatalogueStatus = ONLINE_CATALOGUE_STATUS_NOT_STARTED;
        this.onlineCatalogueIssueId = onlineCatalogueIssueId;
        this.onlineCatalogueIssueName = onlineCatalogueIssueName;
        this.onlineCatalogueMagazineName = onlineCatalogueMagazineName;
        this.onlineCatalogueFileId = onlineCatalogueFileId;
        this.onlineCatalogueDownloaderId = onlineCatalogueDownloaderId;
        this.onlineCatalogueCoverUrl = onlineCatalogueCoverUrl;
        this.serviceCodes = serviceCodes;
    }

    /**
     * Sets every field at once; the extension is re-derived from filename only when the given one
     * is empty.
     */
    public Document(long id, String name, String extension, String filename, String filepath, String sourceFilePath, String uriString,
                    int pages, int lastSessionPage, boolean isNew, boolean hasThumbnail, boolean digest, long digestArticleId, long folderId, long createdAt,
                    String md5,
                    boolean isFromOnlineCatalogue, String onlineCatalogueUrl, int onlineCatalogueStatus, int onlineCatalogueIssueId,
                    String onlineCatalogueIssueName, String onlineCatalogueMagazineName, int onlineCatalogueFileId, int onlineCatalogueDownloaderId,
                    String onlineCatalogueCoverUrl, long dateAsRead, String serviceCodesString) {
        super(name, folderId, createdAt);
        this._id = id;
        this.extension = extension;
        this.filename = filename;
        this.filepath = filepath;
        // filename is assigned just above, so an empty extension can be derived from it here.
        this.evalExtension(this.extension);
        this.sourceFilePath = sourceFilePath;
        this.uri = uriString != null ? Uri.parse(uriString) : null;
        this.pages = pages;
        this.lastSessionPage = lastSessionPage;
        this.isNew = isNew;
        // Relies on uri being set above: a blank filepath falls back to the path part of the uri,
        // and with neither the file stays null.
        this.file = filepath != null && !filepath.trim().isEmpty() ? new File(filepath) : (uri == null ? null : new File(uri.getPath()));
        this.hasThumbnail = hasThumbnail;
        this.digest = digest;
        this.digestArticleId = digestArticleId;
        bookmarks = new ArrayList<>();
        notes = new ArrayList<>();
        this.md5 = md5;
        this.isFromOnlineCatalogue = isFromOnlineCatalogue;
        this.onlineCatalogueUrl = onlineCatalogueUrl;
        this.onlineCatalogueStatus = onlineCatalogueStatus;
        this.onlineCatalogueIssueId = onlineCatalogueIssueId;
        this.onlineCatalogueIssueName = onlineCatalogueIssueName;
        this.onlineCatalogueMagazineName = onlineCatalogueMagazineName;
        this.onlineCatalogueFileId = onlineCatalogueFileId;
        this.onlineCatalogueDownloaderId = onlineCatalogueDownloaderId;
        this.onlineCatalogueCoverUrl = onlineCatalogueCoverUrl;
        this.dateAsRead = dateAsRead;
        // A null or empty string leaves serviceCodes null; otherwise the list comes from
        // Arrays.asList and so has a fixed size.
        if (!TextUtils.isEmpty(serviceCodesString)) {
            // Splits on the comma and the spaces after it: "a, b" yields "a" and "b".
            String[] buf = serviceCodesString.split(",\\s*");
            if (buf != null  && buf.length > 0) {
                serviceCodes = Arrays.asList(buf);
            }
        }
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Passing an empty value makes evalExtension re-derive the extension from the new name,
     * dropping any previous one.
     */
    public void setFilename(String filename) {
        this.filename = filename;
        this.evalExtension("");
    }

    /**
     * Keeps a non-empty value as the extension; otherwise takes it from filename through
     * FileUtils.getExtension, or an empty string when filename is null or empty.
     */
    private void evalExtension(String value) {
        this.extension = value;
        if (!TextUtils.isEmpty(this.extension)) return;
        if (!TextUtils.isEmpty(this.filename)) {
            this.extension = FileUtils.getExtension(this.filename);
        } else {
            this.extension = "";
        }
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    /**
     * Renames the document after the source file before storing the path, e.g. "/x/comic.cbr"
     * gives name "comic" and extension "cbr".
     */
    public void setSourceFilePath(String sourceFilepath) {
        setName(Files.getNameWithoutExtension(new File(sourceFilepath).getName()));
        setExtension(Files.getFileExtension(sourceFilepath));
        this.sourceFilePath = sourceFilepath;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public int getLastSessionPage() {
        return lastSessionPage;
    }

    public void setLastSessionPage(int lastSessionPage) {
        this.lastSessionPage = lastSessionPage;
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        this._id = id;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public boolean hasThumbnail() {
        return hasThumbnail;
    }

    public void setHasThumbnail(boolean hasThumbnail) {
        this.hasThumbnail = hasThumbnail;
    }

    public boolean isDigest() {
        return digest;
    }

    public void setDigest(boolean digest) {
        this.digest = digest;
    }

    public long getDigestArticleId() {
        return digestArticleId;
    }

    public void setDigestArticleId(long digestArticleId) {
        this.digestArticleId = digestArticleId;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isFromOnlineCatalogue() {
        return isFromOnlineCatalogue;
    }

    public void setFromOnlineCatalogue(boolean fromOnlineCatalogue) {
        isFromOnlineCatalogue = fromOnlineCatalogue;
    }

    public String getOnlineCatalogueUrl() {
        return onlineCatalogueUrl;
    }

    public void setOnlineCatalogueUrl(String onlineCatalogueUrl) {
        this.onlineCatalogueUrl = onlineCatalogueUrl;
    }

    public int getOnlineCatalogueStatus() {
        return onlineCatalogueStatus;
    }

    public void setOnlineCatalogueStatus(int onlineCatalogueStatus) {
        this.onlineCatalogueStatus = onlineCatalogueStatus;
    }

    public int getOnlineCatalogueIssueId() {
        return onlineCatalogueIssueId;
    }

    public void setOnlineCatalogueIssueId(int onlineCatalogueIssueId) {
        this.onlineCatalogueIssueId = onlineCatalogueIssueId;
    }

    public String getOnlineCatalogueIssueName() {
        return onlineCatalogueIssueName;
    }

    public void setOnlineCatalogueIssueName(String onlineCatalogueIssueName) {
        this.onlineCatalogueIssueName = onlineCatalogueIssueName;
    }

    public String getOnlineCatalogueMagazineName() {
        return onlineCatalogueMagazineName;
    }

    public void setOnlineCatalogueMagazineName(String onlineCatalogueMagazineName) {
        this.onlineCatalogueMagazineName = onlineCatalogueMagazineName;
    }

    public int getOnlineCatalogueFileId() {
        return onlineCatalogueFileId;
    }

    public void setOnlineCatalogueFileId(int onlineCatalogueFileId) {
        this.onlineCatalogueFileId = onlineCatalogueFileId;
    }

    public int getOnlineCatalogueDownloaderId() {
        return onlineCatalogueDownloaderId;
    }

    public void setOnlineCatalogueDownloaderId(int onlineCatalogueDownloaderId) {
        this.onlineCatalogueDownloaderId = onlineCatalogueDownloaderId;
    }

    public String getOnlineCatalogueCoverUrl() {
        return onlineCatalogueCoverUrl;
    }

    public void setOnlineCatalogueCoverUrl(String onlineCatalogueCoverUrl) {
        this.onlineCatalogueCoverUrl = onlineCatalogueCoverUrl;
    }

    /**
     * True only without a local copy, when either the source path or the uri string ends in "cbr"
     * in any letter case, e.g. "Issue.CBR".
     */
    public boolean isCbr() {
        return (!hasLocalCopy()) && ((sourceFilePath != null && sourceFilePath.toLowerCase().endsWith("cbr")) ||
           (uri != null && uri.toString().toLowerCase().endsWith("cbr")));
    }

    /**
     * Both paths must be set and differ; a null path on either side, or two equal paths, counts as
     * no local copy.
     */
    public boolean hasLocalCopy() {
        return (filepath != null && sourceFilePath != null && !filepath.equals(sourceFilePath));
    }

    public boolean fileExists() {
        // CBR documents with a sourceFilePath are checked there; all others at their file's full path.
        File f = isCbr() && sourceFilePath != null ? new File(sourceFilePath) : file;
        return f != null && f.exists();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Document document = (Document) o;

        if (_id != document._id) return false;
        if (pages != document.pages) return false;
        if (lastSessionPage != document.lastSessionPage) return false;
        if (isNew != document.isNew) return false;
        if (hasThumbnail != document.hasThumbnail) return false;
        if (!getName().equals(document.getName())) return false;
        if (!filename.equals(document.filename)) return false;
        if (filepath != null ? !filepath.equals(document.filepath) : document.filepath != null) return false;
        if (!uri.equals(document.uri)) return false;
        if (bookmarks != null ? !bookmarks.equals(document.bookmarks) : document.bookmarks != null)
            return false;
        return !(notes != null ? !notes.equals(document.notes) : document.notes != null);

    }

    /**
     * Mixes only _id and filepath, both of which equals compares, so equal documents always hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + (filepath != null ? filepath.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Leaves out name, md5, service codes, read date and the online-catalogue fields.
        return "Document{" +
                "_id=" + _id +
                ", extension='" + extension + '\'' +
                ", filename='" + filename + '\'' +
                ", filepath='" + filepath + '\'' +
                ", sourceFilePath='" + sourceFilePath + '\'' +
                ", uri=" + uri +
                ", pages=" + pages +
                ", lastSessionPage=" + lastSessionPage +
                ", file=" + file +
                ", isNew=" + isNew +
                ", hasThumbnail=" + hasThumbnail +
                ", digest=" + digest +
                ", digestArticleId=" + digestArticleId +
                '}';
    }

    public long getDateAsRead() {
        return dateAsRead;
    }

    public void setDateAsRead(long dateAsRead) {
        this.dateAsRead = dateAsRead;
    }

    public List<String> getServiceCodes() {
        return serviceCodes;
    }

    /**
     * Inverse of the split in the full constructor: the list's "[a, b]" form loses its brackets to
     * give "a, b"; a null or empty list gives "".
     */
    public String getServiceCodesAsString(){
        if (serviceCodes != null && !serviceCodes.isEmpty()) return serviceCodes.toString().replace("[", "").replace("]", "");
        return "";
    }

    public void setServiceCodes(List<String> serviceCodes) {
        this.serviceCodes = serviceCodes;
    }
}
