/*
 * Builds an add-record form at runtime from a module schema fetched over GraphQL, then validates
 * what the user entered and posts it as a process mutation. The loadSchema response drives
 * buildFields, which sends each editable field through a row builder and addFieldWidget to a
 * widget builder. Each widget registers itself in maps held by HomeActivity (inputFields,
 * dateFields, timeFields, timeValues, fieldViews, fieldValues, checkBoxFields, recordJson), so
 * entered state outlives a rebuilt view. On save, validateAndSave resets values, runs the
 * collectors that read those maps, checks required, email and URL fields, and calls submitRecord
 * only when nothing is wrong. For Quotes, a product-row dialog, the pre-tax total and
 * region-dependent tax rates together feed a computed grand total.
 */
package com.selsalia.crm.chooser;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selsalia.crm.HomeActivity;
import com.selsalia.crm.R;
import com.selsalia.crm.SessionAccess;
import com.selsalia.crm.model.ModuleViewState;
import com.selsalia.crm.network.AuthErrorHandler;
import com.selsalia.crm.network.GraphqlRequest;
import com.selsalia.crm.network.ErrorType;

import java.net.URL;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFragment extends Fragment {

    /**
     * Host callbacks, set in onAttach. The base URL and the token getter and setter used by every
     * request come through it, as do the two record-list screens, so it must be set before
     * loadSchema runs.
     */
    AddListener listener;
    /**
     * Read from the ModuleName argument in onCreateView. It selects the schema, names the module
     * in the mutation, and switches on the Quotes-only product, tax and total logic.
     */
    private String moduleName;
    private LinearLayout formLayout;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private ScrollView scrollView;
    /**
     * Last scroll position of scrollView. The listener added in buildFields keeps it current, and
     * it is reapplied after each rebuild; this works across rebuilds because setRetainInstance
     * keeps this instance and its fields.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Target module for the next record-list screen. It starts as this module in onCreateView, and
     * the reference click handler replaces it before openRecordList is called.
     */
    private ModuleViewState moduleRef;
    /**
     * The same object as listener, cast to HomeActivity in onAttach. Its maps hold every widget
     * and chosen value, which is how a rebuilt form gets back what the user had entered.
     */
    private HomeActivity homeActivity;
    /**
     * Set only when the schema has an hdnGrandTotal field; updateGrandTotal writes the computed
     * total into it.
     */
    private EditText grandTotalField;

    /**
     * Tax records from the latest loadTaxes response, null until the first one arrives;
     * updateGrandTotal iterates them to apply each rate.
     */
    private JSONArray taxRecords;
    /**
     * The pre_tax_total input, set by addStringWidget. updateProductTotal writes the item sum here
     * and updateGrandTotal parses it back, so both depend on the schema having that field.
     */
    private EditText preTaxTotalField;

    /**
     * Holds the values collected by the current save, keyed by field name. It is serialised and
     * rewritten into the mutation's data argument in submitRecord.
     */
    private JSONObject values = new JSONObject();
    /**
     * Shown by the save button; dismissed when validation fails or when the submit request answers
     * or fails.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Mandatory field names mapped to their labels, filled by buildFields. validateAndSave checks
     * values by name and lists the labels in its dialog.
     */
    private Map<String, String> requiredFields = new HashMap<>();
    /**
     * Text shown in the validation dialog. Each save starts it empty, and a submission goes out
     * only while it stays empty.
     */
    private String missingFields = "";
    /**
     * Email inputs keyed by field label, not name, so the invalid message can show the label;
     * validateAndSave only checks non-empty ones.
     */
    private Map<String, EditText> emailFields = new HashMap<>();
    /**
     * URL inputs keyed by label in the same way, checked with isValidUrl on save.
     */
    private Map<String, EditText> urlFields = new HashMap<>();

    public AddFragment() {
        // Required empty public constructor
    }

    /**
     * Requests the module schema, with the GraphQL query carried in the URL's query string and the
     * token sent as a POST parameter. A successful response goes to buildFields, which builds the
     * form and hides the loader; an exception while handling it is only logged.
     */
    private void loadSchema() {
        try {
            URL url = new URL(listener.getBaseUrl() + "/api/graphql/index.php?api=graphql&query={ get_schema(module: \"" + moduleName + "\") { createable updateable fields { name label headerfield summaryfield editable nullable mandatory default type { name refersTo defaultValue format picklistValues { label value } } } } }&module=Contacts&action=describe");
            Log.d("Module Details Url", url.toString());
            GraphqlRequest.RequestBuilder request = new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.d("Module Details", response.toString());
                        buildFields(response);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(String message, ErrorType errorType) {
                    // On an authentication error a new token is requested, and the schema load
                    // is retried with the new token once it arrives.
                    if (errorType == ErrorType.AUTHENTICATION_ERROR) {
                        // The refresh dialog stores the new token through the listener before
                        // retrying, so the retried request picks it up from getToken.
                        AuthErrorHandler.create(getContext(), new AuthErrorHandler.TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String newToken) {
                                listener.setToken(newToken);
                                loadSchema();
                            }
                        }).show();
                    } else {
                        // The error layout replaces the loader only while the first load is still
                        // showing it; its try-again text calls loadSchema again.
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }, getContext());
            request.setMethod("POST");
            request.addParam("token", listener.getToken());
            request.build().execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches every Tax record and fills each tax's input with the rate that applies: a regional
     * rate when a region is chosen, otherwise the record's base percentage. Each tax input is
     * greyed and disabled, since its value comes from the server. It finishes by recomputing the
     * grand total, so a caller that changes the pre-tax total must update it before calling this.
     */
    private void loadTaxes() {
        try {
            URL url = new URL(listener.getBaseUrl() + "/api/graphql/index.php?api=graphql");
            GraphqlRequest.RequestBuilder request = new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        taxRecords = response.getJSONObject("data").getJSONObject("get_records").getJSONArray("records");
                        for (int i = 0; i < taxRecords.length(); i++) {
                            JSONObject taxRecord = taxRecords.getJSONObject(i);
                            // Each record has its own try, so a tax whose input was never built
                            // throws here and is skipped while the other taxes still load.
                            try {
                                String taxName = taxRecord.getString("taxname");
                                String taxPercent = taxRecord.getString("percentage");
                                homeActivity.inputFields.get(taxName).setTextColor(Color.LTGRAY);
                                homeActivity.inputFields.get(taxName).setEnabled(false);
                                // selectedRegion is -1 until a region is chosen. With a region, the
                                // rate comes from the record's regions JSON text. For example,
                                // [{"list":"2","value":"5"}] with selectedRegion 2 sets the field to
                                // 5. If no entry matches, the field keeps its earlier text.
                                if (homeActivity.selectedRegion != -1) {
                                    JSONArray regions = new JSONArray(taxRecord.getString("regions"));
                                    for (int r = 0; r < regions.length(); r++) {
                                        JSONObject region = regions.getJSONObject(r);
                                        if (Integer.parseInt(region.getString("list")) == homeActivity.selectedRegion) {
                                            homeActivity.inputFields.get(taxName).setText(region.getString("value"));
                                        }
                                    }
                                } else {
                                    // The base rate is written only when the schema built an input
                                    // for this tax name.
                                    if (homeActivity.inputFields.containsKey(taxName)) {
                                        homeActivity.inputFields.get(taxName).setText(taxPercent);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        updateGrandTotal();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(String message, ErrorType errorType) {

                }
            }, getContext());
            request.setMethod("POST");
            request.addParam("query", "{ get_records(module: \"Tax\") { records { id taxname taxlabel percentage method type compoundon regions } } }");
            request.addParam("module", "Tax");
            request.addParam("action", "tax");
            request.addParam("token", listener.getToken());
            request.build().execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean isValidEmail(String email) {
        Log.d("Given email", email);
        boolean isValid = false;
        try {
            String expression = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
            CharSequence inputStr = email;
            Pattern pattern = Pattern.compile(expression);
            Matcher matcher = pattern.matcher(inputStr);
            if (matcher.matches()) {
                isValid = true;
            }
        } catch (Exception ignored) {

        }
        return isValid;
    }

    private boolean isValidUrl(String strUrl) {
        try {
            URL url = new URL(strUrl);
            url.toURI();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Called by submitRecord's error handler with the rewritten data text when the request fails
     * with an unknown error. It marks the record saved in homeActivity, leaves the screen through
     * back navigation and shows the same success message as an online save.
     */
    private void saveOffline(String inputParam) {
        try {
            JSONObject offlineValues = new JSONObject();
            JSONObject references = new JSONObject();
            // Collects each reference field name with its display name from recordJson.
            for (Map.Entry<String, JSONObject> entry : homeActivity.recordJson.entrySet()) {
                references.put(entry.getKey(), entry.getValue().getString("name"));
            }
            offlineValues.put("moduleName", moduleName);
            offlineValues.put("operation", "Add");
            offlineValues.put("inputParam", inputParam);
            offlineValues.put("references", references.toString());
            homeActivity.recordSaved = true;
            getActivity().onBackPressed();
            Toast.makeText(getActivity(), getResources().getString(R.string.added_successfuly), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends values as a process mutation for moduleName. It neither collects nor validates, so it
     * relies on validateAndSave having filled values first; the token-refresh retry calls it again
     * and sends the same values.
     */
    private void submitRecord() {
        try {
            Log.d("JSON OBJECT", values.toString());
            // Rewrites the JSON into GraphQL input-object syntax by unquoting the keys. For
            // example, {"a":"x","b":true} becomes {a : "x", b : true}. String values keep their
            // quotes and booleans stay bare; an escaped quote inside a value is left as it is.
            String jsonString = values.toString().replaceAll(",\"", ", ").replaceAll("(?<!\\\\)\":", " : ").replace("{\"", "{");
            URL url = new URL(listener.getBaseUrl() + "/api/graphql/index.php?api=graphql");
            GraphqlRequest.RequestBuilder request = new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Success needs a data object with a process entry. Data without one, or
                        // no data at all, shows the failure message and keeps the form open so the
                        // user can save again.
                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            if (data.has("process")) {
                                if (data.getString("process") != null) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.added_successfuly), Toast.LENGTH_SHORT).show();
                                    homeActivity.recordSaved = true;
                                    getActivity().onBackPressed();
                                }
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.added_failed), Toast.LENGTH_SHORT).show();
                            }
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.added_failed), Toast.LENGTH_SHORT).show();
                        }
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                    // The loader and error views are hidden whatever the response held.
                    progressBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                }

                @Override
                public void onError(String message, ErrorType errorType) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The failure toast appears before the refresh dialog; once a new token
                    // arrives, the same values are submitted again.
                    if (errorType == ErrorType.AUTHENTICATION_ERROR) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.added_failed), Toast.LENGTH_SHORT).show();
                        AuthErrorHandler.create(getContext(), new AuthErrorHandler.TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String newToken) {
                                listener.setToken(newToken);
                                submitRecord();
                            }
                        }).show();
                    } else if (errorType == ErrorType.UNKNOWN_ERROR) {
                        saveOffline(jsonString);
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.added_failed), Toast.LENGTH_SHORT).show();
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }, getContext());
            request.setMethod("POST");
            request.addParam("query", "mutation { process(data : " + jsonString + " , module : \"" + moduleName + "\" ) }");
            request.addParam("module", moduleName);
            request.addParam("token", listener.getToken());
            Log.d("add url", url.toString());
            Log.d("query", "mutation { process(data : " + jsonString + " , module : \"" + moduleName + "\" ) }");
            request.build().execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * fieldValues is shared through homeActivity and read by collectMultiValues, so a stored value
     * goes out with the next save even after the widget is rebuilt.
     */
    private void storePicklistValue(String key, String value) {
        try {
            homeActivity.fieldValues.put(key, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps one product row's selling price equal to its quantity times the list price of the
     * product picked for that row. position is the row number, starting at 1, used in the
     * productid, quantity and listprice keys.
     */
    private class QuantityWatcher implements TextWatcher {
        private final int position;
        private final EditText sellPriceView;

        public QuantityWatcher(int position, EditText sellPriceView) {
            this.position = position;
            this.sellPriceView = sellPriceView;
        }

        public void afterTextChanged(Editable s) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * For example, quantity 3 with list price 2.5 gives 7.5. If the quantity is empty or not a
         * number, or the row has no product or no list price yet, a parse or lookup throws and the
         * price keeps its previous text.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                float quantity = Float.parseFloat(s.toString());
                float unitPrice = Float.parseFloat(homeActivity.recordJson.get("productid" + position).getString("listprice"));
                float total = (quantity * unitPrice);
                sellPriceView.setText(String.valueOf(total));
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Sums quantity times list price over rows 1 to the number of product rows and writes the sum
     * to the pre-tax total. A row without a product counts as 0; a quantity that is empty or not a
     * whole number counts as 1. For example, a row priced 10 with quantity 2 plus a row with no
     * product gives 20.0. Nothing is written if the schema has no pre_tax_total field.
     */
    private void updateProductTotal() {
        float subTotal = 0;
        int productRows = homeActivity.getProductRows().size();
        for (int i = 1; i <= productRows; i++) {
            float unitPrice = 0;
            float quantity = 1;
            try {
                unitPrice = Float.parseFloat(homeActivity.recordJson.get("productid" + i).getString("listprice"));
            } catch (Exception ignored) {

            }

            try {
                quantity = Integer.parseInt(homeActivity.inputFields.get("quantity" + i).getText().toString());
            } catch (Exception ignored) {

            }
            subTotal += (quantity * unitPrice);
        }
        if (preTaxTotalField != null) {
            preTaxTotalField.setText(String.valueOf(subTotal));
        }
    }

    /**
     * Adds each tax's percentage of the pre-tax total to that total and writes the result to the
     * grand total and, if present, to hdnSubTotal. For example, a pre-tax total of 100 with tax
     * inputs of 5 and 10 gives 15 of tax and a total of 115.0. Nothing happens until tax records
     * are loaded and non-empty, and a pre-tax total that does not parse leaves both totals
     * unchanged through the outer catch.
     */
    private void updateGrandTotal() {
        try {
            if (!preTaxTotalField.getText().equals("")) {
                double total = 0;
                double totalTaxPrice = 0;
                if (taxRecords.length() > 0) {
                    for (int i = 0; i < taxRecords.length(); i++) {
                        JSONObject taxRecord = taxRecords.getJSONObject(i);
                        try {
                            String taxName = taxRecord.getString("taxname");
                            // A tax without an input, or whose input does not parse, adds nothing,
                            // and the other taxes are still summed.
                            if (homeActivity.inputFields.containsKey(taxName)) {
                                double taxPercent = Double.parseDouble(homeActivity.inputFields.get(taxName).getText().toString());
                                double totalPrice = Double.parseDouble(preTaxTotalField.getText().toString());
                                totalTaxPrice += (taxPercent * totalPrice) / 100;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    total = totalTaxPrice + Double.parseDouble(preTaxTotalField.getText().toString());
                    grandTotalField.setText(String.valueOf(total));
                    if (homeActivity.inputFields.containsKey("hdnSubTotal")) {
                        homeActivity.inputFields.get("hdnSubTotal").setText(String.valueOf(total));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one form row, a label pane from addFieldLabel beside a widget pane filled by
     * addFieldWidget, and appends it to formLayout, so rows appear in schema order. The other
     * add…Field methods build the same row and differ only in the widget tag and padding.
     */
    private void addBooleanField(JSONObject field) {
        try {
            LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fieldLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout field_ = new LinearLayout(getContext());
            field_.setOrientation(LinearLayout.HORIZONTAL);
            field_.setLayoutParams(fieldLayoutParams);

            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
            LinearLayout labelView = new LinearLayout(getContext());
            labelView.setOrientation(LinearLayout.HORIZONTAL);
            labelView.setLayoutParams(labelLayoutParams);
            addFieldLabel(labelView, field);

            LinearLayout.LayoutParams widgetLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            LinearLayout widgetView = new LinearLayout(getContext());
            widgetView.setOrientation(LinearLayout.HORIZONTAL);
            widgetView.setPadding(20, 0, 20, 15);
            widgetView.setLayoutParams(widgetLayoutParams);
            addFieldWidget(widgetView, "Boolean", field, "");

            field_.addView(labelView);
            field_.addView(widgetView);
            formLayout.addView(field_);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Puts each checkbox's state as a JSON boolean, which submitRecord's rewrite leaves unquoted
     * in the mutation.
     */
    private void collectCheckboxValues() {
        try {
            for (Map.Entry<String, CheckBox> entry : homeActivity.checkBoxFields.entrySet()) {
                values.put(entry.getKey(), entry.getValue().isChecked());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The schema default is applied first and is then overridden by the state of a checkbox
     * registered earlier under the same name, so a rebuilt form keeps the user's tick. The new
     * checkbox then takes over that map entry.
     */
    private void addCheckboxWidget(LinearLayout widgetView, JSONObject field) {
        try {
            LinearLayout.LayoutParams checkboxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            CheckBox checkbox = new CheckBox(getContext());
            checkbox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            if (field.getString("default").equals("true")) {
                checkbox.setChecked(true);
            }
            checkbox.setLayoutParams(checkboxLayoutParams);
            widgetView.addView(checkbox);
            if (homeActivity.checkBoxFields.size() > 0 && homeActivity.checkBoxFields.containsKey(field.getString("name"))) {
                checkbox.setChecked(homeActivity.checkBoxFields.get(field.getString("name")).isChecked());
            }
            homeActivity.checkBoxFields.put(field.getString("name"), checkbox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For dates, times and strings, recordView is the input itself, so clearing empties the
     * visible value; for a time, the value kept in timeValues is emptied too. For references,
     * recordView is a detached EditText whose text is the field name, used only as the recordJson
     * key. Clearing a reference blanks both the stored id and the display name and restores the
     * arrow icon.
     */
    private void addClearButton(LinearLayout widgetView, EditText inputView, EditText recordView, String fieldType) {
        try {
            ImageView clearImageView = new ImageView(getContext());
            clearImageView.setImageResource(R.drawable.ic_close);
            LinearLayout.LayoutParams imageViewlayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 6);
            clearImageView.setLayoutParams(imageViewlayoutParams);
            clearImageView.setPadding(0, 30, 0, 30);
            clearImageView.setColorFilter(Color.GRAY);
            widgetView.addView(clearImageView);
            // The icon starts hidden for an empty input; the watcher below shows it when text
            // appears and hides it again when the text is emptied, including by this icon's own
            // click.
            if (inputView.getText().toString().equals("")) {
                clearImageView.setVisibility(View.GONE);
            }
            inputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    clearImageView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            clearImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!fieldType.equals("Reference")) {
                            recordView.setText("");
                            // The matching time entry is found by comparing views by identity,
                            // because the submitted time lives in timeValues and not in the view;
                            // blanking the view alone would still send the old time.
                            for (Map.Entry<String, EditText> entry : homeActivity.timeFields.entrySet()) {
                                if (entry.getValue() == recordView) {
                                    homeActivity.timeValues.put(entry.getKey(), "");
                                }
                            }
                        } else {
                            inputView.setText("");
                            inputView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_arrow_right, null), null);
                            String recordViewValue = recordView.getText().toString();
                            JSONObject references = homeActivity.recordJson.get(recordViewValue);
                            references.put(recordViewValue, "");
                            // inputView was just emptied, so the stored display name becomes empty
                            // too, which collectReferenceValues counts as missing when the field
                            // is required.
                            references.put("name", inputView.getText());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a copy icon that writes this input's text into the input registered under
     * referenceName, for example a billing street into the shipping street. The target is looked
     * up at click time, so either field may be built first; if the schema has no such field, the
     * click does nothing. Like the clear icon, it is visible only while the input has text.
     */
    private void addCopyButton(LinearLayout widgetView, EditText inputView, String referenceName) {
        try {
            ImageView clearImageView = new ImageView(getContext());
            clearImageView.setImageResource(R.drawable.copy);
            LinearLayout.LayoutParams imageViewlayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 6);
            clearImageView.setLayoutParams(imageViewlayoutParams);
            clearImageView.setPadding(0, 30, 10, 30);
            clearImageView.setColorFilter(Color.GRAY);
            widgetView.addView(clearImageView);
            if (inputView.getText().toString().equals("")) {
                clearImageView.setVisibility(View.GONE);
            }
            inputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    clearImageView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            clearImageView.setOnClickListener(v -> {
                try {
                    if (homeActivity.inputFields.containsKey(referenceName)) {
                        homeActivity.inputFields.get(referenceName).setText(inputView.getText());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same row layout as addBooleanField, holding a date widget.
     */
    private void addDateField(JSONObject field) {
        try {
            LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fieldLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout field_ = new LinearLayout(getContext());
            field_.setOrientation(LinearLayout.HORIZONTAL);
            field_.setLayoutParams(fieldLayoutParams);

            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
            LinearLayout labelView = new LinearLayout(getContext());
            labelView.setOrientation(LinearLayout.HORIZONTAL);
            labelView.setLayoutParams(labelLayoutParams);
            addFieldLabel(labelView, field);

            LinearLayout.LayoutParams widgetLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            LinearLayout widgetView = new LinearLayout(getContext());
            widgetView.setOrientation(LinearLayout.HORIZONTAL);
            widgetView.setPadding(20, 0, 20, 15);
            widgetView.setLayoutParams(widgetLayoutParams);
            addFieldWidget(widgetView, "Date", field, "");

            field_.addView(labelView);
            field_.addView(widgetView);
            formLayout.addView(field_);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Date fields live in dateFields, and their text is already in the yyyy-MM-dd form that
     * addDateWidget writes.
     */
    private void collectTextValues() {
        try {
            for (Map.Entry<String, EditText> entry : homeActivity.dateFields.entrySet()) {
                values.put(entry.getKey(), entry.getValue().getText().toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a read-only yyyy-MM-dd text that opens a date picker on tap. A default is parsed and
     * reformatted with that same pattern and also seeds the calendar, so the picker opens on it;
     * without a default the picker opens on today. A default that does not parse throws out to the
     * catch, and no widget is added for that field.
     */
    private void addDateWidget(LinearLayout dateView, JSONObject field) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Calendar myCalendar = Calendar.getInstance();
            final DatePickerDialog.OnDateSetListener date;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            final EditText dateField = new EditText(getContext());
            dateField.setTextColor(Color.BLACK);
            dateField.setTextSize(16);
            if (!field.getString("default").equals("")) {
                final SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd");
                dateField.setText(formatter.format(sdfSource.parse(field.getString("default"))));
                myCalendar.setTime(sdfSource.parse(field.getString("default")));
            }
            dateField.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            dateField.setSingleLine(true);
            // Not focusable, so no keyboard appears; the text changes only through the picker or
            // the clear icon.
            dateField.setFocusable(false);
            dateField.setLayoutParams(layoutParams);
            // Text from an earlier widget with this name replaces the default, restoring the
            // user's choice after a rebuild.
            if (homeActivity.dateFields.size() > 0 && homeActivity.dateFields.containsKey(field.getString("name"))) {
                dateField.setText(homeActivity.dateFields.get(field.getString("name")).getText());
            }
            // The picker's month is zero-based, the same as Calendar.MONTH, so it is stored
            // without adjustment.
            date = (view, year, monthOfYear, dayOfMonth) -> {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                dateField.setText(formatter.format(myCalendar.getTime()));
            };
            dateField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    new DatePickerDialog(getContext(), date, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            });
            dateView.addView(dateField);
            // Registered before addClearButton, which is then given this same view as the one to
            // blank.
            homeActivity.dateFields.put(field.getString("name"), dateField);
            addClearButton(dateView, dateField, homeActivity.dateFields.get(field.getString("name")), "Date");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same row layout as addBooleanField, holding a multi-select widget.
     */
    private void addMultiPicklistField(JSONObject field) {
        try {
            LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fieldLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout field_ = new LinearLayout(getContext());
            field_.setOrientation(LinearLayout.HORIZONTAL);
            field_.setLayoutParams(fieldLayoutParams);

            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
            LinearLayout labelView = new LinearLayout(getContext());
            labelView.setOrientation(LinearLayout.HORIZONTAL);
            labelView.setLayoutParams(labelLayoutParams);
            addFieldLabel(labelView, field);

            LinearLayout.LayoutParams widgetLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            LinearLayout widgetView = new LinearLayout(getContext());
            widgetView.setOrientation(LinearLayout.HORIZONTAL);
            widgetView.setPadding(20, 0, 20, 15);
            widgetView.setLayoutParams(widgetLayoutParams);
            addFieldWidget(widgetView, "MultiPicklist", field, "");

            field_.addView(labelView);
            field_.addView(widgetView);
            formLayout.addView(field_);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends every multi-select value from fieldValues, already joined with the |##| separator. It
     * runs last in validateAndSave, so it overwrites an earlier entry under the same key.
     */
    private void collectMultiValues() {
        try {
            for (Map.Entry<String, String> entry : homeActivity.fieldValues.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the selected values as text and, on tap, a multi-choice dialog listing the labels.
     * Pressing OK stores the chosen values, not labels, joined by " |##| ": choosing the items
     * whose values are A and C gives "A |##| C", and choosing none gives an empty string. The
     * joined text goes both to fieldValues and to the visible text.
     */
    private void addMultiPicklistWidget(LinearLayout picklistView, JSONObject field) {
        try {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final TextView selectedText = new TextView(getContext());
            selectedText.setTextColor(Color.BLACK);
            selectedText.setTextSize(16);
            selectedText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            selectedText.setSingleLine(false);
            selectedText.setFocusable(false);
            selectedText.setLayoutParams(layoutParams);
            JSONArray picklists = field.getJSONArray("picklistValues");
            // items, checkedItems and itemStatus are parallel arrays indexed like picklists, and
            // itemValues maps each label back to its value for the OK handler.
            final String[] items = new String[picklists.length()];
            final JSONObject itemValues = new JSONObject();
            final boolean[] checkedItems = new boolean[items.length];
            final boolean[] itemStatus = new boolean[items.length];
            if (homeActivity.fieldValues.containsKey(field.getString("name"))) {
                for (int i = 0; i < picklists.length(); i++) {
                    JSONObject picklist = (JSONObject) picklists.get(i);
                    itemValues.put(picklist.getString("label"), picklist.getString("value"));
                    items[i] = picklist.getString("label");
                    // A value stored earlier in fieldValues decides the ticks, split on the same
                    // separator the OK button joins with.
                    if (Arrays.asList(homeActivity.fieldValues.get(field.getString("name")).split(" \\|##\\| ")).contains(picklist.getString("value"))) {
                        checkedItems[i] = true;
                        itemStatus[i] = true;
                    } else {
                        checkedItems[i] = false;
                        itemStatus[i] = false;
                    }
                }
                selectedText.setText(homeActivity.fieldValues.get(field.getString("name")));
            } else {
                for (int i = 0; i < picklists.length(); i++) {
                    JSONObject picklist = (JSONObject) picklists.get(i);
                    itemValues.put(picklist.getString("label"), picklist.getString("value"));
                    items[i] = picklist.getString("label");
                    if (Arrays.asList(field.getString("default").split(" \\|##\\| ")).contains(picklist.getString("value"))) {
                        checkedItems[i] = true;
                        itemStatus[i] = true;
                    } else {
                        checkedItems[i] = false;
                        itemStatus[i] = false;
                    }
                }
                selectedText.setText(field.getString("default"));
                // Without an earlier value, the default is stored at once, so a save sends it even
                // if the dialog is never opened.
                storePicklistValue(field.getString("name"), field.getString("default"));
            }

            selectedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(field.getString("label"));
                        builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int position, boolean checked) {
                                try {
                                    // Only itemStatus changes while the dialog is open; the
                                    // visible text and fieldValues change when OK is pressed.
                                    itemStatus[position] = checked;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try {
                                    // Values are gathered in picklist order, whatever order the
                                    // items were ticked in.
                                    List<String> selectedValues = new ArrayList<>();
                                    for (int i = 0; i < itemStatus.length; i++) {
                                        if (itemStatus[i]) {
                                            selectedValues.add((String) itemValues.get(items[i]));
                                        }
                                    }
                                    String joinedValue = "";
                                    for (int j = 0; j < selectedValues.size(); j++) {
                                        joinedValue += selectedValues.get(j);
                                        if (j != selectedValues.size() - 1) {
                                            joinedValue += " |##| ";
                                        }
                                    }
                                    storePicklistValue(field.getString("name"), joinedValue);
                                    selectedText.setText(joinedValue);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            picklistView.addView(selectedText);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same row layout as addBooleanField, holding a single-choice spinner, with less vertical
     * padding.
     */
    private void addPicklistField(JSONObject field) {
        try {
            LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fieldLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout field_ = new LinearLayout(getContext());
            field_.setOrientation(LinearLayout.HORIZONTAL);
            field_.setLayoutParams(fieldLayoutParams);

            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
            LinearLayout labelView = new LinearLayout(getContext());
            labelView.setOrientation(LinearLayout.HORIZONTAL);
            labelView.setLayoutParams(labelLayoutParams);
            addFieldLabel(labelView, field);

            LinearLayout.LayoutParams widgetLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            LinearLayout widgetView = new LinearLayout(getContext());
            widgetView.setOrientation(LinearLayout.HORIZONTAL);
            widgetView.setPadding(20, 5, 20, 5);
            widgetView.setLayoutParams(widgetLayoutParams);
            addFieldWidget(widgetView, "Picklist", field, "");

            field_.addView(labelView);
            field_.addView(widgetView);
            formLayout.addView(field_);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the hidden EditTexts in fieldViews, which hold the selected option's value rather than
     * its label.
     */
    private void collectPicklistValues() {
        try {
            for (Map.Entry<String, EditText> entry : homeActivity.fieldViews.entrySet()) {
                values.put(entry.getKey(), entry.getValue().getText().toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a spinner of labels backed by a hidden EditText holding the selected value, which is
     * registered in fieldViews for collectPicklistValues. valueLabels maps label to value for
     * saving, and labelsByValue maps value to label for restoring.
     */
    private void addPicklistWidget(LinearLayout widgetView, JSONObject field) {
        try {
            final List labels = new ArrayList();
            JSONArray picklists = field.getJSONArray("picklistValues");
            final JSONObject valueLabels = new JSONObject();
            final JSONObject labelsByValue = new JSONObject();
            int length = picklists.length();
            // region_id gets a leading "Please Select" entry, which shifts every real option one
            // place right. The position - 1 below maps back into picklists; the entry itself means
            // no value and no region.
            final boolean isRegion = field.getString("name").equals("region_id");
            int labelPosition = 0;
            if (isRegion) {
                labels.add(0, "Please Select");
                labelPosition = 1;
            }
            for (int i = 0; i < length; i++) {
                JSONObject picklist = (JSONObject) picklists.get(i);
                valueLabels.put(picklist.getString("label"), picklist.getString("value"));
                labelsByValue.put(picklist.getString("value"), picklist.getString("label"));
                labels.add(labelPosition, picklist.getString("label"));
                labelPosition++;
            }
            int heightInDp = 30;
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            final Spinner spinner = new Spinner(getContext());
            final ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), R.layout.spinner_text,R.id.spinner_text_id, labels);
            spinner.setAdapter(adapter);
            spinner.setLayoutParams(layoutParams);
            final EditText add = new EditText(getContext());
            // The default is looked up among the labels, so it selects an option only when it
            // equals one of them.
            spinner.setSelection(adapter.getPosition(field.getString("default")));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // optString gives an empty value for "Please Select", which has no entry
                        // in valueLabels, so that choice saves as empty.
                        add.setText(valueLabels.optString(parent.getItemAtPosition(position).toString()));
                        if(field.getString("name").equals("region_id")){
                            homeActivity.selectedRegion = position == 0 ? -1 : Integer.valueOf(picklists.getJSONObject(position - 1).getString("value"));
                            // loadTaxes runs again so the tax inputs switch between regional and
                            // base rates for the newly chosen region.
                            loadTaxes();
                            Log.d("value", String.valueOf(homeActivity.selectedRegion));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            widgetView.addView(spinner);
            // A value held by the earlier hidden view is copied to the new one and turned back
            // into its label to reselect the spinner.
            if (homeActivity.fieldViews.size() > 0 && homeActivity.fieldViews.containsKey(field.getString("name"))) {
                EditText prevEditText = homeActivity.fieldViews.get(field.getString("name"));
                add.setText(prevEditText.getText());
                spinner.setSelection(adapter.getPosition(labelsByValue.optString(prevEditText.getText().toString())));
            }
            // The new hidden view replaces any earlier one under this name.
            homeActivity.fieldViews.put(field.getString("name"), add);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same row layout as addBooleanField, passing the schema type, reference or owner, on to the
     * widget.
     */
    private void addReferenceField(JSONObject field, String fieldType) {
        try {
            LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fieldLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout field_ = new LinearLayout(getContext());
            field_.setOrientation(LinearLayout.HORIZONTAL);
            field_.setLayoutParams(fieldLayoutParams);

            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
            LinearLayout labelView = new LinearLayout(getContext());
            labelView.setOrientation(LinearLayout.HORIZONTAL);
            labelView.setLayoutParams(labelLayoutParams);
            addFieldLabel(labelView, field);

            LinearLayout.LayoutParams widgetLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            LinearLayout widgetView = new LinearLayout(getContext());
            widgetView.setOrientation(LinearLayout.HORIZONTAL);
            widgetView.setPadding(20, 0, 20, 15);
            widgetView.setLayoutParams(widgetLayoutParams);
            addFieldWidget(widgetView, "Reference", field, fieldType);

            field_.addView(labelView);
            field_.addView(widgetView);
            formLayout.addView(field_);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For each entry in recordJson, sends the chosen id only when it is not empty, so an unset
     * reference is left out of values. A required reference with an empty display name is appended
     * to missingFields here. A catch per entry skips any entry lacking its id or name key, such as
     * a product row with no product yet.
     */
    private void collectReferenceValues() {
        try {
            for (Map.Entry<String, JSONObject> entry : homeActivity.recordJson.entrySet()) {
                try {
                    if (requiredFields.containsKey(entry.getKey()) && entry.getValue().getString("name").equals("")) {
                        missingFields += ", " + entry.getKey();
                    }
                    if (!entry.getValue().getString(entry.getKey()).equals("")) {
                        values.put(entry.getKey(), entry.getValue().getString(entry.getKey()));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Log.d("Reference", homeActivity.recordJson.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps one JSON object per field in recordJson: the field name maps to the chosen id, and
     * "name" maps to the display text. openRecordList receives the field name, which is the
     * key into recordJson.
     */
    private void addReferenceWidget(LinearLayout referenceView, JSONObject field, String fieldType) {
        try {
            final JSONObject references = new JSONObject();
            Drawable d = getResources().getDrawable(R.drawable.ic_arrow_right);
            d.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            final EditText reference = new EditText(getContext());
            reference.setText(field.getString("default"));
            reference.setTextColor(Color.BLACK);
            reference.setTextSize(16);
            reference.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            reference.setSingleLine(true);
            reference.setFocusable(false);
            reference.setLongClickable(false);
            reference.setLayoutParams(layoutParams);
            CharSequence[] refersTo = {};
            // Only reference fields carry refersTo; owner fields keep an empty target list and are
            // handled by the owner branch in the click handler.
            if (fieldType.equals("reference")) {
                JSONArray refers = field.getJSONArray("refersTo");
                final CharSequence[] items = new CharSequence[refers.length()];
                if (refers.length() > 0) {
                    for (int i = 0; i < refers.length(); i++) {
                        items[i] = (CharSequence) refers.get(i);
                        // A Currency target is filled at once with the user's currency name and
                        // id, shown grey and without the arrow.
                        if (refers.get(i).equals("Currency")) {
                            reference.setTextColor(Color.GRAY);
                            reference.setText(homeActivity.userCurrency);
                            reference.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            Log.d("currency", homeActivity.userCurrencyId);
                            references.put(field.getString("name"), homeActivity.userCurrencyId);
                            references.put("name", reference.getText());
                        } else {
                            references.put(field.getString("name"), "");
                            references.put("name", reference.getText());
                        }
                    }
                }
                refersTo = items;
            }
            final CharSequence[] finalRefersTo = refersTo;
            reference.setOnClickListener(v -> {
                boolean currency = false;
                // Owner fields always open the Users list; a single target opens that module's
                // list, and a Users target is marked as a user reference.
                if (fieldType.equals("owner")) {
                    moduleRef = new ModuleViewState("Users", "Users");
                    moduleRef.setReferenceType("ownerUser");
                } else if (finalRefersTo.length == 1) {
                    moduleRef = new ModuleViewState(String.valueOf(finalRefersTo[0]), String.valueOf(finalRefersTo[0]));
                    if (String.valueOf(finalRefersTo[0]).equals("Users")) {
                        moduleRef.setReferenceType("referenceUser");
                    }
                    currency = String.valueOf(finalRefersTo[0]).equals("Currency");
                }
                try {
                    AlertDialog dialog;
                    // Several targets first show a single-choice dialog of module names, handled
                    // by ModuleChoiceListener.
                    if (finalRefersTo.length > 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(field.getString("label"));
                        try {
                            builder.setSingleChoiceItems(finalRefersTo, -1, new ModuleChoiceListener(AddFragment.this, finalRefersTo, field));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        dialog = builder.create();
                    } else if (finalRefersTo.length == 1 || fieldType.equals("owner")) {
                        // A single Currency target opens no list, so the prefilled currency cannot
                        // be changed from here.
                        if (!currency)
                            listener.openRecordList(moduleRef, field.getString("name"));
                        return;
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Empty Reference");
                        builder.setMessage("No references found for this field.");
                        builder.setPositiveButton(getString(R.string.ok), new EmptyDialogClickListener(AddFragment.this));
                        dialog = builder.create();
                    }
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            // An earlier entry for this field restores both the display name and the chosen id
            // after a rebuild.
            if (homeActivity.recordJson.containsKey(field.getString("name"))) {
                JSONObject prevReference = homeActivity.recordJson.get(field.getString("name"));
                reference.setText(prevReference.getString("name"));
                references.put("name", prevReference.getString("name"));
                references.put(field.getString("name"), prevReference.getString(field.getString("name")));
            } else {
                // Otherwise the id key is made to exist, empty unless the Currency branch set it,
                // so collectReferenceValues can read it.
                references.put(field.getString("name"), references.optString(field.getString("name")));
                references.put("name", reference.getText());
            }
            referenceView.addView(reference);
            // The entry replaces any earlier one under this field name; collectReferenceValues and
            // addClearButton read it by that name.
            homeActivity.recordJson.put(field.getString("name"), references);
            // A field that already shows text gets a clear icon; an empty one gets the arrow icon.
            // The detached recordView carries only the field name, as the key addClearButton uses.
            if (!reference.getText().toString().equals("")) {
                EditText recordView = new EditText(getContext());
                recordView.setText(field.getString("name"));
                addClearButton(referenceView, reference, recordView, "Reference");
            } else {
                reference.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_arrow_right, null), null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds values from scratch on every save, then collects problems in missingFields: missing
     * required fields first, then invalid emails, then invalid URLs, with a blank line between
     * groups. It submits only when that text stays empty; otherwise it closes the progress dialog
     * and shows the text.
     */
    private void validateAndSave() {
        try {
            values = new JSONObject();
            missingFields = "";
            // Collectors run in this order, and a later one overwrites a key set by an earlier
            // one.
            collectInputValues();
            collectCheckboxValues();
            collectTextValues();
            collectExtraValues();
            collectPicklistValues();
            collectReferenceValues();
            collectMultiValues();
            // With nothing collected at all, the required check is skipped.
            if (values.length() > 0) {
                StringBuilder missing = new StringBuilder();
                // A required field counts as missing when its value is the empty string, or when
                // it is absent and values.get throws. For example, a required lastname labelled
                // Last Name and left empty adds 'Last Name'. A boolean never equals the empty
                // string, so a required checkbox always passes.
                for (Map.Entry<String, String> entry : requiredFields.entrySet()) {
                    try {
                        if (values.get(entry.getKey()).equals("")) {
                            if (missing.length() > 0) {
                                missing.append(", ");
                            }
                            missing.append("'").append(entry.getValue()).append("'");
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                        if (missing.length() > 0) {
                            missing.append(", ");
                        }
                        missing.append("'").append(entry.getValue()).append("'");
                    }

                }
                // When any required field is missing, this list replaces whatever
                // collectReferenceValues appended to missingFields.
                if (missing.length() > 0) {
                    missingFields = missing.toString();
                }
            }
            if (emailFields.size() > 0) {
                StringBuilder invalids = new StringBuilder();
                for (Map.Entry<String, EditText> entry : emailFields.entrySet()) {
                    try {
                        String emailValue = entry.getValue().getText().toString();
                        // Empty emails are not checked here; whether an empty value is allowed is
                        // decided only by the required check.
                        if (!emailValue.equals("") && !isValidEmail(emailValue)) {
                            if (invalids.length() > 0) {
                                invalids.append(", ");
                            }
                            invalids.append(entry.getKey()).append(" - Invalid");

                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }

                }
                if (invalids.length() > 0) {
                    missingFields = missingFields.equals("") ? invalids.toString() : missingFields + "\n\n" + invalids.toString();
                }
            }
            if (urlFields.size() > 0) {
                StringBuilder invalids = new StringBuilder();
                for (Map.Entry<String, EditText> entry : urlFields.entrySet()) {
                    try {
                        String currentUrl = entry.getValue().getText().toString();
                        // Empty URLs are skipped in the same way; any other text must pass
                        // isValidUrl.
                        if (!currentUrl.equals("") && !isValidUrl(currentUrl)) {
                            if (invalids.length() > 0) {
                                invalids.append(", ");
                            }
                            invalids.append(entry.getKey()).append(" - Invalid");
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
                if (invalids.length() > 0) {
                    missingFields = missingFields.equals("") ? invalids.toString() : missingFields + "\n\n" + invalids.toString();
                }
            }
            if (missingFields.equals("")) {
                submitRecord();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialog alertDialog = builder.create();
                alertDialog.setTitle("Required");
                alertDialog.setMessage(missingFields);
                // OK clears the message, so the next save starts from an empty list.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        missingFields = "";
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same row layout as addBooleanField, holding a text input, with the schema type passed on to
     * pick its keyboard.
     */
    private void addStringField(JSONObject field, String fieldType) {
        try {
            LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fieldLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout field_ = new LinearLayout(getContext());
            field_.setOrientation(LinearLayout.HORIZONTAL);
            field_.setLayoutParams(fieldLayoutParams);

            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
            LinearLayout labelView = new LinearLayout(getContext());
            labelView.setOrientation(LinearLayout.HORIZONTAL);
            labelView.setLayoutParams(labelLayoutParams);
            addFieldLabel(labelView, field);

            LinearLayout.LayoutParams widgetLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            LinearLayout widgetView = new LinearLayout(getContext());
            widgetView.setOrientation(LinearLayout.HORIZONTAL);
            widgetView.setPadding(20, 0, 20, 15);
            widgetView.setLayoutParams(widgetLayoutParams);
            addFieldWidget(widgetView, "String", field, fieldType);

            field_.addView(labelView);
            field_.addView(widgetView);
            formLayout.addView(field_);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the text of every registered input, including the product rows' quantity, comment and
     * listprice inputs, whose keys carry the row number. For Quotes it adds hdnTaxType: group with
     * no region chosen, individual with one.
     */
    private void collectInputValues() {
        try {
            for (Map.Entry<String, EditText> entry : homeActivity.inputFields.entrySet()) {
                values.put(entry.getKey(), entry.getValue().getText().toString());
            }
            if (moduleName.equals("Quotes")) {
                values.put("hdnTaxType", homeActivity.selectedRegion == -1 ? "group" : "individual");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the single-line text input used for every text-like schema type. The three total
     * fields are disabled and greyed, and pre_tax_total and hdnGrandTotal are kept in fields for
     * the total updates. Billing and mailing address parts get a copy icon that fills their
     * shipping or other counterpart.
     */
    private void addStringWidget(LinearLayout textFieldView, JSONObject field, String fieldType) {
        try {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            final EditText textField = new EditText(getContext());
            if (!field.getString("default").equals("")) {
                textField.setText(field.getString("default"));
            }
            textField.setTextColor(Color.BLACK);
            textField.setTextSize(16);
            textField.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            textField.setSingleLine(true);
            textField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            textField.setLayoutParams(layoutParams);
            textField.setFocusable(true);
            textField.setClickable(true);
            if (field.getString("name").equals("hdnSubTotal")) {
                textField.setTextColor(Color.LTGRAY);
                textField.setEnabled(false);
            }
            if (field.getString("name").equals("hdnGrandTotal")) {
                grandTotalField = textField;
                grandTotalField.setTextColor(Color.LTGRAY);
                grandTotalField.setEnabled(false);
            }
            if (field.getString("name").equals("pre_tax_total")) {
                preTaxTotalField = textField;
                preTaxTotalField.setTextColor(Color.LTGRAY);
                preTaxTotalField.setEnabled(false);
            }
            textFieldView.addView(textField);
            // This sets the keyboard only; any text is still accepted and is not checked as a
            // number on save.
            if (fieldType.equals("phone") || fieldType.equals("integer") || fieldType.equals("currency") || fieldType.equals("double") || fieldType.equals("skype")) {
                textField.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            if (fieldType.equals("email")) {
                textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            switch (field.getString("name")) {
                case "bill_street":
                    addCopyButton(textFieldView, textField, "ship_street");
                    break;
                case "bill_city":
                    addCopyButton(textFieldView, textField, "ship_city");
                    break;
                case "bill_state":
                    addCopyButton(textFieldView, textField, "ship_state");
                    break;
                case "bill_code":
                    addCopyButton(textFieldView, textField, "ship_code");
                    break;
                case "bill_country":
                    addCopyButton(textFieldView, textField, "ship_country");
                    break;
                case "bill_pobox":
                    addCopyButton(textFieldView, textField, "ship_pobox");
                    break;
                case "mailingstreet":
                    addCopyButton(textFieldView, textField, "otherstreet");
                    break;
                case "mailingzip":
                    addCopyButton(textFieldView, textField, "otherzip");
                    break;
                case "mailingcity":
                    addCopyButton(textFieldView, textField, "othercity");
                    break;
                case "mailingpobox":
                    addCopyButton(textFieldView, textField, "otherpobox");
                    break;
                case "mailingstate":
                    addCopyButton(textFieldView, textField, "otherstate");
                    break;
                case "mailingcountry":
                    addCopyButton(textFieldView, textField, "othercountry");
                    break;
            }
            // Text from an earlier input with this name replaces the default, restoring typed text
            // after a rebuild.
            if (homeActivity.inputFields.size() > 0 && homeActivity.inputFields.containsKey(field.getString("name"))) {
                textField.setText(homeActivity.inputFields.get(field.getString("name")).getText());
            }
            // Email and URL inputs are keyed by label so the validation message can name them.
            if (fieldType.equals("email")) {
                emailFields.put(field.getString("label"), textField);
            }
            if (fieldType.equals("url")) {
                urlFields.put(field.getString("label"), textField);
            }
            homeActivity.inputFields.put(field.getString("name"), textField);
            // No clear icon for tax inputs, names containing a digit, or the three totals, since
            // those hold computed or fetched values.
            if (!field.getString("name").startsWith("tax") && !field.getString("name").matches(".*\\d.*") && !field.getString("name").equals("pre_tax_total") && !field.getString("name").equals("hdnGrandTotal") && !field.getString("name").equals("hdnSubTotal")) {
                addClearButton(textFieldView, textField, homeActivity.inputFields.get(field.getString("name")), "String");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same row layout as addBooleanField, holding a time widget.
     */
    private void addTimeField(JSONObject field) {
        try {
            LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fieldLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout field_ = new LinearLayout(getContext());
            field_.setOrientation(LinearLayout.HORIZONTAL);
            field_.setLayoutParams(fieldLayoutParams);

            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
            LinearLayout labelView = new LinearLayout(getContext());
            labelView.setOrientation(LinearLayout.HORIZONTAL);
            labelView.setLayoutParams(labelLayoutParams);
            addFieldLabel(labelView, field);

            LinearLayout.LayoutParams widgetLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            LinearLayout widgetView = new LinearLayout(getContext());
            widgetView.setOrientation(LinearLayout.HORIZONTAL);
            widgetView.setPadding(20, 0, 20, 15);
            widgetView.setLayoutParams(widgetLayoutParams);
            addFieldWidget(widgetView, "Time", field, "");

            field_.addView(labelView);
            field_.addView(widgetView);
            formLayout.addView(field_);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the times held in timeValues, which are in the user's time zone, rather than the
     * visible time text.
     */
    private void collectExtraValues() {
        try {
            for (Map.Entry<String, String> entry : homeActivity.timeValues.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The visible text uses HH:mm:ss, while the value submitted for this field is kept separately
     * in timeValues, formatted by gmtTimeFormat. A default that does not parse leaves the field
     * empty and starts the picker at the current time.
     */
    private void addTimeWidget(LinearLayout timeView, JSONObject field) {
        try {
            final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss");
            // timeFormat uses the device time zone and gmtTimeFormat the user's, so storing
            // converts the wall-clock time. For example, with the device on UTC and the user two
            // hours ahead, picking 09:30 shows 09:30:00 and stores 11:30:00.
            gmtTimeFormat.setTimeZone(TimeZone.getTimeZone(homeActivity.userTimeZone));
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            final EditText time = new EditText(getContext());
            time.setTextColor(Color.BLACK);
            time.setTextSize(16);

            try {
                time.setText(timeFormat.format(timeFormat.parse(field.getString("default"))));
                homeActivity.timeValues.put(field.getString("name"), gmtTimeFormat.format(timeFormat.parse(field.getString("default"))));
                cal.setTime(timeFormat.parse(field.getString("default")));
                hour = cal.get(Calendar.HOUR_OF_DAY);
                minute = cal.get(Calendar.MINUTE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The picker opens at these values, fixed when the widget is built: the parsed
            // default, or the current time if there is none.
            final int hourOfDay = hour;
            final int minuteOfSameDate = minute;
            time.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            time.setSingleLine(true);
            time.setFocusable(false);
            time.setLayoutParams(layoutParams);
            // Time widgets are registered in timeFields only so their text can be restored.
            // collectExtraValues submits timeValues instead.
            if (homeActivity.timeFields.size() > 0 && homeActivity.timeFields.containsKey(field.getString("name"))) {
                time.setText(homeActivity.timeFields.get(field.getString("name")).getText());
            }
            time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            try {
                                // Time builds the picked hour and minute in the device zone, which
                                // gmtTimeFormat then renders in the user's zone.
                                Time sqlTime = new Time(hour, minute, 0);
                                time.setText(timeFormat.format(sqlTime));
                                homeActivity.timeValues.put(field.getString("name"), gmtTimeFormat.format(sqlTime));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, hourOfDay, minuteOfSameDate, true).show();
                }
            });
            timeView.addView(time);
            // Registered before addClearButton so the clear icon can find this view in timeFields
            // and blank its timeValues entry.
            homeActivity.timeFields.put(field.getString("name"), time);
            addClearButton(timeView, time, homeActivity.timeFields.get(field.getString("name")), "Time");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the schema's field list and builds one row for each editable field, skipping a fixed
     * set of discount, shipping, adjustment and tax-type fields. Each field has its own try, so
     * one malformed field does not stop the rest. For Quotes it also adds the product dialog
     * button and computes the totals. After the try, it hides the loader and error views and
     * restores the scroll position.
     */
    private void buildFields(JSONObject response) {
        try {
            JSONArray fields = response.getJSONObject("data").getJSONObject("get_schema").getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                try {
                    JSONObject field = fields.getJSONObject(i);
                    JSONObject fieldType = field.getJSONObject("type");
                    boolean isEditable = field.getBoolean("editable");
                    if (isEditable) {
                        // dataParams is the reduced field object the builders read: name, label,
                        // mandatory and default, plus format, picklistValues or refersTo depending
                        // on the type.
                        JSONObject dataParams = new JSONObject();
                        boolean mandatory = false;
                        // A missing mandatory flag counts as optional.
                        try {
                            mandatory = field.getBoolean("mandatory");
                        } catch (JSONException jex) {

                        }
                        String defaultValue = null;
                        try {
                            defaultValue = field.getString("default");
                        } catch (JSONException jex) {

                        }
                        if (field.getString("name").equals("hdnTaxType") || field.getString("name").equals("hdnS_H_Percent") || field.getString("name").equals("discount_amount") || field.getString("name").equals("discount_percent") || field.getString("name").equals("hdnDiscountAmount") || field.getString("name").equals("hdnDiscountPercent") || field.getString("name").equals("txtAdjustment") || field.getString("name").equals("hdnS_H_Amount")) {
                            continue;
                        }
                        dataParams.put("name", field.getString("name"));
                        dataParams.put("label", field.getString("label"));
                        dataParams.put("mandatory", mandatory);
                        dataParams.put("default", defaultValue);
                        // Mandatory names go into requiredFields even when the type below builds
                        // no widget for them.
                        if (mandatory) {
                            requiredFields.put(field.getString("name"), field.getString("label"));
                        }
                        // Schema types not listed here get no row.
                        switch (fieldType.getString("name")) {
                            case "string":
                            case "phone":
                            case "email":
                            case "text":
                            case "integer":
                            case "currency":
                            case "double":
                            case "url":
                            case "skype":
                                addStringField(dataParams, fieldType.getString("name"));
                                break;
                            case "boolean":
                                addBooleanField(dataParams);
                                break;
                            case "date":
                                dataParams.put("format", fieldType.getString("format"));
                                addDateField(dataParams);
                                break;
                            case "time":
                                // The time field labelled Duration and the picklist labelled
                                // Duration Minutes are left out, as is the modifiedby reference
                                // below.
                                if (!field.getString("label").equals("Duration")) {
                                    addTimeField(dataParams);
                                }
                                break;
                            case "picklist":
                                if (!field.getString("label").equals("Duration Minutes")) {
                                    dataParams.put("picklistValues", fieldType.getJSONArray("picklistValues"));
                                    addPicklistField(dataParams);
                                }
                                break;
                            case "multipicklist":
                                dataParams.put("picklistValues", fieldType.getJSONArray("picklistValues"));
                                addMultiPicklistField(dataParams);
                                break;
                            case "reference":
                            case "owner":
                                String fieldType_ = fieldType.getString("name");
                                if (fieldType_.equals("reference")) {
                                    dataParams.put("refersTo", fieldType.getJSONArray("refersTo"));
                                }
                                if (!dataParams.getString("name").equals("modifiedby")) {
                                    addReferenceField(dataParams, fieldType_);
                                }
                                break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (moduleName.equals("Quotes")) {
                LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                fieldLayoutParams.setMargins(0, 0, 10, 0);
                LinearLayout field_ = new LinearLayout(getContext());
                field_.setOrientation(LinearLayout.HORIZONTAL);
                field_.setLayoutParams(fieldLayoutParams);

                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                LinearLayout buttonView = new LinearLayout(getContext());
                buttonView.setOrientation(LinearLayout.VERTICAL);
                buttonView.setPadding(20, 0, 20, 15);
                buttonView.setLayoutParams(buttonLayoutParams);
                Button addItemButton = new Button(getContext());
                addItemButton.setText(getContext().getString(R.string.add_new_item));
                // Opens the product dialog listing existing item rows and allowing new ones
                addItemButton.setOnClickListener(v -> {
                    final Dialog dialog = new Dialog(getContext());
                    dialog.setContentView(R.layout.product_dialog);
                    dialog.setTitle(getContext().getString(R.string.add_new_item));
                    dialog.setCanceledOnTouchOutside(false);
                    // Closing updates the pre-tax total before loadTaxes, whose response
                    // recomputes the grand total from it.
                    dialog.findViewById(R.id.close_item_dialog).setOnClickListener(closeView -> {
                        updateProductTotal();
                        loadTaxes();
                        dialog.dismiss();
                    });
                    // Rows are numbered from 1 to the number of product rows, and each rebuilt row
                    // replaces the views registered under its quantityN, commentN and listpriceN
                    // keys.
                    int productRows = homeActivity.getProductRows().size();
                    if (productRows > 0) {
                        for (int row = 1; row <= productRows; row++) {
                            final int position = row;
                            LinearLayout itemView = (LinearLayout) getLayoutInflater().inflate(R.layout.product_item_set, null);
                            ((TextView) itemView.findViewById(R.id.item_name)).setText(getString(R.string.item_name) + " " + position + " :");
                            ((TextView) itemView.findViewById(R.id.item_quantity_name)).setText(getString(R.string.item_quantity) + " " + position + " :");
                            ((TextView) itemView.findViewById(R.id.comment_name)).setText(getString(R.string.comment_name) + " " + position + " :");
                            ((TextView) itemView.findViewById(R.id.selling_price_name)).setText(getString(R.string.selling_price) + " " + position + " :");
                            LinearLayout itemLister = (LinearLayout) dialog.findViewById(R.id.productItemLister);
                            EditText reference = (EditText) itemView.findViewById(R.id.item_reference);
                            EditText quantity = (EditText) itemView.findViewById(R.id.item_quantity);
                            EditText comment = (EditText) itemView.findViewById(R.id.item_comment);
                            EditText sellingPrice = (EditText) itemView.findViewById(R.id.selling_price);
                            ImageView clearItem = (ImageView) itemView.findViewById(R.id.clear_item);
                            clearItem.setOnClickListener(clearView -> {
                                reference.setText("");
                                quantity.setText("");
                                comment.setText("");
                                sellingPrice.setText("");
                                homeActivity.recordJson.remove("productid" + position);
                            });
                            quantity.setTextColor(Color.BLACK);
                            quantity.setTextSize(16);
                            quantity.setSingleLine(true);
                            quantity.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            quantity.setFocusable(true);
                            quantity.setClickable(true);
                            quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
                            try {
                                if (homeActivity.inputFields.size() > 0 && homeActivity.inputFields.containsKey("quantity" + position)) {
                                    EditText prevQuantity = homeActivity.inputFields.get("quantity" + position);
                                    // An earlier quantity that was empty is shown as 1.
                                    quantity.setText(prevQuantity.getText().toString().isEmpty() ? "1" : prevQuantity.getText());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            homeActivity.inputFields.put("quantity" + position, quantity);
                            comment.setTextColor(Color.BLACK);
                            comment.setTextSize(16);
                            comment.setSingleLine(true);
                            comment.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            comment.setFocusable(true);
                            comment.setClickable(true);
                            try {
                                if (homeActivity.inputFields.size() > 0 && homeActivity.inputFields.containsKey("comment" + position)) {
                                    comment.setText(homeActivity.inputFields.get("comment" + position).getText());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            homeActivity.inputFields.put("comment" + position, comment);
                            sellingPrice.setTextColor(Color.LTGRAY);
                            sellingPrice.setTextSize(16);
                            sellingPrice.setSingleLine(true);
                            sellingPrice.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            sellingPrice.setFocusable(true);
                            sellingPrice.setClickable(true);
                            sellingPrice.setInputType(InputType.TYPE_CLASS_NUMBER);
                            sellingPrice.setEnabled(false);
                            // The watcher is attached before the quantity is set, so setting it
                            // recomputes the price right away. A row without a chosen product
                            // throws at the list price lookup, and the price stays empty.
                            try {
                                JSONObject product = homeActivity.recordJson.get("productid" + position);
                                quantity.addTextChangedListener(new QuantityWatcher(position, sellingPrice));
                                int quantityValue = 1;
                                try {
                                    quantityValue = Integer.parseInt(quantity.getText().toString());
                                } catch (NumberFormatException ignored) {

                                }
                                quantity.setText(String.valueOf(quantityValue));
                                sellingPrice.setText(String.valueOf(quantityValue * Float.parseFloat(product.getString("listprice"))));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The selling price is sent under listpriceN, so the submitted value
                            // for that key is the row total, not the unit price.
                            homeActivity.inputFields.put("listprice" + position, sellingPrice);
                            reference.setTextColor(Color.BLACK);
                            reference.setTextSize(16);
                            reference.setSingleLine(true);
                            reference.setInputType(InputType.TYPE_NULL);
                            reference.setFocusable(false);
                            reference.setLongClickable(false);
                            try {
                                reference.setText(homeActivity.recordJson.get("productid" + position).getString("name"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            reference.setOnClickListener(referenceClick -> {
                                // Choosing Products or Services closes the item dialog and hands
                                // the row's productid and listprice keys to openRecordListFiltered.
                                String[] modules = {"Products", "Services"};
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Please Select ");
                                try {
                                    builder.setSingleChoiceItems(modules, -1, (choiceDialog, which) -> {
                                        ModuleViewState productModule = new ModuleViewState(modules[which], modules[which]);
                                        try {
                                            if (!modules[which].equals("Currency")) {
                                                dialog.dismiss();
                                                listener.openRecordListFiltered(productModule, "productid" + position, "listprice" + position);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        choiceDialog.dismiss();
                                    });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                builder.create().show();
                            });
                            itemLister.addView(itemView);
                        }
                    }
                    ((Button) dialog.findViewById(R.id.add_item)).setOnClickListener(addItemView -> {
                        // The new row's number is one more than the current count; the row is
                        // added to getProductRows at the end of this handler, so the next press
                        // gets the next number.
                        int newRow = homeActivity.getProductRows().size() + 1;
                        LinearLayout itemView = (LinearLayout) getLayoutInflater().inflate(R.layout.product_item_set, null);
                        ((TextView) itemView.findViewById(R.id.item_name)).setText("Item Name " + newRow + " :");
                        ((TextView) itemView.findViewById(R.id.item_quantity_name)).setText("Item Quantity " + newRow + " :");
                        LinearLayout itemLister = (LinearLayout) dialog.findViewById(R.id.productItemLister);
                        ((TextView) itemView.findViewById(R.id.comment_name)).setText("Comment Name " + newRow + " :");
                        ((TextView) itemView.findViewById(R.id.selling_price_name)).setText("Selling Price " + newRow + " :");
                        EditText reference = (EditText) itemView.findViewById(R.id.item_reference);
                        EditText quantity = (EditText) itemView.findViewById(R.id.item_quantity);
                        EditText comment = (EditText) itemView.findViewById(R.id.item_comment);
                        EditText sellingPrice = (EditText) itemView.findViewById(R.id.selling_price);
                        ((ImageView) itemView.findViewById(R.id.clear_item)).setOnClickListener(new ClearItemListener(this, reference, quantity, comment, sellingPrice, newRow));
                        quantity.setTextColor(Color.BLACK);
                        quantity.setTextSize(16);
                        quantity.setSingleLine(true);
                        quantity.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        quantity.setFocusable(true);
                        quantity.setClickable(true);
                        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
                        quantity.addTextChangedListener(new QuantityWatcher(newRow, sellingPrice));
                        homeActivity.inputFields.put("quantity" + newRow, quantity);
                        comment.setTextColor(Color.BLACK);
                        comment.setTextSize(16);
                        comment.setSingleLine(true);
                        comment.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        comment.setFocusable(true);
                        comment.setClickable(true);
                        homeActivity.inputFields.put("comment" + newRow, comment);
                        sellingPrice.setTextColor(Color.BLACK);
                        sellingPrice.setTextSize(16);
                        sellingPrice.setSingleLine(true);
                        sellingPrice.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        sellingPrice.setFocusable(true);
                        sellingPrice.setClickable(true);
                        sellingPrice.setInputType(InputType.TYPE_CLASS_NUMBER);
                        homeActivity.inputFields.put("listprice" + newRow, sellingPrice);
                        reference.setTextColor(Color.BLACK);
                        reference.setTextSize(16);
                        reference.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
                        reference.setSingleLine(true);
                        reference.setFocusable(false);
                        reference.setInputType(InputType.TYPE_NULL);
                        reference.setLongClickable(false);
                        JSONObject productReference = new JSONObject();
                        // An empty entry is registered under productidN so the row exists in
                        // recordJson before a product is chosen; until it holds a listprice,
                        // QuantityWatcher leaves the price alone and updateProductTotal counts the
                        // row as 0.
                        homeActivity.recordJson.put("productid" + newRow, productReference);
                        reference.setOnClickListener(referenceClick -> {
                            String[] modules = {"Products", "Services"};
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Products " + newRow);
                            try {
                                builder.setSingleChoiceItems(modules, -1, (choiceDialog, which) -> {
                                    ModuleViewState productModule = new ModuleViewState(modules[which], modules[which]);
                                    try {
                                        if (!modules[which].equals("Currency")) {
                                            dialog.dismiss();
                                            listener.openRecordListFiltered(productModule, "productid" + newRow, "listprice" + newRow);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    choiceDialog.dismiss();
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            AlertDialog productDialog = builder.create();
                            productDialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                            productDialog.show();
                        });
                        itemLister.addView(itemView);
                        // The new row's keys start empty; this file uses only the list's size, for
                        // numbering rows.
                        HashMap productRow = new HashMap<>();
                        productRow.put("productid" + newRow, "");
                        productRow.put("quantity" + newRow, "");
                        productRow.put("comment" + newRow, "");
                        productRow.put("listprice" + newRow, "");
                        homeActivity.getProductRows().add(productRow);
                    });
                    dialog.show();
                });
                buttonView.addView(addItemButton);
                field_.addView(buttonView);
                formLayout.addView(field_);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        // Posted so the scroll runs after the new rows are laid out; the listener then records
        // every scroll so a later rebuild returns to the same spot.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(scrollX, scrollY);
                scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        scrollX = scrollView.getScrollX();
                        scrollY = scrollView.getScrollY();
                    }
                });
            }
        });
        // Quotes compute the pre-tax total first, then fetch taxes, whose response computes the
        // grand total from it.
        if (moduleName.equals("Quotes")) {
            updateProductTotal();
            loadTaxes();
        }
    }

    /**
     * Fills the label pane with the field label, right-aligned and vertically centred, with a red
     * asterisk in front for mandatory fields.
     */
    private void addFieldLabel(LinearLayout parent, JSONObject field) {
        try {
            parent.setBackgroundColor(Color.parseColor("#fafafa"));
            parent.setPadding(20, 0, 30, 15);
            TextView fieldLabel = new TextView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            fieldLabel.setText(field.getString("label"));
            if (field.getBoolean("mandatory")) {
                fieldLabel.setText(Html.fromHtml("<font color='#FF0000'> * </font>" + fieldLabel.getText()));
            }
            fieldLabel.setTextColor(Color.parseColor("#000000"));
            fieldLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            fieldLabel.setTextSize(16);
            fieldLabel.setLayoutParams(layoutParams);

            parent.addView(fieldLabel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes an internal widget tag, not the schema type, to its widget builder; fieldType is
     * passed on only to the String and Reference builders, which need the schema type.
     */
    private void addFieldWidget(LinearLayout widgetView, String type, JSONObject field, String fieldType) {
        if (type.equals("String")) {
            addStringWidget(widgetView, field, fieldType);
        }
        if (type.equals("Boolean")) {
            addCheckboxWidget(widgetView, field);
        }
        if (type.equals("Picklist")) {
            addPicklistWidget(widgetView, field);
        }

        if (type.equals("MultiPicklist")) {
            addMultiPicklistWidget(widgetView, field);
        }

        if (type.equals("Date")) {
            addDateWidget(widgetView, field);
        }

        if (type.equals("Time")) {
            addTimeWidget(widgetView, field);
        }

        if (type.equals("Reference")) {
            addReferenceWidget(widgetView, field, fieldType);
        }
    }

    /**
     * Blanks one product row's four views and removes productidN from recordJson, so
     * updateProductTotal counts the row as 0 and collectReferenceValues no longer sends its
     * product. The row stays in getProductRows and keeps its number.
     */
    public void clearProductRow(EditText reference, EditText quantity, EditText comment, EditText price, int i, View clearItemButton) {
        reference.setText("");
        quantity.setText("");
        comment.setText("");
        price.setText("");
        homeActivity.recordJson.remove("productid" + i);
    }

    /**
     * Runs after onCreateView has found the views: shows the loader, hides the keyboard, switches
     * to pan mode so a focused input is scrolled into view, then starts loadSchema.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            progressBar.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            loadSchema();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The host must implement AddListener and also be a HomeActivity, since listener and
     * homeActivity both point to it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof AddListener) {
                listener = (AddListener) context;
            } else {
                throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
            }
            homeActivity = (HomeActivity) context;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeping the instance across configuration changes preserves fields such as the scroll
     * position and requiredFields, while onCreateView builds fresh views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Needs ModuleName and ModuleLabel in the arguments; the views found here are used by every
     * later step.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add, container, false);
        try {
            moduleName = getArguments().getString("ModuleName");
            formLayout = (LinearLayout) view.findViewById(R.id.add_layout);
            progressBar = (ProgressBar) view.findViewById(R.id.loader);
            errorLayout = (LinearLayout) view.findViewById(R.id.errorLayout);
            scrollView = (ScrollView) view.findViewById(R.id.scrollContainer);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(getString(R.string.add) + "  " + getArguments().getString("ModuleLabel"));
            moduleRef = new ModuleViewState(moduleName, moduleName);
            ImageView save = (ImageView) view.findViewById(R.id.save_icon);
            save.setOnClickListener(view1 -> {
                // The user cannot cancel this dialog; validateAndSave dismisses it on a validation
                // failure, and the submit response dismisses it otherwise.
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.saving_please_wait), true, false);
                validateAndSave();
            });
            ImageView back = view.findViewById(R.id.back_icon);
            back.setOnClickListener(v -> {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            });
            TextView tryAgainTextView = view.findViewById(R.id.tryAgain);
            // Try again reloads the schema and rebuilds the form.
            tryAgainTextView.setOnClickListener(v -> loadSchema());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * The hosting context must implement this. openRecordList receives the field name used
     * as the recordJson key, and openRecordListFiltered receives a row's productid and listprice keys.
     */
    public interface AddListener extends SessionAccess {
        void openRecordList(ModuleViewState moduleRef, String referenceKey);

        void openRecordListFiltered(ModuleViewState moduleState, String productRefKey, String productPriceKey);
    }
}
