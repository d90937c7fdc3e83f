/*
 * Click handler for one product row that passes the row's four input fields, its index and the
 * clicked view to AddFragment.clearProductRow.
 */
package com.selsalia.crm.chooser;

import android.view.View;
import android.widget.EditText;

class ClearItemListener implements View.OnClickListener {

    private final AddFragment fragment;
    private final EditText reference;
    private final EditText quantity;
    private final EditText comment;
    private final EditText price;
    /**
     * Fixed when the listener is built, so each product row needs its own listener to report the
     * right index.
     */
    private final int row;

    ClearItemListener(AddFragment fragment, EditText reference, EditText quantity, EditText comment, EditText price, int row) {
        this.fragment = fragment;
        this.reference = reference;
        this.quantity = quantity;
        this.comment = comment;
        this.price = price;
        this.row = row;
    }

    @Override
    public void onClick(View v) {
        fragment.clearProductRow(reference, quantity, comment, price, row, v);
    }
}
