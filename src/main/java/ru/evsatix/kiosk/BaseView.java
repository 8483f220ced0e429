package ru.evsatix.kiosk;

/**
 * The view half of a screen's contract; its presenter hands itself over here.
 */
public interface BaseView<T> {

    void setPresenter(T presenter);
}
