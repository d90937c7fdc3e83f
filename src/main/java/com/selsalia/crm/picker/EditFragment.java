/*
 * Loads the form in three asynchronous steps: loadSchema fetches the module's fields, loadRecord
 * asks for the current values of the editable ones, and buildFields adds a row for each supported
 * field. Every request goes through post, which always adds the token. An authentication error
 * refreshes the token and runs the step again. Widget state lives in homeActivity's shared maps,
 * which validateAndSave reads back when the user saves. requiredFields, emailFields and urlFields
 * belong to this fragment and are filled as rows are added. onAttach must set listener and
 * homeActivity before onCreateView and onActivityCreated start the load.
 */
package com.selsalia.crm.picker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selsalia.crm.HomeActivity;
import com.selsalia.crm.R;
import com.selsalia.crm.SessionAccess;
import com.selsalia.crm.model.ModuleViewState;
import com.selsalia.crm.network.AuthErrorHandler;
import com.selsalia.crm.network.ErrorType;
import com.selsalia.crm.network.GraphqlRequest;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit form for one record, the twin of AddFragment: the module schema gives the editable fields,
 * get_record their current values, and save sends the collected values with the record id in a
 * process mutation. Widgets are registered in homeActivity's maps keyed by field name, and a widget
 * already held there gives its state to the rebuilt one, so entries and picked references survive
 * a rebuild of this view (for example after a reference list).
 */
public class EditFragment extends Fragment {

    /**
     * The hosting context, cast in onAttach; it supplies the base URL and token and opens record
     * lists.
     */
    EditListener listener;
    /**
     * The same object as listener, cast to HomeActivity to reach its shared widget maps and flags.
     */
    private HomeActivity homeActivity;
    private String moduleName;
    private String recordId;
    private LinearLayout formLayout;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    /**
     * Created by the save click and dismissed when validation fails or the save request answers.
     */
    private ProgressDialog progressDialog;
    /** Field name -> label of the mandatory fields shown on the form. */
    private final Map<String, String> requiredFields = new HashMap<>();
    /** Keyed by label, so the message reads like "Email - Invalid". */
    private final Map<String, EditText> emailFields = new HashMap<>();
    /**
     * Keyed by label, like emailFields, so the messages from validateAndSave name the field's
     * label.
     */
    private final Map<String, EditText> urlFields = new HashMap<>();

    public EditFragment() {
        // Required empty public constructor
    }

    /**
     * With a null query the GraphQL text must already be in path, and only the token is sent as a
     * form field. Otherwise the query and module are sent as form fields along with the token.
     */
    private void post(String path, String query, GraphqlRequest.ResponseListener responseListener) throws Exception {
        GraphqlRequest.RequestBuilder request = new GraphqlRequest.RequestBuilder(new URL(listener.getBaseUrl() + path), responseListener, getContext());
        request.setMethod("POST");
        if (query != null) {
            request.addParam("query", query);
            request.addParam("module", moduleName);
        }
        request.addParam("token", listener.getToken());
        request.build().execute();
    }

