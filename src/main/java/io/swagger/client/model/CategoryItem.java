/*
 * Holds one category as Gson fills it from the JSON keys named in the annotations. It has no
 * setters, so its values come only from deserialization, and toString prints all four fields.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * A catalogue category; level 0 is the root.
 */
public class CategoryItem {

    @SerializedName("id")
    private Integer id;

    @SerializedName("title")
    private String title;

    /**
     * Level and count are BigDecimal, so JSON numbers such as 2 or 2.0 both parse; a key missing
     * from the JSON leaves its field null.
     */
    @SerializedName("level")
    private BigDecimal level;

    @SerializedName("magazine_count")
    private BigDecimal magazineCount;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public BigDecimal getLevel() {
        return level;
    }

    public BigDecimal getMagazineCount() {
        return magazineCount;
    }

    @Override
    public String toString() {
        return "CategoryItem{id=" + id + ", title=" + title + ", level=" + level + ", magazineCount=" + magazineCount + '}';
    }
}
