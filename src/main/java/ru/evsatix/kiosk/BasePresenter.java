package ru.evsatix.kiosk;

/**
 * The presenter half of a screen's contract.
 */
public interface BasePresenter {

    void start();
}
