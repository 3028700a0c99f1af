package com.teldario.turgoscope.config;

// EventBus event posted when the network state changes.
public class Event {

    public boolean connected;
}
