package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An issue of a magazine. The cover and the file are paths on the storage host; the service
 * codes are the subscriptions that give access to it.
 */
public class Issue {

    @SerializedName("id")
    private Integer id;

    @SerializedName("magazine_id")
    private Integer magazineId;

    @SerializedName("title")
    private String title;

    @SerializedName("cover")
    private String cover;

    @SerializedName("file_id")
    private Integer fileId;

    @SerializedName("file")
    private String file;

    @SerializedName("pages")
    private Integer pages;

    @SerializedName("service_codes")
    private List<String> serviceCodes;

    public Integer getId() {
        return id;
    }

    public Integer getMagazineId() {
        return magazineId;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public Integer getFileId() {
        return fileId;
    }

    public String getFile() {
        return file;
    }

    public Integer getPages() {
        return pages;
    }

    public List<String> getServiceCodes() {
        return serviceCodes;
    }

    @Override
    public String toString() {
        return "Issue{id=" + id + ", magazineId=" + magazineId + ", title=" + title + '}';
    }
}
