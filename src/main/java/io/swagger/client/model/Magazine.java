package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * A magazine; the description is HTML and the logo a path on the storage host.
 */
public class Magazine {

    @SerializedName("id")
    private Integer id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("logo")
    private String logo;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }

    @Override
    public String toString() {
        return "Magazine{id=" + id + ", title=" + title + '}';
    }
}
