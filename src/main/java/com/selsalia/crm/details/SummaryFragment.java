/*
 * Builds a details screen at run time from three string maps passed as fragment arguments. Each
 * summary or header entry becomes a row with a grey label, its value and a strip of tap icons.
 * onCreateView finds the two containers and loads the maps, and onActivityCreated, which the
 * fragment lifecycle calls afterwards, adds the rows. The type map decides which extra icons a row
 * gets, and each icon passes the row's value to a helper that copies it or starts a dial, SMS,
 * mail or browser intent. Failures are caught and printed rather than thrown.
 */
package com.selsalia.crm.details;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.selsalia.crm.R;

import java.util.HashMap;
import java.util.Map;

public class SummaryFragment extends Fragment {

    /**
     * Keys become row labels and values become the shown text. Rows follow HashMap iteration
     * order, not the order the caller inserted them. The map starts empty so the row builders add
     * nothing when the argument is absent.
     */
    private Map<String,String> summaryMap = new HashMap<>();
    private Map<String,String> headerMap = new HashMap<>();
    /**
     * Maps a row key to "phone", "url" or "email" to choose the extra icons; keys missing here get
     * only the copy icon.
     */
    private Map<String,String> typeMap = new HashMap<>();
    /**
     * Looked up in onCreateView and must be set before onActivityCreated adds rows to it.
     */
    public LinearLayout summaryContainer;
    public LinearLayout headerContainer;
    public View borderView;

