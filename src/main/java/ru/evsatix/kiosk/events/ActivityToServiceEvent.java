package ru.evsatix.kiosk.events;

/**
 * Message from the collection screen to ScanDownloadsDirService: "answer_true", "answer_false"
 * or "cancel".
 */
public class ActivityToServiceEvent {
    public String event;

    public ActivityToServiceEvent(String event) {
        this.event = event;
    }
}
