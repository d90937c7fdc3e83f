/*
 * Takes the date picked in the dialog, stores it in the click listener's calendar and writes it,
 * formatted, into that listener's field.
 */
package com.selsalia.crm.picker;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
    final DatePickerClickListener clickListener;

    DateSetListener(DatePickerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The shared calendar keeps the pick, so the next open starts from it.
        this.clickListener.calendar.set(Calendar.YEAR, year);
        this.clickListener.calendar.set(Calendar.MONTH, monthOfYear);
        this.clickListener.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        DatePickerClickListener listener = this.clickListener;
        // Calendar recomputes its fields only on getTime, so setting year, month and day one by
        // one cannot roll over midway. For example, 31 January set to month February and day 15
        // gives 15 February, not a day in March.
        listener.dateField.setText(listener.dateFormat.format(listener.calendar.getTime()));
    }
}
