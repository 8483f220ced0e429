package ru.evsatix.kiosk.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One digest article: its text and the issue of the magazine it comes from.
 */
public class CatalogItem {
    private String id;
    private String title;
    private String description;
    private String magazine_title;
    private String issue_number;
    /** yyyy-MM-dd */
    private String issue_date;

    public CatalogItem(String id, String title, String description, String magazine_title,
                       String issue_number, String issue_date) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.magazine_title = magazine_title;
        this.issue_number = issue_number;
        this.issue_date = issue_date;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getMagazine_title() {
        return magazine_title;
    }

    public String getIssue_number() {
        return issue_number;
    }

    /**
     * The issue date as dd.MM.yyyy, for example "2026-03-01" gives "01.03.2026"; a date in any
     * other form is shown as it is, and none as "".
     */
    public String getDateForShow() {
        if (issue_date == null) {
            return "";
        }
        try {
            return new SimpleDateFormat("dd.MM.yyyy", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(issue_date));
        } catch (ParseException e) {
            return issue_date;
        }
    }
}
