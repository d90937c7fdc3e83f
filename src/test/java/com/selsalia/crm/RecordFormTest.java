/*
 * Fills in HomeActivity's add and edit forms under Robolectric and checks what the backend stores
 * by querying the saved record through graphql. Fields are reached in two ways: through the
 * activity's inputFields, dateFields, timeFields and checkBoxFields maps keyed by field name, or
 * through the label text of their form row with field. Reference fields are filled by pick, which
 * opens the record list and taps a row by its label. Dialogs are answered through ShadowDialog's
 * latest dialog. A save is awaited through its success toast, and a refused save is read from the
 * dialog listing missing and invalid fields.
 */
package com.selsalia.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.selsalia.crm.model.AppDatabase;
import com.selsalia.crm.model.ModuleViewState;
import com.selsalia.crm.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Jobs 13 (add a record, AddFragment) and 14 (edit a record, EditFragment). */
@RunWith(RobolectricTestRunner.class)
public class RecordFormTest extends CrmTestBase {

    /**
     * Depth-first list of v and every view below it, each parent before its children and siblings
     * in layout order.
     */
    private static List<View> views(View v) {
        List<View> all = new ArrayList<>();
        all.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all.addAll(views(((ViewGroup) v).getChildAt(i)));
        return all;
    }

    /** The last view of the type in the form row with that label. */
    private static <T extends View> T field(HomeActivity home, String label, Class<T> type) {
        // Only direct children of add_layout are treated as rows. A missing form returns null
        // rather than throwing, so waitFor conditions can call this before the form exists.
        ViewGroup form = home.findViewById(R.id.add_layout);
        for (int i = 0; form != null && i < form.getChildCount(); i++) {
            T last = null;
            boolean labelled = false;
            for (View v : views(form.getChildAt(i))) {
                // A row counts as labelled when any plain TextView in it, with asterisks removed
                // and trimmed, equals label; for example "Last Name *" matches "Last Name".
                // EditTexts are excluded, so text typed into a field never matches as a label.
                labelled |= v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().replace("*", "").trim().equals(label);
                // Keeps overwriting, so the last view of the type in the row wins: for TextView
                // this is the value after the label, and for the End Time row's ImageView the
                // clear button.
                if (type.isInstance(v)) last = type.cast(v);
            }
            // A labelled row without a view of the type returns null instead of searching later
            // rows.
            if (labelled) return last;
        }
        return null;
    }

