/*
 * Holds one content record as a mutable bean: an issue's identifiers and number, the parent
 * magazine's id and title, text fields, created and updated timestamps, and an array of page
 * entries. The constructor fills every field, and each field has its own getter and setter.
 * equals, hashCode and toString all cover the same eleven fields. page_index is compared and
 * printed by element content through Arrays, so two records are equal exactly when every field
 * matches.
 */
package ru.evsatix.kiosk.models;

import java.util.Arrays;
import java.util.Date;

public class Content {
    private String id;
    private String issue_id;
    /**
     * Kept as the raw string given to the constructor; unlike created and updated it is not a
     * Date, so it is compared and hashed as text.
     */
    private String issue_date;
    private String issue_number;
    private long magazine_id;
    private String magazine_title;
    private String title;
    private String description;
    private Date created;
    private Date updated;
    /**
     * Compared and hashed by element content, so two records whose separate arrays hold equal
     * strings in the same order are equal.
     */
    private String[] page_index;

    public Content(String id,
                   String issue_id,
                   String issue_date,
                   String issue_number,
                   long magazine_id,
                   String magazine_title,
                   String title,
                   String description,
                   Date created,
                   Date updated,
                   String[] page_index) {
        this.id = id;
        this.issue_id = issue_id;
        this.issue_date = issue_date;
        this.issue_number = issue_number;
        this.magazine_id = magazine_id;
        this.magazine_title = magazine_title;
        this.title = title;
        this.description = description;
        this.created = created;
        this.updated = updated;
        this.page_index = page_index;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIssue_id() {
        return issue_id;
    }

    public void setIssue_id(String issue_id) {
        this.issue_id = issue_id;
    }

    public String getIssue_date() {
        return issue_date;
    }

    public void setIssue_date(String issue_date) {
        this.issue_date = issue_date;
    }

    public String getIssue_number() {
        return issue_number;
    }

    public void setIssue_number(String issue_number) {
        this.issue_number = issue_number;
    }

    public long getMagazine_id() {
        return magazine_id;
    }

    public void setMagazine_id(long magazine_id) {
        this.magazine_id = magazine_id;
    }

    public String getMagazine_title() {
        return magazine_title;
    }

    public void setMagazine_title(String magazine_title) {
        this.magazine_title = magazine_title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * Returns the stored array itself, so writing to its elements changes this record's equality
     * and hash.
     */
    public String[] getPage_index() {
        return page_index;
    }

    public void setPage_index(String[] page_index) {
        this.page_index = page_index;
    }

    @Override
    public boolean equals(Object o) {
        // The exact-class check below means a subclass instance never equals a plain Content,
        // which keeps equals symmetric.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Content content = (Content) o;

        if (magazine_id != content.magazine_id) return false;
        // id, created and updated are dereferenced without a null check, so equals requires them
        // to be non-null on this record; the other string fields accept null and match only
        // another null.
        if (!id.equals(content.id)) return false;
        if (issue_id != null ? !issue_id.equals(content.issue_id) : content.issue_id != null)
            return false;
        if (issue_date != null ? !issue_date.equals(content.issue_date) : content.issue_date != null)
            return false;
        if (issue_number != null ? !issue_number.equals(content.issue_number) : content.issue_number != null)
            return false;
        if (magazine_title != null ? !magazine_title.equals(content.magazine_title) : content.magazine_title != null)
            return false;
        if (title != null ? !title.equals(content.title) : content.title != null) return false;
        if (description != null ? !description.equals(content.description) : content.description != null)
            return false;
        if (!created.equals(content.created)) return false;
        if (!updated.equals(content.updated)) return false;
        return Arrays.equals(page_index, content.page_index);

    }

    @Override
    public int hashCode() {
        // Starts from id, so hashCode also requires a non-null id. It then folds in each field in
        // the same order as equals, using the usual multiply-by-31 step; a null string contributes
        // 0.
        int result = id.hashCode();
        result = 31 * result + (issue_id != null ? issue_id.hashCode() : 0);
        result = 31 * result + (issue_date != null ? issue_date.hashCode() : 0);
        result = 31 * result + (issue_number != null ? issue_number.hashCode() : 0);
        // Folds the long into an int by xoring its high and low halves: for magazine_id =
        // 4294967301 (high word 1, low word 5) the result is 5 ^ 1 = 4.
        result = 31 * result + (int) (magazine_id ^ (magazine_id >>> 32));
        result = 31 * result + (magazine_title != null ? magazine_title.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        // Like equals, requires created and updated to be non-null.
        result = 31 * result + created.hashCode();
        result = 31 * result + updated.hashCode();
        result = 31 * result + Arrays.hashCode(page_index);
        return result;
    }

    @Override
    public String toString() {
        // page_index goes through Arrays.toString so its elements appear instead of the array
        // reference; a null array prints as null.
        return "Content{" +
                "id='" + id + '\'' +
                ", issue_id='" + issue_id + '\'' +
                ", issue_date='" + issue_date + '\'' +
                ", issue_number='" + issue_number + '\'' +
                ", magazine_id=" + magazine_id +
                ", magazine_title='" + magazine_title + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", created=" + created +
                ", updated=" + updated +
                ", page_index=" + Arrays.toString(page_index) +
                '}';
    }
}
