/*
 * Handles a pick in a module list dialog. The chosen entry's text names a new view state twice
 * over, and "Users" is marked as a user reference. For every entry but "Currency", the fragment's
 * listener opens that module's record list with the item's name.
 */
package com.selsalia.crm.chooser;

import android.content.DialogInterface;

import com.selsalia.crm.model.ModuleViewState;

import org.json.JSONObject;

class ModuleChoiceListener implements DialogInterface.OnClickListener {
    final AddFragment fragment;

    final JSONObject item;

    final CharSequence[] items;

    ModuleChoiceListener(AddFragment fragment, CharSequence[] items, JSONObject item) {
        this.fragment = fragment;
    this.items = items;
    this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    ModuleViewState moduleViewState = new ModuleViewState(String.valueOf(items[id]), String.valueOf(items[id]));
        if (String.valueOf(items[id]).equals("Users")) {
                    moduleViewState.setReferenceType("referenceUser");
                }

                // A missing "name" in the item throws here; the catch lets the dialog still close
                // below.
                try {
                    if(!String.valueOf(items[id]).equals("Currency")) {
                        fragment.listener.openRecordList(moduleViewState, item.getString("name"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
    }
}
