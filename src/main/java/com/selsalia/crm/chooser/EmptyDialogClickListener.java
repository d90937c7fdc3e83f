/*
 * Dialog click handler whose click method is empty, so a press on its button runs no code of its
 * own.
 */
package com.selsalia.crm.chooser;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {

    EmptyDialogClickListener(AddFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