    private static void choose(HomeActivity home, String label, String option) {
        Spinner spinner = field(home, label, Spinner.class);
        // Idling the main looper lets the selection's listener run before the caller reads the
        // form.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(option));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the reference field (and the target module in its choice dialog), then the row in the list it opens. */
    private static void pick(HomeActivity home, String label, int target, String row) {
        // A non-negative target is the item to click in the module choice dialog shown for a
        // reference to more than one module; -1 means the field opens the list directly.
        field(home, label, EditText.class).performClick();
        if (target >= 0) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(target);
        row(home, row).performClick();
        // The field is looked up afresh on each check and may be null for a while after the list
        // closes; the wait ends once it shows the picked row's text.
        waitFor(() -> field(home, label, EditText.class) != null && row.equals(field(home, label, EditText.class).getText().toString()));
    }

    /** The label of the list row with that text, once shown. */
    private static View row(HomeActivity home, String text) {
        // A one-element array lets the lambda hand the found view back out, since a captured local
        // must be effectively final.
        View[] hit = new View[1];
        waitFor(() -> (hit[0] = shownRow(home, text)) != null);
        return hit[0];
    }

    private static View shownRow(HomeActivity home, String text) {
        RecyclerView list = home.findViewById(R.id.recordlister_recycler_view);
        if (list == null || list.getAdapter() == null) return null;
        // Measuring and laying out the list at 480 by 4000 pixels makes the RecyclerView bind
        // holders for the rows that fit; positions without a holder are skipped.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            TextView label = h == null ? null : h.itemView.findViewById(R.id.recordLabel);
            if (label != null && text.equals(label.getText().toString())) return label;
        }
        return null;
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(HomeActivity home, int toast) {
        home.findViewById(R.id.save_icon).performClick();
        // Edit saves are awaited with the same added_successfuly string, as the edit test shows.
        waitFor(() -> home.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String refusal() {
        // Reads the message of the dialog a refused save shows and closes it with its positive
        // button, leaving the form open for corrections.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        ok(dialog);
        return message;
    }

    /** The add form as the module list's add button opens it. */
    private static HomeActivity form(HomeActivity home, String module) {
        // Selecting the module opens its list; the fab exists only once that list is shown.
        home.onModuleSelected(new ModuleViewState(module, module));
        waitFor(() -> home.findViewById(R.id.fab) != null);
        home.findViewById(R.id.fab).performClick();
        // Event and quote forms have a subject field and contact forms a lastname field; either
        // key in inputFields means the form is built.
        waitFor(() -> home.inputFields.containsKey("subject") || home.inputFields.containsKey("lastname"));
        return home;
    }

    /** Asserts the server's record holds these field/value pairs. */
    private void assertSaved(String module, int id, String... pairs) throws Exception {
        StringBuilder fields = new StringBuilder();
        // pairs alternates field name and expected value, so only even indexes are names; for
        // ("lastname", "Novak") the query selects { lastname }. An odd count throws
        // ArrayIndexOutOfBoundsException in the check loop.
        for (int i = 0; i < pairs.length; i += 2) fields.append(" ").append(pairs[i]);
        JSONObject saved = graphql(token(), "{ get_record(module: \"" + module + "\", id: " + id + ") {" + fields + " } }").getJSONObject("get_record");
        // Every value is compared as a string with the field name as the failure message, so
        // booleans and numbers are written as "true" or "2".
        for (int i = 0; i < pairs.length; i += 2) assertEquals(pairs[i], pairs[i + 1], saved.getString(pairs[i]));
    }

    @Test
    public void addsContactFromTheListsAddButton() throws Exception {
        HomeActivity home = form(startHome(), "Contacts");
        // A new contact form comes with the currency already filled in.
        assertEquals("Euro", field(home, "Currency", EditText.class).getText().toString());
        pick(home, "Contact Manager", -1, "Sam Sales");
        pick(home, "Assigned To", -1, "Team Selling");
        home.inputFields.get("firstname").setText("Ida");
        home.inputFields.get("lastname").setText("Novak");
        home.inputFields.get("email").setText("ida@novak.example");
        home.inputFields.get("website").setText("https://novak.example/a");
        home.inputFields.get("phone").setText("+49 30 99");
        home.checkBoxFields.get("emailoptout").performClick();
        home.dateFields.get("birthday").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so 4 is May and the saved birthday reads
        // 1990-05-17.
        date.updateDate(1990, 4, 17);
        ok(date);
        choose(home, "Lead Source", "Partner");
        field(home, "Interests", TextView.class).performClick();
        AlertDialog interests = (AlertDialog) ShadowDialog.getLatestDialog();
        // Items 1 and 3 of the multi-select list; the field joins the chosen labels with " |##| ".
        shadowOf(interests).clickOnItem(1);
        shadowOf(interests).clickOnItem(3);
        ok(interests);
        assertEquals("Cruises |##| Beach", field(home, "Interests", TextView.class).getText().toString());
        save(home, R.string.added_successfuly);
        // Reference fields are stored as record ids, so the two picked references show as 2 and 3
        // and the prefilled currency as 4.
        assertSaved("Contacts", 32, "firstname", "Ida", "lastname", "Novak", "email", "ida@novak.example", "website", "https://novak.example/a",
                "phone", "+49 30 99", "emailoptout", "true", "birthday", "1990-05-17", "leadsource", "Partner", "interests", "Cruises |##| Beach",
                "contact_manager", "2", "assigned_user_id", "3", "currency_id", "4");
    }

    @Test
    public void addsEventWithTimesAndAMultiModuleReference() throws Exception {
        TimeZone deviceZone = TimeZone.getDefault();
        // Pins the default time zone so the picked times do not depend on the machine's zone; the
        // finally block restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            HomeActivity home = form(startHome(), "Calendar");
            // Item 2 of the Related To module dialog picks the module whose list holds the target
            // row, saved below as parent_id 21.
            pick(home, "Related To", 2, "Baltic Cruise");
            home.inputFields.get("subject").setText("Cruise briefing");
            home.dateFields.get("date_start").setText("2025-03-04");
            home.dateFields.get("due_date").setText("2025-03-04");
            home.timeFields.get("time_start").performClick();
            TimePickerDialog start = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Times picked as 9:30 and 10:15 are stored as 09:30:00 and 10:15:00.
            start.updateTime(9, 30);
            ok(start);
            home.timeFields.get("time_end").performClick();
            TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
            end.updateTime(10, 15);
            ok(end);
            save(home, R.string.added_successfuly);
            assertSaved("Calendar", 32, "subject", "Cruise briefing", "date_start", "2025-03-04", "time_start", "09:30:00", "time_end", "10:15:00", "parent_id", "21");
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void addsQuoteWithProductRowsAndTheRegionsTaxRates() throws Exception {
        HomeActivity home = form(startHome(), "Quotes");
        pick(home, "Organization Name", -1, "Alpine Tours GmbH");
        home.inputFields.get("subject").setText("Summer kit");
        choose(home, "Quote Stage", "Delivered");
        // The first tap on Add New Item opens the item dialog, whose reference field starts a
        // product pick that returns to the form.
        field(home, "Add New Item", Button.class).performClick();
        // Item 0 of the choice dialog selects the module whose list holds the product row.
        ShadowDialog.getLatestDialog().findViewById(R.id.item_reference).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        row(home, "Travel Guide Book").performClick();
        waitFor(() -> field(home, "Add New Item", Button.class) != null);
        // Opening the item dialog again shows the picked product in item_reference.
        field(home, "Add New Item", Button.class).performClick();
        Dialog items = ShadowDialog.getLatestDialog();
        assertEquals("Travel Guide Book", ((EditText) items.findViewById(R.id.item_reference)).getText().toString());
        ((EditText) items.findViewById(R.id.item_quantity)).setText("2");
        assertEquals("50.0", ((EditText) items.findViewById(R.id.selling_price)).getText().toString());
        items.findViewById(R.id.close_item_dialog).performClick();
        // Before a tax region is chosen, the grand total reads 61.75.
        waitFor(() -> "61.75".equals(home.inputFields.get("hdnGrandTotal").getText().toString()));
        assertEquals("50.0", home.inputFields.get("pre_tax_total").getText().toString());
        choose(home, "Tax Region", "Berlin");
        // With the Berlin region the saved rates are 16 and 4.5, so 50.0 + 8.0 + 2.25 gives 60.25.
        waitFor(() -> "60.25".equals(home.inputFields.get("hdnGrandTotal").getText().toString()));
        save(home, R.string.added_successfuly);
        assertSaved("Quotes", 32, "subject", "Summer kit", "quotestage", "Delivered", "account_id", "10", "region_id", "2", "hdnTaxType", "individual",
                "productid1", "23", "quantity1", "2", "tax1", "16", "tax2", "4.500", "pre_tax_total", "50.0", "hdnGrandTotal", "60.25");
    }

    @Test
    public void addKeepsAPicklistChoiceWhoseLabelIsNotItsValueAcrossAReferencePick() throws Exception {
        HomeActivity home = form(startHome(), "Quotes");
        home.inputFields.get("subject").setText("Winter kit");
        // The Berlin label is stored as region_id 2, so the spinner's label and its value differ.
        choose(home, "Tax Region", "Berlin");
        // The reference pick leaves the form for the list and comes back; the spinner must still
        // show Berlin afterwards.
        pick(home, "Organization Name", -1, "Alpine Tours GmbH");
        assertEquals("Berlin", field(home, "Tax Region", Spinner.class).getSelectedItem());
        save(home, R.string.added_successfuly);
        assertSaved("Quotes", 32, "subject", "Winter kit", "region_id", "2", "hdnTaxType", "individual");
    }

    @Test
    public void addDoesNotSendATimeClearedWithItsClearButton() throws Exception {
        HomeActivity home = form(startHome(), "Calendar");
        home.inputFields.get("subject").setText("Cruise briefing");
        home.dateFields.get("date_start").setText("2025-03-04");
        home.dateFields.get("due_date").setText("2025-03-04");
        for (String name : new String[]{"time_start", "time_end"}) {
            home.timeFields.get(name).performClick();
            // Accepting each picker unchanged fills both times with the dialog's starting time.
            ok(ShadowDialog.getLatestDialog());
        }
        // The last ImageView in the End Time row clears the time; the save must then refuse with
        // End Time listed as missing rather than sending the old time.
        field(home, "End Time", ImageView.class).performClick();
        assertEquals("", home.timeFields.get("time_end").getText().toString());
        home.findViewById(R.id.save_icon).performClick();
        assertEquals("'End Time'", refusal());
    }

    @Test
    public void addRefusesMissingAndInvalidValuesUntilCorrected() throws Exception {
        HomeActivity home = form(startHome(), "Contacts");
        home.inputFields.get("email").setText("ida@novak");
        home.inputFields.get("website").setText("https://novak .example");
        home.findViewById(R.id.save_icon).performClick();
        // Missing fields are quoted first, then each invalid one appears as "Label - Invalid", all
        // separated by blank lines.
        assertEquals("'Last Name'\n\nEmail - Invalid\n\nWebsite - Invalid", refusal());
        home.inputFields.get("lastname").setText("Novak");
        home.inputFields.get("email").setText("ida@novak.example");
        // An emptied website is not checked, so this save goes through.
        home.inputFields.get("website").setText("");
        save(home, R.string.added_successfuly);
        assertSaved("Contacts", 32, "lastname", "Novak", "email", "ida@novak.example");
    }

    @Test
    public void addRepeatsTheSaveWithANewTokenAfterAnAuthenticationError() throws Exception {
        HomeActivity home = form(startHome(), "Contacts");
        // allowMainThreadQueries lets the insert run on the test thread; the row holds the server
        // URL, the login and the token the activity currently uses.
        Room.databaseBuilder(home, AppDatabase.class, "vibe_database").allowMainThreadQueries().build()
                .getUserDao().insert(new User(baseUrl, "admin", "admin", home.getToken()));
        home.inputFields.get("lastname").setText("Novak");
        // Expiring every token makes the first save fail authentication, so the toast and the
        // stored record are only reached if the save is repeated with a new token.
        server.expireTokens();
        save(home, R.string.added_successfuly);
        assertSaved("Contacts", 32, "lastname", "Novak");
    }

    @Test
    public void editsContactFromTheListsEditButton() throws Exception {
        HomeActivity home = startHome();
        home.onModuleSelected(new ModuleViewState("Contacts", "Contacts"));
        ((View) row(home, "Ana Rao").getParent()).findViewById(R.id.editRecord).performClick();
        waitFor(() -> home.inputFields.containsKey("lastname"));
        assertEquals("Rao", home.inputFields.get("lastname").getText().toString());
        // The edit form loads the stored values: the spinner shows the stored label and the
        // interests come back joined by " |##| ".
        assertEquals("Web Site", field(home, "Lead Source", Spinner.class).getSelectedItem());
        assertEquals("Hiking |##| Beach", field(home, "Interests", TextView.class).getText().toString());
        home.inputFields.get("lastname").setText("");
        home.inputFields.get("email").setText("ana@");
        home.findViewById(R.id.save_icon).performClick();
        // An emptied required field and an invalid email both block the save and are listed
        // together.
        assertEquals("'Last Name'\n\nEmail - Invalid", refusal());
        home.inputFields.get("lastname").setText("Rao-Smith");
        home.inputFields.get("email").setText("ana@alpine.example");
        choose(home, "Lead Source", "Partner");
        save(home, R.string.added_successfuly);
        // Fields the edit left alone must keep their stored values, references included.
        assertSaved("Contacts", 12, "lastname", "Rao-Smith", "leadsource", "Partner", "firstname", "Ana", "birthday", "1988-04-12", "emailoptout", "false",
                "interests", "Hiking |##| Beach", "website", "https://ana.example", "account_id", "10", "contact_manager", "2", "currency_id", "4");
    }
}
