/*
 * Shows search results as an expandable list. Each group is a module name from groups, and its
 * children are the records stored under that name in childMap, displayed by label. Each child row
 * marks in red the part of its label matching the fragment's current search text. Its title opens
 * the record, its edit icon opens the edit screen, and its delete icon asks the fragment to
 * confirm a delete; opens and edits go to the host listener.
 */
package com.selsalia.crm.search;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsalia.crm.R;
import com.selsalia.crm.model.ModuleViewState;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> groups;
    private HashMap<String, JSONArray> childMap;
    private GlobalSearchFragment fragment;
    private GlobalSearchFragment.GlobalSearchListener listener;

    /**
     * Keeps the caller's list and map as they are, so changes the fragment makes to them show once
     * it notifies this adapter.
     */
    SearchResultsAdapter (Context context, List<String> groups, HashMap<String, JSONArray> childMap, GlobalSearchFragment fragment, GlobalSearchFragment.GlobalSearchListener listener) {
        this.context = context;
        this.groups = groups;
        this.childMap = childMap;
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Log.d("child data", childMap.get(this.groups.get(groupPosition)).toString());
        try {
            // Returns the record's label, or null when the position is out of range, the entry is
            // not an object or it has no label.
            return ((JSONObject) childMap.get(groups.get(groupPosition)).get(childPosition)).getString("label");
        }  catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position is the id, which is why hasStableIds returns false: after a delete, the
        // same id names the next record.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final String childText = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }
        try {

            LinearLayout titleLayout = (LinearLayout) convertView.findViewById(R.id.title_layout);

            TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);

            // The label is lower-cased for matching, so the search text must be too
            String highlighter = fragment.getSearchText().toLowerCase();

            // Only the first match is marked. For example, the label "Acme Ltd" with search "me"
            // gives start 2 and end 4, so "me" turns red.
            int startPos = childText.toLowerCase().indexOf(highlighter);
            int endPos = startPos + highlighter.length();

            // The row shows the label, with the search text marked when the label contains it.
            txtListChild.setText(childText);
            if(startPos != -1){
                Spannable spanText = new SpannableString(childText);
                spanText.setSpan(
                        new ForegroundColorSpan(Color.RED),
                        startPos,
                        endPos,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtListChild.setText(spanText);
            }

            // Handlers are set anew on every draw, so a reused row acts on the positions it shows
            // now.
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The record is looked up again at click time, from the positions captured
                        // when the row was drawn.
                        JSONArray item = childMap.get(groups.get(groupPosition));
                        JSONObject record = (JSONObject) item.get(childPosition);
                        ModuleViewState moduleViewState = new ModuleViewState(groups.get(groupPosition), groups.get(groupPosition));
                        // The numeric crmid goes on as text, and the group name serves as both
                        // names of the view state.
                        listener.openRecordDetails(String.valueOf(record.getInt("crmid")), moduleViewState.getModuleName(), moduleViewState, record.getString("label"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ImageView deleteRecord = (ImageView) convertView.findViewById(R.id.deleteRecord);

            deleteRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONArray item = childMap.get(groups.get(groupPosition));
                        JSONObject record = (JSONObject) item.get(childPosition);
                        // Only the id, module and positions go to the fragment; nothing is deleted
                        // before the user confirms.
                        fragment.confirmDelete(String.valueOf(record.getInt("crmid")), groups.get(groupPosition), groupPosition, childPosition);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ImageView editRecord = (ImageView) convertView.findViewById(R.id.editRecord);

            editRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONArray item = childMap.get(groups.get(groupPosition));
                        JSONObject record = (JSONObject) item.get(childPosition);
                        ModuleViewState moduleViewState = new ModuleViewState(groups.get(groupPosition), groups.get(groupPosition));
                        // Opens the edit screen with the same id, module and label that the title
                        // click uses.
                        listener.openEditFragment(String.valueOf(record.getInt("crmid")), moduleViewState.getModuleName(), record.getString("label"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group name must be a key in childMap, since a missing key fails here; the fragment
        // fills both in one loop.
        return childMap.get(this.groups.get(groupPosition)).length();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions as well.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_header, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setText(Html.escapeHtml(headerTitle));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports selectable; the row's own handlers do the click work.
        return true;
    }
}