    /**
     * An authentication error gets a new token and repeats the request; any other error swaps the
     * spinner for the error layout while the form is still loading.
     */
    private void handleError(ErrorType errorType, Runnable retry) {
        // retry runs only inside AuthErrorHandler's callback after setToken, so the repeated
        // request reads the new token in post. If the refresh fails, retry never runs.
        if (errorType == ErrorType.AUTHENTICATION_ERROR) {
            AuthErrorHandler.create(getContext(), newToken -> {
                listener.setToken(newToken);
                retry.run();
            }).show();
        } else if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadSchema() {
        try {
            // The whole query is placed in the URL; GraphqlRequest's URI encoding handles its
            // spaces, quotes and braces. The reply is expected at data.get_schema.fields.
            post("/api/graphql/index.php?api=graphql&query={ get_schema(module: \"" + moduleName + "\") { createable updateable fields { name label headerfield summaryfield editable nullable mandatory default type { name refersTo defaultValue format picklistValues { label value } } } } }&module=" + moduleName + "&action=describe", null, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A reply without that path is only printed, so the spinner keeps spinning
                        // and no error layout appears.
                        loadRecord(response.getJSONObject("data").getJSONObject("get_schema").getJSONArray("fields"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String message, ErrorType errorType) {
                    // The retry starts the load again from the schema.
                    handleError(errorType, EditFragment.this::loadSchema);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the record's values of the editable fields, then builds the form from both.
     */
    private void loadRecord(JSONArray fields) throws Exception {
        // Builds a space-separated selection of the editable field names. For example, editable
        // firstname and email give " firstname email", which becomes get_record(...) { firstname
        // email }.
        StringBuilder selection = new StringBuilder();
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getBoolean("editable")) {
                selection.append(" ").append(fields.getJSONObject(i).getString("name"));
            }
        }
        // recordId is inserted unquoted as the id argument, and the selection is placed between
        // the braces.
        post("/api/graphql/index.php?api=graphql&query={ get_record(module: \"" + moduleName + "\", id: " + recordId + ") {" + selection + " } }&action=get_record&module=" + moduleName, null, new GraphqlRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    buildFields(fields, response.getJSONObject("data").getJSONObject("get_record"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message, ErrorType errorType) {
                // The retry restarts from loadSchema, so the schema is fetched again before this
                // request repeats.
                handleError(errorType, EditFragment.this::loadSchema);
            }
        });
    }

    /**
     * Walks the schema in order and adds one row per editable field of a known type, filled with
     * the record's value. As in AddFragment, Duration times, Duration Minutes picklists and
     * modifiedby are left out, and a bad field is skipped without stopping the rest.
     */
    private void buildFields(JSONArray fields, JSONObject record) {
        // Each field has its own try, so one malformed entry is skipped and the loop continues.
        for (int i = 0; i < fields.length(); i++) {
            try {
                JSONObject field = fields.getJSONObject(i);
                JSONObject type = field.getJSONObject("type");
                String name = field.getString("name");
                String label = field.getString("label");
                if (!field.getBoolean("editable")) {
                    continue;
                }
                // A null or missing value becomes "", and getString turns numbers and booleans
                // into text, for example 1 becomes "1".
                String value = record.isNull(name) ? "" : record.getString(name);
                View widget = null;
                // Only the listed type names give a widget; any other type leaves widget null and
                // adds no row.
                switch (type.getString("name")) {
                    case "string":
                    case "phone":
                    case "email":
                    case "text":
                    case "integer":
                    case "currency":
                    case "double":
                    case "url":
                    case "skype":
                        widget = addTextWidget(name, label, type.getString("name"), value);
                        break;
                    case "boolean":
                        CheckBox checkbox = new CheckBox(getContext());
                        CheckBox previous = homeActivity.checkBoxFields.get(name);
                        // A checkbox from an earlier build keeps its state. Otherwise only "1" or
                        // "true" checks the box, and anything else, including "", leaves it
                        // unchecked.
                        checkbox.setChecked(previous != null ? previous.isChecked() : value.equals("1") || value.equals("true"));
                        // Replacing the map entry makes validateAndSave read the new checkbox
                        // rather than the old one.
                        homeActivity.checkBoxFields.put(name, checkbox);
                        widget = checkbox;
                        break;
                    case "date":
                        widget = addDateWidget(name, value);
                        break;
                    case "time":
                        if (!label.equals("Duration")) {
                            widget = addTimeWidget(name, value);
                        }
                        break;
                    case "picklist":
                        if (!label.equals("Duration Minutes")) {
                            widget = addPicklistWidget(name, type.getJSONArray("picklistValues"), value);
                        }
                        break;
                    case "multipicklist":
                        widget = addMultiPicklistWidget(name, label, type.getJSONArray("picklistValues"), value);
                        break;
                    case "reference":
                    case "owner":
                        if (!name.equals("modifiedby")) {
                            widget = addReferenceWidget(field, type, value);
                        }
                        break;
                }
                // Only fields that got a widget reach addRow, so requiredFields holds only
                // mandatory fields that are actually shown.
                if (widget != null) {
                    addRow(field, widget);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The spinner is hidden after the loop even if every field failed, which leaves an empty
        // form.
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * A row is the label (one third, a red asterisk for mandatory fields) and the widget (two
     * thirds), as AddFragment lays them out.
     */
    private void addRow(JSONObject field, View widget) throws JSONException {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Color.parseColor("#fafafa"));
        TextView label = new TextView(getContext());
        label.setText(field.getString("label"));
        // optBoolean treats a missing "mandatory" key as false.
        if (field.optBoolean("mandatory")) {
            label.setText(Html.fromHtml("<font color='#FF0000'> * </font>" + field.getString("label")));
            requiredFields.put(field.getString("name"), field.getString("label"));
        }
        label.setTextColor(Color.BLACK);
        label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        label.setTextSize(16);
        label.setPadding(20, 0, 30, 15);
        row.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2));
        LinearLayout.LayoutParams widgetLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        widgetLayoutParams.setMargins(20, 0, 20, 15);
        row.addView(widget, widgetLayoutParams);
        formLayout.addView(row);
    }

    /**
     * An input showing the earlier widget's text when there is one, otherwise the given value.
     */
    private EditText newInput(EditText previous, String value) {
        EditText input = new EditText(getContext());
        // Only the earlier widget's text is carried over; the earlier EditText itself is not
        // reused.
        input.setText(previous != null ? previous.getText().toString() : value);
        input.setTextColor(Color.BLACK);
        input.setTextSize(16);
        input.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
        input.setSingleLine(true);
        return input;
    }

    private View addTextWidget(String name, String label, String fieldType, String value) {
        EditText textField = newInput(homeActivity.inputFields.get(name), value);
        textField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Number-like types get a numeric keyboard with decimals, as in AddFragment.
        if (fieldType.equals("phone") || fieldType.equals("integer") || fieldType.equals("currency") || fieldType.equals("double") || fieldType.equals("skype")) {
            // setRawInputType changes the content type, which picks the keyboard, without changing
            // any other state of the field.
            textField.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        if (fieldType.equals("email")) {
            // E-mail fields are also listed by label in emailFields so validateAndSave can check
            // them.
            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            emailFields.put(label, textField);
        }
        if (fieldType.equals("url")) {
            urlFields.put(label, textField);
        }
        homeActivity.inputFields.put(name, textField);
        return textField;
    }

    /**
     * Dates are shown and sent as yyyy-MM-dd; the picker starts from the shown date.
     */
    private View addDateWidget(String name, String value) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        EditText dateField = newInput(homeActivity.dateFields.get(name), value);
        dateField.setFocusable(false);
        try {
            // Empty or unparseable text leaves the calendar at the current time, so the picker
            // opens on today.
            calendar.setTime(dateFormat.parse(dateField.getText().toString()));
        } catch (Exception ignored) {
        }
        dateField.setOnClickListener(new DatePickerClickListener(this, calendar, dateField, dateFormat));
        // Registering the new field replaces the previous one, so validateAndSave reads this
        // widget's text.
        homeActivity.dateFields.put(name, dateField);
        return dateField;
    }

    /**
     * As in AddFragment, the shown time is local and the value sent (kept in timeValues) is in the
     * user's time zone, which homeActivity.userTimeZone holds. An unchanged time is sent as it came.
     */
    private View addTimeWidget(String name, String value) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat userTimeFormat = new SimpleDateFormat("HH:mm:ss");
        // TimeZone.getTimeZone falls back to GMT for an unknown zone id.
        userTimeFormat.setTimeZone(TimeZone.getTimeZone(homeActivity.userTimeZone));
        EditText previous = homeActivity.timeFields.get(name);
        String shown = value;
        // The conversion runs only on the first build with a value. timeValues then keeps the
        // original text, so an unedited time is sent back unchanged. For example, with the device
        // on UTC and the user zone at UTC+2, "14:00:00" is read as 14:00 at UTC+2 and shown as
        // "12:00:00".
        if (previous == null && !value.isEmpty()) {
            homeActivity.timeValues.put(name, value);
            try {
                shown = timeFormat.format(userTimeFormat.parse(value));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On a rebuild, previous supplies the shown text and timeValues already holds the value to
        // send.
        EditText time = newInput(previous, shown);
        time.setFocusable(false);
        time.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            try {
                // An empty or unparseable time leaves the calendar at now, so the picker starts at
                // the current time.
                calendar.setTime(timeFormat.parse(time.getText().toString()));
            } catch (Exception ignored) {
            }
            new TimePickerDialog(getContext(), (timePicker, hour, minute) -> {
                // The picked time is read in the device zone and formatted twice. For example,
                // with the device on UTC and the user zone at UTC+2, picking 12:00 shows
                // "12:00:00" and stores "14:00:00".
                Time picked = new Time(hour, minute, 0);
                time.setText(timeFormat.format(picked));
                homeActivity.timeValues.put(name, userTimeFormat.format(picked));
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        });
        homeActivity.timeFields.put(name, time);
        return time;
    }

    /**
     * The spinner shows labels; the detached EditText in fieldViews holds the chosen value, which is
     * what gets sent.
     */
    private View addPicklistWidget(String name, JSONArray picklist, String value) throws JSONException {
        // labels and values are parallel lists, so a spinner position indexes both.
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < picklist.length(); i++) {
            labels.add(picklist.getJSONObject(i).getString("label"));
            values.add(picklist.getJSONObject(i).getString("value"));
        }
        EditText previous = homeActivity.fieldViews.get(name);
        // This EditText is never added to the layout; it only holds the chosen value for
        // validateAndSave.
        EditText selected = new EditText(getContext());
        selected.setText(previous != null ? previous.getText().toString() : value);
        Spinner spinner = new Spinner(getContext());
        spinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_text, R.id.spinner_text_id, labels));
        // indexOf returns -1 for an empty or unknown value, and Math.max turns that into 0, the
        // first item.
        spinner.setSelection(Math.max(0, values.indexOf(selected.getText().toString())));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes values directly because the adapter's labels were built in the
                // same order.
                selected.setText(values.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        homeActivity.fieldViews.put(name, selected);
        return spinner;
    }

    /**
     * The selection is kept in fieldValues as values joined with " |##| ", as AddFragment sends it.
     */
    private View addMultiPicklistWidget(String name, String label, JSONArray picklist, String value) throws JSONException {
        String[] labels = new String[picklist.length()];
        String[] values = new String[picklist.length()];
        for (int i = 0; i < picklist.length(); i++) {
            labels[i] = picklist.getJSONObject(i).getString("label");
            values[i] = picklist.getJSONObject(i).getString("value");
        }
        // Only the first build seeds the record's value, so choices made before a rebuild are
        // kept.
        if (!homeActivity.fieldValues.containsKey(name)) {
            homeActivity.fieldValues.put(name, value);
        }
        TextView selectedText = new TextView(getContext());
        selectedText.setTextColor(Color.BLACK);
        selectedText.setTextSize(16);
        selectedText.setText(homeActivity.fieldValues.get(name));
        selectedText.setOnClickListener(v -> {
            // The stored text is split on the separator, so "A |##| B" gives [A, B]; "" gives
            // [""], which matches no value unless a value is itself empty.
            List<String> chosen = Arrays.asList(homeActivity.fieldValues.get(name).split(" \\|##\\| "));
            boolean[] checked = new boolean[values.length];
            for (int i = 0; i < values.length; i++) {
                checked[i] = chosen.contains(values[i]);
            }
            new AlertDialog.Builder(getContext())
                    .setTitle(label)
                    .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        List<String> picked = new ArrayList<>();
                        for (int i = 0; i < values.length; i++) {
                            if (checked[i]) {
                                picked.add(values[i]);
                            }
                        }
                        // For example, picking A and C stores "A |##| C"; picking nothing stores
                        // "".
                        homeActivity.fieldValues.put(name, TextUtils.join(" |##| ", picked));
                        selectedText.setText(homeActivity.fieldValues.get(name));
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        });
        return selectedText;
    }

    /**
     * recordJson keeps one object per reference: the field name maps to the id and "name" to the
     * shown text. It starts as the record's value and is replaced by HomeActivity.selectReference
     * when a record is picked from the list that openRecordList opens.
     */
    private View addReferenceWidget(JSONObject field, JSONObject type, String value) throws JSONException {
        String name = field.getString("name");
        boolean owner = type.getString("name").equals("owner");
        // Owner fields have no refersTo list; an empty array stands in and the owner flag decides
        // the target.
        JSONArray refersTo = owner ? new JSONArray() : type.getJSONArray("refersTo");
        CharSequence[] targets = new CharSequence[refersTo.length()];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = refersTo.getString(i);
        }
        JSONObject reference = homeActivity.recordJson.get(name);
        // The first build stores the raw value under both keys, so the id is shown as the name
        // until a pick replaces the object.
        if (reference == null) {
            reference = new JSONObject();
            reference.put(name, value);
            reference.put("name", value);
            homeActivity.recordJson.put(name, reference);
        }
        // null is passed because the text comes from recordJson, which already survives rebuilds;
        // this field is not put in any widget map.
        EditText referenceField = newInput(null, reference.getString("name"));
        referenceField.setFocusable(false);
        referenceField.setLongClickable(false);
        referenceField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
        referenceField.setOnClickListener(v -> pickReference(field, owner, targets));
        return referenceField;
    }

    /**
     * An owner field opens Users with the ownerUser query, a single target opens that module
     * (referenceUser for Users, nothing for Currency), several targets offer a choice and none
     * shows an empty-reference notice.
     */
    private void pickReference(JSONObject field, boolean owner, CharSequence[] targets) {
        try {
            // Owner fields always open Users, even though targets is empty for them.
            if (owner || targets.length == 1) {
                String module = owner ? "Users" : targets[0].toString();
                // A single Currency target opens nothing and returns.
                if (!module.equals("Currency")) {
                    ModuleViewState moduleViewState = new ModuleViewState(module, module);
                    if (module.equals("Users")) {
                        moduleViewState.setReferenceType(owner ? "ownerUser" : "referenceUser");
                    }
                    listener.openRecordList(moduleViewState, field.getString("name"));
                }
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Reaching the else branch means a non-owner field with no targets at all.
            if (targets.length > 1) {
                builder.setTitle(field.getString("label"));
                // -1 leaves no module preselected.
                builder.setSingleChoiceItems(targets, -1, new ModuleChoiceDialogListener(this, targets, field));
            } else {
                builder.setTitle("Empty Reference");
                builder.setMessage("No references found for this field.");
                builder.setPositiveButton(R.string.ok, new EmptyClickListener(this));
            }
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the widgets' values from homeActivity's maps (each field name sits in one of them),
     * checks mandatory fields, e-mails and URLs, and sends the record or lists the problems.
     */
    private void validateAndSave() {
        try {
            JSONObject values = new JSONObject();
            // values.put replaces earlier entries, so the map order decides which value wins if a
            // name sat in two maps.
            for (Map<String, EditText> inputs : Arrays.asList(homeActivity.inputFields, homeActivity.dateFields, homeActivity.fieldViews)) {
                for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
                    values.put(entry.getKey(), entry.getValue().getText().toString());
                }
            }
            for (Map.Entry<String, CheckBox> entry : homeActivity.checkBoxFields.entrySet()) {
                // Checkboxes stay JSON booleans, so the rewrite below emits them unquoted, for
                // example b : true.
                values.put(entry.getKey(), entry.getValue().isChecked());
            }
            for (Map<String, String> texts : Arrays.asList(homeActivity.timeValues, homeActivity.fieldValues)) {
                for (Map.Entry<String, String> entry : texts.entrySet()) {
                    values.put(entry.getKey(), entry.getValue());
                }
            }
            // Empty references are left out, so a mandatory one counts as missing below.
            for (Map.Entry<String, JSONObject> entry : homeActivity.recordJson.entrySet()) {
                // The id sits under the field's own name; a reference with an empty id is left
                // out.
                if (!entry.getValue().optString(entry.getKey()).isEmpty()) {
                    values.put(entry.getKey(), entry.getValue().getString(entry.getKey()));
                }
            }
            List<String> missing = new ArrayList<>();
            for (Map.Entry<String, String> entry : requiredFields.entrySet()) {
                // optString turns a boolean into "true" or "false", so a mandatory checkbox never
                // counts as missing.
                if (values.optString(entry.getKey()).isEmpty()) {
                    missing.add("'" + entry.getValue() + "'");
                }
            }
            List<String> invalid = new ArrayList<>();
            for (Map.Entry<String, EditText> entry : emailFields.entrySet()) {
                String email = entry.getValue().getText().toString();
                if (!email.isEmpty() && !email.matches("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$")) {
                    invalid.add(entry.getKey() + " - Invalid");
                }
            }
            for (Map.Entry<String, EditText> entry : urlFields.entrySet()) {
                String url = entry.getValue().getText().toString();
                try {
                    if (!url.isEmpty()) {
                        // For example, "example.com" has no protocol, so new URL throws and the
                        // field is listed as invalid.
                        new URL(url).toURI();
                    }
                } catch (Exception e) {
                    invalid.add(entry.getKey() + " - Invalid");
                }
            }
            // For example, one missing field and one bad e-mail give "'Last Name'", a blank line,
            // then "Email - Invalid".
            String message = TextUtils.join(", ", missing);
            if (!invalid.isEmpty()) {
                message += (message.isEmpty() ? "" : "\n\n") + TextUtils.join(", ", invalid);
            }
            if (message.isEmpty()) {
                // The same rewrite as AddFragment's: {"a":"x","b":true} becomes {a : "x", b : true}.
                submitRecord(values.toString().replaceAll(",\"", ", ").replaceAll("(?<!\\\\)\":", " : ").replace("{\"", "{"));
            } else {
                // The progress dialog is closed first so the message dialog is not left behind it.
                progressDialog.dismiss();
                new AlertDialog.Builder(getContext()).setTitle("Required").setMessage(message).setPositiveButton(R.string.ok, null).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitRecord(String data) {
        try {
            // data and recordId are inserted into the mutation as they are; post adds the query,
            // module and token as form fields.
            post("/api/graphql/index.php?api=graphql", "mutation { process(data : " + data + " , module : \"" + moduleName + "\" , id : " + recordId + " ) }", new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    progressDialog.dismiss();
                    // Success requires data.process in the reply; any other reply shows the
                    // failure toast and keeps the form open.
                    if (response.optJSONObject("data") != null && response.optJSONObject("data").has("process")) {
                        Toast.makeText(getContext(), getString(R.string.added_successfuly), Toast.LENGTH_SHORT).show();
                        // The flag is set on homeActivity before leaving, so it is already set
                        // when the back navigation runs.
                        homeActivity.recordSaved = true;
                        getActivity().onBackPressed();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.added_failed), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(String message, ErrorType errorType) {
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), getString(R.string.added_failed), Toast.LENGTH_SHORT).show();
                    // The failure toast shows before the auth retry, and the retry sends the same
                    // data without the progress dialog.
                    handleError(errorType, () -> submitRecord(data));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views exist here because onCreateView runs before onActivityCreated; the spinner
        // stays until buildFields or handleError hides it.
        progressBar.setVisibility(View.VISIBLE);
        loadSchema();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof EditListener) {
                listener = (EditListener) context;
            } else {
                throw new RuntimeException(context.toString() + " must implement EditListener");
            }
            homeActivity = (HomeActivity) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the add form's layout, and this fragment reuses its ids.
        View view = inflater.inflate(R.layout.fragment_add, container, false);
        // The fragment needs arguments with ModuleName, RecordId and Label before its view is
        // created.
        moduleName = getArguments().getString("ModuleName");
        recordId = getArguments().getString("RecordId");
        formLayout = view.findViewById(R.id.add_layout);
        progressBar = view.findViewById(R.id.loader);
        errorLayout = view.findViewById(R.id.errorLayout);
        ((TextView) view.findViewById(R.id.title)).setText(getArguments().getString("Label"));
        view.findViewById(R.id.save_icon).setOnClickListener(v -> {
            // The dialog is indeterminate and not cancelable, and it is shown before validation
            // starts.
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.saving_please_wait), true, false);
            validateAndSave();
        });
        view.findViewById(R.id.back_icon).setOnClickListener(v -> getActivity().onBackPressed());
        // Try again restarts the whole load from the schema.
        view.findViewById(R.id.tryAgain).setOnClickListener(v -> loadSchema());
        return view;
    }

    /**
     * The hosting context must implement this. openRecordList receives the reference field's name,
     * the recordJson key that HomeActivity.selectReference fills.
     */
    public interface EditListener extends SessionAccess {
        /**
         * fieldName is the key in homeActivity.recordJson that the picked record fills.
         */
        void openRecordList(ModuleViewState moduleViewState, String fieldName);

        void openRecordListFiltered(ModuleViewState moduleViewState, String productRefKey, String productPriceKey);
    }
}
