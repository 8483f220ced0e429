package ru.evsatix.kiosk.events;

import ru.evsatix.kiosk.apv.models.InkAnnotLayer;

/**
 * An ink layer was deleted from the database.
 */
public class InkAnnotLayerRemovedEvent {
    public InkAnnotLayer removedLayer;

    public InkAnnotLayerRemovedEvent(InkAnnotLayer layer) {
        this.removedLayer = layer;
    }
}
