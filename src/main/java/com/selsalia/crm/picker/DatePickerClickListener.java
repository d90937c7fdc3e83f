/*
 * Opens a date picker on click, starting at the date held in the calendar it was given. The
 * calendar, target field and format stay on this object, so the DateSetListener made on each click
 * can write the chosen date back through them.
 */
package com.selsalia.crm.picker;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class DatePickerClickListener implements View.OnClickListener {
    final EditFragment fragment;

    final Calendar calendar;

    /**
     * Receives the formatted date once a day is picked.
     */
    final EditText dateField;

    final SimpleDateFormat dateFormat;

    DatePickerClickListener(EditFragment fragment, Calendar calendar, EditText dateField, SimpleDateFormat dateFormat) {
        this.fragment = fragment;
        this.calendar = calendar;
        this.dateField = dateField;
        this.dateFormat = dateFormat;
    }

    @Override
    public void onClick(View v) {
        DateSetListener dateSetListener = new DateSetListener(this);
        // Both Calendar and the dialog count months from zero, so no offset is needed.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this.fragment.getContext(), dateSetListener, calendar
            .get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
            .get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }
}
