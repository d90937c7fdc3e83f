package com.selsalia.crm.picker;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
    final DatePickerClickListener clickListener;

    DateSetListener(DatePickerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // These are the same Calendar field numbers the picker reads. The shared calendar keeps
        // the pick, so the next open starts from it.
        this.clickListener.calendar.set(1, year);
        this.clickListener.calendar.set(2, monthOfYear);
        this.clickListener.calendar.set(5, dayOfMonth);
        DatePickerClickListener listener = this.clickListener;
        listener.dateField.setText(listener.dateFormat.format(listener.calendar.getTime()));
    }
}
