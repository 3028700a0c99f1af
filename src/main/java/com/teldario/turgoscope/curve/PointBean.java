/*
 * Holds one reading for ChartView_wai, which reads the three ints as y values and prints the two
 * strings beneath each point.
 */
package com.teldario.turgoscope.curve;

// One reading on the curve; data is the date "MM/dd", time is "HH:mm".
public class PointBean {

    private int high_press;
    private int low_press;
    private int heart;
    /**
     * Both strings go straight to drawText, so each must be set before the chart is drawn.
     */
    private String data;
    private String time;

    public int getHigh_press() {
        return high_press;
    }

    public void setHigh_press(int high_press) {
        this.high_press = high_press;
    }

    public int getLow_press() {
        return low_press;
    }

    public void setLow_press(int low_press) {
        this.low_press = low_press;
    }

    public int getHeart() {
        return heart;
    }

    public void setHeart(int heart) {
        this.heart = heart;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
