package ru.evsatix.kiosk.events;

/**
 * The user confirmed a file manager choice; the choice itself is in preferences.
 */
public class FileManagerChangedEvent {
}
