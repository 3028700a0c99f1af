/*
 * Defines two shared string constants, each a dotted lowercase name.
 */
package com.teldario.turgoscope.event;

public class SPEvent {
    public static final String POST_MEASURE_DATA = "post.measure.data";
    public static final String DATA_CHANGE = "data.change";
}
