/*
 * Event object carrying one long time value, zero until assigned.
 */
package com.teldario.turgoscope.event;

public class EventBusMeasure {
    public long time;
}
