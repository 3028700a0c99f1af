/*
 * Event object carrying a single refresh flag that starts out true.
 */
package com.teldario.turgoscope.event;

public class EventBusEvent {
    public boolean refrsh = true;
}