    /**
     * A public no-argument constructor lets the framework re-create the fragment; data arrives
     * only through the arguments bundle.
     */
    public SummaryFragment() {
        //Default constructor
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in without placing the call. An empty
     * number does nothing, and a missing dialer app throws ActivityNotFoundException, which the
     * catch absorbs.
     */
    private void dialPhone(String phoneNum){
        try {
            if (!phoneNum.equals("")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNum));
                startActivity(intent);
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Empty text is skipped, and the toast appears only when the clipboard service was obtained.
     */
    private void copyToClipboard(String text)
    {
        try{
            if(!text.equals(""))
            {   ClipboardManager mClipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip;
                clip = ClipData.newPlainText("Copy",text);
                if(mClipboard!=null)
                {
                    mClipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * The mailto URI lets a mail app take the intent with the value as recipient; empty input does
     * nothing.
     */
    private void sendEmail(String email)
    {   try{
            if (!email.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email));
                startActivity(intent);
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    private void openUrl(String url)
    {   try{
            if (!url.equals("")) {
                String newUrl;
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    newUrl = "http://" + url;
                else
                    newUrl = url;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                startActivity(intent);
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * The sms: URI opens a messaging app addressed to the number; empty input does nothing.
     */
    private void sendSms(String phoneNum)
    {   try{
            if (!phoneNum.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("sms:" + phoneNum));
                startActivity(intent);
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Each entry yields a horizontal row: a weighted vertical column holding label and value, then
     * a fixed 380-pixel icon strip aligned to the end. Because the try wraps the whole loop, an
     * exception on one entry stops the remaining header rows. The layout matches addSummaryRows
     * except for the icon strip's 10-pixel left margin and the target container.
     */
    private void addHeaderRows()
    {   try {
            if (headerMap.size() > 0) {
                for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                    String key = entry.getKey(), value = entry.getValue();
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins here are raw pixels, not dp, so the physical spacing varies with
                    // screen density.
                    layoutParams.setMargins(50, 30, 0, 0);
                    LinearLayout linearLayout = new LinearLayout(getContext());
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setLayoutParams(layoutParams);

                    LinearLayout linearItem = new LinearLayout(getContext());
                    linearItem.setOrientation(LinearLayout.VERTICAL);
                    linearItem.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    addLabelValueTexts(linearItem, key, value);

                    LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                            380, LinearLayout.LayoutParams.WRAP_CONTENT);
                    iconLayoutParams.setMargins(10, 30, 20, 0);
                    LinearLayout linearIcons = new LinearLayout(getContext());
                    linearIcons.setOrientation(LinearLayout.HORIZONTAL);
                    linearIcons.setLayoutParams(iconLayoutParams);
                    linearIcons.setGravity(Gravity.END);
                    addActionIcons(linearIcons, key, value);

                    linearLayout.addView(linearItem);
                    linearLayout.addView(linearIcons);
                    headerContainer.addView(linearLayout);
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Builds rows the same way as addHeaderRows, but with no left margin on the icon strip and
     * adding them to summaryContainer.
     */
    private void addSummaryRows()
    {   try {
            if (summaryMap.size() > 0) {
                for (Map.Entry<String, String> entry : summaryMap.entrySet()) {
                    String key = entry.getKey(), value = entry.getValue();
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(50, 30, 0, 0);
                    LinearLayout linearLayout = new LinearLayout(getContext());
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setLayoutParams(layoutParams);

                    LinearLayout linearItem = new LinearLayout(getContext());
                    linearItem.setOrientation(LinearLayout.VERTICAL);
                    linearItem.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    addLabelValueTexts(linearItem, key, value);

                    LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                            380, LinearLayout.LayoutParams.WRAP_CONTENT);
                    iconLayoutParams.setMargins(0, 30, 20, 0);
                    LinearLayout linearIcons = new LinearLayout(getContext());
                    linearIcons.setOrientation(LinearLayout.HORIZONTAL);
                    linearIcons.setLayoutParams(iconLayoutParams);
                    linearIcons.setGravity(Gravity.END);
                    addActionIcons(linearIcons, key, value);

                    linearLayout.addView(linearItem);
                    linearLayout.addView(linearIcons);
                    summaryContainer.addView(linearLayout);
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Converts 10 dp to pixels. At density 2.0 this gives 20, and at 1.5 it gives 15.
     */
    private int getIconPadding()
    {
        return Math.round( 10 * getResources().getDisplayMetrics().density);
    }

    /**
     * All five icons are built on every call, but only those matching the value and its type are
     * attached. The lambdas capture value, so each tap acts on this row's text. The five
     * ImageViews share one LayoutParams instance.
     */
    private void addActionIcons(LinearLayout linearLayout, String key, final String value)
    {
        // 45 dp in pixels, truncated; at density 2.0 each icon is 90 by 90 pixels.
        int side = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(side, side);

        ImageView copy = new ImageView(getContext());
        copy.setImageResource(R.drawable.copy);
        copy.setLayoutParams(layoutParams);
        copy.setPadding(getIconPadding(), 0, getIconPadding(), 0);
        copy.setOnClickListener(v -> copyToClipboard(value));

        ImageView phone = new ImageView(getContext());
        phone.setImageResource(R.drawable.phone);
        phone.setLayoutParams(layoutParams);
        phone.setPadding(getIconPadding(), 0, getIconPadding(), 0);
        DrawableCompat.setTint(phone.getDrawable(), ContextCompat.getColor(getContext(), R.color.phone));
        phone.setOnClickListener(v -> dialPhone(value));

        ImageView mail = new ImageView(getContext());
        mail.setImageResource(R.drawable.email);
        mail.setLayoutParams(layoutParams);
        mail.setPadding(getIconPadding(), 0, getIconPadding(), 0);
        DrawableCompat.setTint(mail.getDrawable(), ContextCompat.getColor(getContext(), R.color.mail));
        mail.setOnClickListener(v -> sendEmail(value));

        ImageView sms = new ImageView(getContext());
        sms.setImageResource(R.drawable.sms);
        sms.setLayoutParams(layoutParams);
        sms.setPadding(getIconPadding(), 0, getIconPadding(), 0);
        DrawableCompat.setTint(sms.getDrawable(), ContextCompat.getColor(getContext(), R.color.mail));
        sms.setOnClickListener(v -> sendSms(value));

        ImageView url = new ImageView(getContext());
        url.setImageResource(R.drawable.url);
        url.setLayoutParams(layoutParams);
        url.setPadding(getIconPadding(), 0, getIconPadding(), 0);
        url.setOnClickListener(v -> openUrl(value));

        // The literal "null" is treated like an empty value, matching the "no value" text in
        // addLabelValueTexts, so placeholder rows get no icons at all.
        if (!value.equals("") && !value.equals("null"))
            linearLayout.addView(copy);

        if (typeMap.containsKey(key))
        {
            // After the copy icon, a "phone" row gets dial then SMS icons, a "url" row a browser
            // icon, and an "email" row a mail icon; other type strings add nothing more.
            switch (typeMap.get(key))
            {   case "phone":

                    if (!value.equals("") && !value.equals("null"))
                    {   linearLayout.addView(phone);
                        linearLayout.addView(sms);
                    }
                    break;

                case "url":
                    if (!value.equals("") && !value.equals("null"))
                        linearLayout.addView(url);
                    break;

                case "email":
                    if (!value.equals("") && !value.equals("null"))
                        linearLayout.addView(mail);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Adds a grey 16sp label and then the 18sp value, stacked in the given vertical column, with
     * the value indented 25 pixels.
     */
    private void addLabelValueTexts(LinearLayout linearLayout, String key, String value)
    {
        TextView label = new TextView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        layoutParams.setMargins(0, 10, 0, 10);
        label.setText(key);
        label.setTextColor(Color.parseColor("#757575"));
        label.setTextSize(16);
        label.setLayoutParams(layoutParams);

        TextView v = new TextView(getContext());
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        layoutParams1.setMargins(25, 2, 0, 0);

        // Empty or "null" values show a red "no value". Anything else goes through Html.fromHtml,
        // so tags in the value render as formatting rather than as text.
        if (value.equals("") || value.equals("null")) {
            v.setText("no value");
            v.setTextColor(Color.parseColor("#FF0000"));
        }
        else
            v.setText(Html.fromHtml(value));
        v.setTextSize(18);
        v.setLayoutParams(layoutParams1);

        linearLayout.addView(label);
        linearLayout.addView(v);
    }

    // Lifecycle callback that fills the summary and header containers from the argument maps
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Rows are added here, after onCreateView, so the containers and the argument maps are
        // already in place.
        super.onActivityCreated(savedInstanceState);
        try{
            addSummaryRows();
            addHeaderRows();
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_summary, container, false);
        try {
            summaryContainer = view.findViewById(R.id.summaryLayout);
            headerContainer = view.findViewById(R.id.headerLayout);
            borderView = view.findViewById(R.id.border);
            // Each key replaces its default empty map only when present, and the stored value is
            // cast to a HashMap of strings. If a call throws, the catch leaves the remaining maps
            // at their empty defaults.
            Bundle bundle = getArguments();
            if (bundle.getSerializable("Summary")!=null)
                summaryMap = (HashMap<String, String>) bundle.getSerializable("Summary");
            if (bundle.getSerializable("Header")!=null)
                headerMap = (HashMap<String, String>) bundle.getSerializable("Header");
            if (bundle.getSerializable("Type")!= null)
                typeMap = (HashMap<String, String>) bundle.getSerializable("Type");
        }
        catch (Exception e){e.printStackTrace();}
        return view;
    }
}
