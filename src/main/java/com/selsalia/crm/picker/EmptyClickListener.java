/*
 * Dialog click handler whose click method is empty, so a press on its button runs no code of its
 * own.
 */
package com.selsalia.crm.picker;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {

    EmptyClickListener(EditFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
