/*
 * Holds the readings answer, a list of ListData entries each with high and low pressure, heart
 * rate, datetime, tempid and mobile. The bean and its entries are Serializable because the whole
 * object is written to preferences, and every field of ListData must stay serializable for that to
 * keep working.
 */
package com.teldario.turgoscope.bean;

import java.io.Serializable;
import java.util.ArrayList;

// Readings answer, also cached in preferences by Java serialization.
public class DataBean implements Serializable {
    /**
     * A fixed serialVersionUID keeps cached copies readable after rebuilds, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, but parsing can replace it, which is why the getter checks.
     */
    private ArrayList<ListData> params = new ArrayList<>();

    // Never null: Gson may set the field to null.
    public ArrayList<ListData> getParams() {
        if (params == null) {
            // The replacement is stored back in the field, so items a caller adds to the returned
            // list stay in this bean.
            params = new ArrayList<>();
        }
        return params;
    }

    /**
     * Pressures and heart rate are floats here, while LocalData and PointBean hold the same values
     * as ints.
     */
    public static class ListData implements Serializable {
        private static final long serialVersionUID = 1L;

        private float bloodpressure_high;
        private float bloodpressure_low;
        private float heart_rate;
        private long datetime;
        private int tempid;
        private String mobile;

        public float getBloodpressure_high() {
            return bloodpressure_high;
        }

        public void setBloodpressure_high(float bloodpressure_high) {
            this.bloodpressure_high = bloodpressure_high;
        }

        public float getBloodpressure_low() {
            return bloodpressure_low;
        }

        public void setBloodpressure_low(float bloodpressure_low) {
            this.bloodpressure_low = bloodpressure_low;
        }

        public float getHeart_rate() {
            return heart_rate;
        }

        public void setHeart_rate(float heart_rate) {
            this.heart_rate = heart_rate;
        }

        public long getDatetime() {
            return datetime;
        }

        public void setDatetime(long datetime) {
            this.datetime = datetime;
        }

        public int getTempid() {
            return tempid;
        }

        public void setTempid(int tempid) {
            this.tempid = tempid;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }
    }
}
