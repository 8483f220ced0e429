/*
 * Screens the catalogue presenter moves between, plus transient LOADING and ERROR.
 */
package ru.evsatix.kiosk.onlinecatalogue;

public enum OnlineCatalogueState {
    ERROR, LOADING, CATALOGUE, SEARCH, CATEGORIES, MAGAZINES, ISSUES
}
