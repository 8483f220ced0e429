package ru.evsatix.kiosk.events;

/**
 * Scan status from ScanDownloadsDirService to the collection screen, e.g. "dir_scanning",
 * "waiting_for_response", "copying_files" or "finished". May be posted from a worker thread.
 */
public class ServiceToActivityEvent {
    public String event;

    public ServiceToActivityEvent(String event) {
        this.event = event;
    }
}
