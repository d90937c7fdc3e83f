/*
 * Renders labelled detail rows from two string maps passed in the fragment arguments, and attaches
 * tap actions to each value. onCreateView finds the container and reads the "Other" map (label to
 * value) and the "Type" map (label to kind). onActivityCreated runs after it and calls
 * addDetailRows, so detailsLayout and both maps are already set by then. Each row is a horizontal
 * layout: the left column holds the label and value text built by addDetailText, and the right
 * column holds the icons built by addActionIcons. Icon taps pass the value to the copy, dial, SMS,
 * mail or browser helpers, and each helper ignores an empty string and catches its own exceptions.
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

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.selsalia.crm.R;

import java.util.HashMap;
import java.util.Map;

public class DetailsFragment extends Fragment {

    /**
     * Container that receives one row per entry of otherDetails; it is set in onCreateView.
     */
    public LinearLayout detailsLayout;
    /**
     * Maps each label to its displayed value. It starts empty, so addDetailRows adds nothing when
     * the "Other" argument is absent.
     */
    private Map<String, String> otherDetails = new HashMap<>();
    /**
     * Maps each label to its kind. "email", "phone" and "url" select extra icons in
     * addActionIcons; any other kind, or a label not in this map, gets only the copy icon.
     */
    private Map<String, String> typeDetails = new HashMap<>();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rows are built here rather than in onCreateView because this callback runs afterwards,
        // when detailsLayout and both maps are already filled.
        addDetailRows();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_details, container, false);

        try {
            detailsLayout = (LinearLayout) rootView.findViewById(R.id.detailsLayout);

            // With no arguments the bundle is null and the next call throws. The catch then leaves
            // both maps empty, so the fragment shows no rows.
            Bundle bundle = getArguments();
            // Each map is replaced only when its key is present, and the cast expects a HashMap to
            // have been stored under that key.
            if (bundle.getSerializable("Other") != null)
                otherDetails = (HashMap<String, String>) bundle.getSerializable("Other");
            if (bundle.getSerializable("Type") != null)
                typeDetails = (HashMap<String, String>) bundle.getSerializable("Type");

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return rootView;
    }

    /*
     * Method to Copy string to clip board*/

    private void copyToClipboard(String data) {

        try {
            // An empty string puts nothing on the clipboard and shows no toast; the toast appears
            // only after a clip has been set.
            if(!data.equals("")) {
                ClipboardManager ClipMan = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copy", data);

                if (ClipMan != null) {
                    ClipMan.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
    * Method to open the dialer with the number */

    private void dialPhone(String number)
    {
        try {

            if (!number.equals("")) {
                // ACTION_DIAL opens the dialer with the number filled in, and the user still has
                // to place the call.
                final Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse("tel:" + number));
                startActivity(phoneIntent);
            }
        }catch (Exception e)
        {

            e.printStackTrace();
        }

    }

    private void sendEmail(String mail)
    {
        try {
            if (!mail.equals("")) {
                // The mailto: URI lets an installed mail app handle the request. If no app can,
                // startActivity throws and the catch only prints the trace.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + mail)));
            }
        }catch (Exception e) {

            e.printStackTrace();
        }
    }

    /***
    * Method to open url in browser */
    private void openUrl(String url) {

        try {
            if (!url.equals("")) {
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;

                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                startActivity(intent);
            }

        }catch (Exception e) {

            e.printStackTrace();
        }

    }

    private void sendSms(String number) {


        try{

            if (!number.equals("")) {
                // Viewing an sms: URI opens a messaging app addressed to the number.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setData(Uri.parse("sms:" + number));
                startActivity(smsIntent);
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /*
    * Method that adds field rows */

    private void addDetailRows() {

        try {
            // HashMap iteration order is unspecified, so the rows need not appear in the order the
            // entries were put into the map.
            if (otherDetails.size() > 0) {
                for (Map.Entry<String, String> entry : otherDetails.entrySet()) {

                    String key = entry.getKey();
                    String value = entry.getValue();



                    LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins set through LayoutParams are raw pixels, so the 50 px left gap and
                    // 30 px top gap look different at different screen densities.
                    parentParams.setMargins(50, 30, 0, 0);

                    // its a row, has two columns: the left keeps the textviews, the right keeps the action icons
                    LinearLayout parentContainer = new LinearLayout(getContext());
                    parentContainer.setOrientation(LinearLayout.HORIZONTAL);
                    parentContainer.setLayoutParams(parentParams);

                    //left linearlayout that keeps two textview vertical

                    LinearLayout leftcontainer = new LinearLayout(getContext());
                    leftcontainer.setOrientation(LinearLayout.VERTICAL);
                    // Weight 1.0 lets the text column take all the width left over after the
                    // fixed-width icon column.
                    LinearLayout.LayoutParams leftparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    leftcontainer.setLayoutParams(leftparams);

                    // A null value throws inside addDetailText. The catch at the end of this
                    // method then ends the loop, so later entries get no row.
                    addDetailText(leftcontainer, key, value);

                    // right linearlayout that keeps buttons horizontally


                    LinearLayout.LayoutParams rightcontainerparams = new LinearLayout.LayoutParams(380,  LinearLayout.LayoutParams.WRAP_CONTENT);
                    rightcontainerparams.setMargins(0, 30, 20, 0);


                    LinearLayout rightcontainer = new LinearLayout(getContext());
                    rightcontainer.setOrientation(LinearLayout.HORIZONTAL);
                    rightcontainer.setLayoutParams(rightcontainerparams);
                    rightcontainer.setGravity(Gravity.END);

                    /*
                    * left side of the view contains detail text
                    * right side contains action icons*/
                    addActionIcons(rightcontainer, key, value);

                    parentContainer.addView(leftcontainer);
                    parentContainer.addView(rightcontainer);

                    detailsLayout.addView(parentContainer);

                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Converts 10 dp to pixels for the icons' left and right padding. At a density of 2.625 that
     * is 10 × 2.625 = 26.25, which rounds to 26 px.
     */
    private int iconPadding()
    {
        int padding = 10;
        float density = getResources().getDisplayMetrics().density;
        return Math.round(padding * density);
    }

    /**
     * Builds all five icons but adds to rightcontainer only those that suit the value and its
     * type, so at most three appear: copy, plus dial and SMS for a phone value.
     */
    private void addActionIcons(LinearLayout rightcontainer, final String key, final String value) {


        int dp = 45;

        // Converts 45 dp into the pixel size of a square icon; at density 2.0 that is 90 × 90 px.
        // The cast truncates the float that applyDimension returns.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(px,px);

        /*
         * Add Copy action*/
        ImageView copyAction = new ImageView(getContext());
        copyAction.setImageResource(R.drawable.copy);
        copyAction.setLayoutParams(iconLayoutParams);
        copyAction.setPadding(iconPadding(), 0, iconPadding(), 0);
        copyAction.setOnClickListener(view -> {
            copyToClipboard(value);
        });

        /*
         * Add Phone action*/
        ImageView phoneAction = new ImageView(getContext());
        phoneAction.setImageResource(R.drawable.phone);
        phoneAction.setLayoutParams(iconLayoutParams);
        phoneAction.setPadding(iconPadding(), 0, iconPadding(), 0);

        DrawableCompat.setTint(phoneAction.getDrawable(), ContextCompat.getColor(getContext(), R.color.phone));
        phoneAction.setOnClickListener(view -> {
            dialPhone(value);
        });

        /*
         * Add Mail action*/
        ImageView emailAction = new ImageView(getContext());
        emailAction.setImageResource(R.drawable.email);
        emailAction.setLayoutParams(iconLayoutParams);
        emailAction.setPadding(iconPadding(), 0, iconPadding(), 0);

        DrawableCompat.setTint(emailAction.getDrawable(), ContextCompat.getColor(getContext(), R.color.mail));
        emailAction.setOnClickListener(view -> {
            sendEmail(value);
        });

        /*
         * Add sms action*/
        ImageView smsAction = new ImageView(getContext());
        smsAction.setImageResource(R.drawable.sms);
        smsAction.setLayoutParams(iconLayoutParams);
        smsAction.setPadding(iconPadding(), 0, iconPadding(), 0);

        DrawableCompat.setTint(smsAction.getDrawable(), ContextCompat.getColor(getContext(), R.color.mail));
        smsAction.setOnClickListener(view -> {
            sendSms(value);
        });

        /*
         * Add URL action*/
        ImageView urlAction = new ImageView(getContext());
        urlAction.setImageResource(R.drawable.url);
        urlAction.setLayoutParams(iconLayoutParams);
        urlAction.setPadding(iconPadding(), 0, iconPadding(), 0);
        urlAction.setOnClickListener(view -> {
            openUrl(value);
        });

        // check if string is mail or phone or null

        if (!value.equals("") && !value.equals("null")) {
            rightcontainer.addView(copyAction);
        }

        // Only labels listed in typeDetails get a type-specific icon. A kind string that matches
        // no case adds nothing.
        if (typeDetails.containsKey(key))
        {
            String typeString = typeDetails.get(key);
            switch (typeString) {
                case "email":
                    if (!value.equals("") && !value.equals("null")) {
                        rightcontainer.addView(emailAction);
                    }
                    break;
                case "phone":
                    if (!value.equals("") && !value.equals("null")) {
                        // A phone value gets two icons, dial and SMS, and both use the same value.
                        rightcontainer.addView(phoneAction);
                        rightcontainer.addView(smsAction);
                    }
                    break;
                case "url":
                    if (!value.equals("") && !value.equals("null")) {
                        rightcontainer.addView(urlAction);
                    }
            }
        }

    }

    private void addDetailText(LinearLayout parent, String key, String value) {
        LinearLayout.LayoutParams headertextparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        headertextparams.setMargins(0, 10, 0, 10);

        TextView headerText = new TextView(getContext());
        headerText.setText(key);
        headerText.setTextColor(Color.parseColor("#757575"));
        // setTextSize without a unit uses sp, so the label (14) and the value (16) scale with the
        // user's font-size setting.
        headerText.setTextSize(14);
        headerText.setLayoutParams(headertextparams);

        LinearLayout.LayoutParams datatextparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        datatextparams.setMargins(25, 2, 0, 0);

        TextView dataText = new TextView(getContext());
        dataText.setTextColor(Color.BLACK);

        if (!value.equals("") && !value.equals("null")) {
            // Html.fromHtml parses markup and entities, and toString drops the styling. For
            // example, "<b>Acme</b> &amp; Co" shows as "Acme & Co".
            dataText.setText(Html.fromHtml(value).toString());
        } else {
            // An empty or literal "null" value is shown as a red placeholder instead of blank
            // text.
            dataText.setText("no value");
            dataText.setTextColor(Color.parseColor("#FF0000"));
        }
        dataText.setTextSize(16);

        dataText.setLayoutParams(datatextparams);

        parent.addView(headerText);
        parent.addView(dataText);
    }

}
