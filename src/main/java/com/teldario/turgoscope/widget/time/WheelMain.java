/*
 * Wraps the DatePicker inside a given view: init sets the start date and an optional last
 * selectable year, and getTime reads the choice back as year-month-day text.
 */
package com.teldario.turgoscope.widget.time;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import com.teldario.turgoscope.R;

import java.util.Calendar;

// Date picker held by R.layout.timepicker.
public class WheelMain {

    private final View view;
    private DatePicker datePicker;
    private int END_YEAR;
    public int screenheight;

    public WheelMain(View view) {
        this.view = view;
    }

    public void setEND_YEAR(int year) {
        END_YEAR = year;
    }

    // month is 0-based.
    public void initDateTimePicker(Context ctx, int year, int month, int day) {
        datePicker = (DatePicker) view.findViewById(R.id.datepicker);
        // END_YEAR starts at 0, so a maximum date is set only when setEND_YEAR was called with a
        // positive year before this method.
        if (END_YEAR > 0) {
            Calendar c = Calendar.getInstance();
            // The last second of 31 December of END_YEAR, so that whole year stays selectable.
            c.set(END_YEAR, Calendar.DECEMBER, 31, 23, 59, 59);
            datePicker.setMaxDate(c.getTimeInMillis());
        }
        // A null listener means changes are only read later through getTime.
        datePicker.init(year, month, day, null);
    }

    // "y-M-d", not zero padded.
    public String getTime() {
        // getMonth is 0-based, hence the + 1, e.g. month index 2 and day 5 end in "-3-5".
        return datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth();
    }
}
