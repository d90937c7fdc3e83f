/*
 * Hosts the signed-in part of the app. A single main container swaps among calendar, charts,
 * search, record-list, detail, add, edit and map fragments, and this activity implements those
 * fragments' listener interfaces so their navigation requests come back through it. Session data
 * (username, base URL, token) arrives as intent extras from the login screen. When the intent
 * carries NotifyClicked, the session is instead reloaded by LoadUserTask and the record named in
 * the intent is opened. A set of public maps is shared scratch state for add and edit forms:
 * pickers write selections and prices into them, and opening an add or edit screen replaces them
 * all.
 */
package com.selsalia.crm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selsalia.crm.chooser.AddFragment;
import com.selsalia.crm.picker.EditFragment;
import com.selsalia.crm.search.GlobalSearchFragment;
import com.selsalia.crm.details.RelatedFragment;
import com.selsalia.crm.map.NearLocationFragment;
import com.selsalia.crm.model.ClearDatabaseTask;
import com.selsalia.crm.model.DeleteUserTask;
import com.selsalia.crm.model.LoadUserTask;
import com.selsalia.crm.model.ModuleViewState;
import com.selsalia.crm.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements
        DrawerFragment.DrawerListener,
        RecordListerFragment.RecordListener,
        ChartsFragment.ChartsListener,
        RecordDetailsFragment.OnFragmentInteractionListener,
        RelatedFragment.OnRelatedActionListener,
        AddFragment.AddListener,
        EditFragment.EditListener,
        CalendarFragment.CalendarCallbacks,
        GlobalSearchFragment.GlobalSearchListener,
        NearLocationFragment.NearLocationListener,
        SessionAccess,
        LoadUserTask.LoadCallback {

    /**
     * getToken and getBaseUrl turn a null here into an empty string, so callers never receive null
     * even before the session is filled.
     */
    private String token;
    private String url;
    private String username;
    private DrawerFragment drawerFragment;
    /**
     * Public because CalendarFragment opens and closes the drawer directly.
     */
    public DrawerLayout drawerLayout;

    public String userCurrency;
    public String userCurrencyId;
    public String userTimeZone;
    public String dateFormat;

    /**
     * Keyed by field name. openAddFragment and openEditFragment replace these maps with new ones
     * rather than clearing them, so any reference still held to an old map keeps its old contents.
     */
    public Map<String, EditText> inputFields = new HashMap<>();
    public Map<String, CheckBox> checkBoxFields = new HashMap<>();
    public Map<String, EditText> dateFields = new HashMap<>();
    public Map<String, EditText> timeFields = new HashMap<>();
    public Map<String, EditText> fieldViews = new HashMap<>();
    /**
     * Holds one JSON object per reference field: the display label under name, and the chosen id
     * under the field's own key.
     */
    public Map<String, JSONObject> recordJson = new HashMap<>();
    public Map<String, String> fieldValues = new HashMap<>();
    public Map<String, String> timeValues = new HashMap<>();
    public Boolean recordSaved = false;
    /**
     * Seeded lazily by getProductRows with a single blank row.
     */
    private List<Map<String, String>> productRows = new ArrayList<>();
    /**
     * Reset to -1 each time an add or edit screen opens.
     */
    public int selectedRegion = -1;
    /**
     * Stored when a picker list opens, so the later selectReference or selectProductPrice call
     * knows which field the choice belongs to.
     */
    private String currentFieldName;
    /**
     * The inputFields key that selectProductPrice writes the picked price into.
     */
    private String currentPriceField;
    public Boolean isTablet;

    public String versionType;

    private void handleIntent(Intent intent) {
        try {
            // Missing extras come back as null and are passed on unchanged. The module name fills
            // both ModuleViewState constructor arguments.
            String recordIdIntent = intent.getStringExtra("id");
            String moduleNameIntent = intent.getStringExtra("module");
            String recordLabelIntent = intent.getStringExtra("label");
            openRecordDetails(recordIdIntent, moduleNameIntent, new ModuleViewState(moduleNameIntent, moduleNameIntent), recordLabelIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<Map<String, String>> getProductRows() {
        // The row is added only while the list is empty. Repeated calls therefore return the same
        // list with the same single row, whose keys carry the suffix 1 for the first line item.
        if (productRows.size() == 0) {
            Map<String, String> row = new HashMap<>();
            row.put("productid1", "");
            row.put("quantity1", "");
            row.put("comment1", "");
            row.put("listprice1", "");
            productRows.add(row);
        }
        return productRows;
    }


    @Override
    public void openEditFragment(String rId, String mname, String label) {
        try {
            //resetting the values
            this.recordSaved = false;
            this.inputFields = new HashMap<>();
            this.checkBoxFields = new HashMap<>();
            this.dateFields = new HashMap<>();
            this.timeFields = new HashMap<>();
            this.fieldViews = new HashMap<>();
            this.recordJson = new HashMap<>();
            this.fieldValues = new HashMap<>();
            this.timeValues = new HashMap<>();
            this.selectedRegion = -1;

            android.os.Bundle args = new android.os.Bundle();
            args.putString("ModuleName", mname);
            args.putString("RecordId", rId);
            args.putString("Label", label);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            Fragment m = new EditFragment();
            ft.replace(R.id.main_fragment_container, m, "EditFragment");
            // Setting arguments after replace is still in time, because the transaction only runs
            // after commit, before the fragment attaches.
            m.setArguments(args);
            // Pressing back pops this entry and returns to the previous screen.
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openMap(String moduleName) {
        this.recordSaved = false;

        Bundle args = new Bundle();
        args.putString("ModuleName", moduleName);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment m = new NearLocationFragment();
        ft.replace(R.id.main_fragment_container, m, "NearLocationFragment");
        m.setArguments(args);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Part of LoadUserTask.LoadCallback. No action is taken here for this callback.
     */
    @Override
    public void onEmpty() {

    }

    @Override
    public void setToken(String token) {
        try {
            this.token = token;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getToken() {
        return this.token == null ? "" : this.token;
    }

    @Override
    public String getBaseUrl() {
        return this.url == null ? "" : this.url;
    }

    /**
     * The tasks are chained through their callbacks. DeleteUserTask's callback starts
     * ClearDatabaseTask, and only ClearDatabaseTask's callback opens the login screen and finishes
     * this activity.
     */
    public void logout(View v) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.areYouSureWantToLogout));
            builder.setPositiveButton(getText(R.string.yes), (dialog, id) -> {
                DeleteUserTask.create(() -> ClearDatabaseTask.create(() -> {
                    Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }, getApplicationContext()).execute(), getApplicationContext()).execute();
            });
            builder.setNegativeButton(getText(R.string.no), null);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void openRecordDetails(String mId, String mname, ModuleViewState viewState, String label) {
        try {
            this.recordSaved = false;
            Boolean isTabletDevice = false;
            // The isTablet resource flag locks the drawer open. It also sets the IsTablet argument
            // the details fragment receives.
            if (getResources().getBoolean(R.bool.isTablet)) {
                this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                isTabletDevice = true;
            }
            Bundle args = new Bundle();
            args.putString("ModuleName", mname);
            args.putString("RecordId", mId);
            args.putString("Label", label);
            args.putSerializable("JOFORCE_MODULE", viewState);
            args.putBoolean("IsTablet", isTabletDevice);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            Fragment m = new RecordDetailsFragment();
            ft.replace(R.id.main_fragment_container, m, "RecordDetailsFragment");
            m.setArguments(args);
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openAddFragment(String mname, String label) {
        try {
            //resetting the values
            this.recordSaved = false;
            this.inputFields = new HashMap<>();
            this.checkBoxFields = new HashMap<>();
            this.dateFields = new HashMap<>();
            this.timeFields = new HashMap<>();
            this.fieldViews = new HashMap<>();
            this.recordJson = new HashMap<>();
            this.fieldValues = new HashMap<>();
            this.timeValues = new HashMap<>();
            this.selectedRegion = -1;

            Bundle args = new Bundle();
            args.putString("ModuleName", mname);
            args.putString("ModuleLabel", label);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            Fragment m = new AddFragment();
            ft.replace(R.id.main_fragment_container, m, "AddFragment");
            m.setArguments(args);
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void openRecordList(ModuleViewState m, String fieldName) {
        try {
            // Stored before the list opens, so a later selectReference call files the pick under
            // this field.
            this.currentFieldName = fieldName;
            Fragment m1;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Opened with true as the second argument, unlike onModuleSelected, which passes
            // false. It is pushed onto the back stack, so back returns to the form.
            m1 = RecordListerFragment.newInstance(m, true, false);
            ft.replace(R.id.main_fragment_container, m1, "RecordListerFragment");
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void openRecordListFiltered(ModuleViewState moduleViewState, String productRefKey, String productPriceKey) {

        try {
            // Both keys are kept. selectProductPrice files the product under productRefKey and
            // writes the price into the inputFields entry for productPriceKey.
            this.currentFieldName = productRefKey;
            this.currentPriceField = productPriceKey;
            Fragment m1;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            m1 = RecordListerFragment.newInstance(moduleViewState, true, false);
            ft.replace(R.id.main_fragment_container, m1, "RecordListerFragment");
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void selectReference(String selectedValue, String selectedLabel) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", selectedLabel);
            // For currentFieldName account_id, value 12 and label Main, recordJson gets account_id
            // mapped to {"name":"Main","account_id":"12"}. If currentFieldName is null,
            // JSONObject.put throws, and the catch only logs it.
            json.put(currentFieldName, selectedValue);
            recordJson.put(currentFieldName, json);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void registerDrawer(DrawerFragment drawerFragment) {
        try {
            this.drawerFragment = drawerFragment;
            // The drawer menu is loaded as soon as the drawer registers, and loaded again in
            // onLoaded once a stored session arrives.
            drawerFragment.loadMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onModuleSelected(ModuleViewState m) {
        try {
            Boolean isTabletDevice = false;
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                isTabletDevice = true;
            } else {
                this.drawerLayout.closeDrawer(Gravity.LEFT);
            }
            // There are three cases. With no lister yet, a new one is created. A visible lister
            // only reloads its filters for the new module and adds nothing to the transaction. A
            // hidden lister is updated and put back in the container.
            RecordListerFragment f = (RecordListerFragment) getSupportFragmentManager().findFragmentByTag("RecordListerFragment"); // Whether the fragment already created
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();//get the fragment manager and transaction
            if (f == null) {//if not already created create a record lister fragment
                ft.replace(R.id.main_fragment_container, RecordListerFragment.newInstance(m, false, isTabletDevice), "RecordListerFragment");
            } else {
                if (f.isVisible()) {
                    f.loadFilters(m);
                } else {
                    f.updateModule(m, false, isTabletDevice);
                    ft.replace(R.id.main_fragment_container, f, "RecordListerFragment");
                }
            }
            // Committing a transaction with no operations, as in the visible-lister case, does
            // nothing.
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void selectProductPrice(String productId, String productLabel, String priceField, String price) {
        try {
            JSONObject js = new JSONObject();
            js.put("name", productLabel);
            js.put(currentFieldName, productId);
            js.put(priceField, price);
            recordJson.put(currentFieldName, js);
            // When the price field has no view yet, an EditText that is never shown is created
            // just to hold the value, so later reads of inputFields still find the price.
            if (inputFields.get(this.currentPriceField) == null) {
                EditText edit = new EditText(this);
                edit.setText(price);
                inputFields.put(this.currentPriceField, edit);
            } else {
                inputFields.get(this.currentPriceField).setText(price);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that it applies when the window and views
        // are created.
        setTheme(R.style.AppTheme_Home);
        super.onCreate(savedInstanceState);
        try {
            // These flags let the layout extend behind the status bar while keeping stable insets.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }
            // The session is taken from the intent only when all three extras are present.
            // Otherwise the fields stay null until onLoaded.
            if (getIntent().hasExtra("USERNAME") && getIntent().hasExtra("URL") && getIntent().hasExtra("TOKEN")) {
                this.username = getIntent().getStringExtra("USERNAME");
                this.url = getIntent().getStringExtra("URL");
                this.token = getIntent().getStringExtra("TOKEN");
            }
            setContentView(R.layout.activity_home_phone);
            drawerLayout = (DrawerLayout) findViewById(R.id.home_phone);
            ImageButton calendar = (ImageButton) findViewById(R.id.calendar);
            // The calendar is the first screen shown after the layout is set.
            showCalendar(calendar);

            if (getIntent().hasExtra("NotifyClicked")) {
                // LoadUserTask reports back through onLoaded, which fills the session and then
                // opens the record named in the intent.
                LoadUserTask.create(this, getApplicationContext()).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() still returns the original intent here, so the new one is passed to
        // handleIntent directly.
        if (intent.hasExtra("NotifyClicked")) {
            handleIntent(intent);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, android.os.PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        if (savedInstanceState != null) {
            Log.d("CrmVendor developer log", "savedinstance state is null");
        }
        if (persistentState != null) {
            Log.d("CrmVendor developer log", "persistent state is null");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, android.os.PersistableBundle persistentState) {
        super.onSaveInstanceState(savedInstanceState, persistentState);
        try {
            // The session is written to both bundles under the same keys that the login screen
            // sends as extras.
            if (this.token != null && this.url != null && this.token != null) {
                savedInstanceState.putString("USERNAME", this.username);
                savedInstanceState.putString("URL", this.url);
                savedInstanceState.putString("TOKEN", this.token);


                persistentState.putString("USERNAME", this.username);
                persistentState.putString("URL", this.url);
                persistentState.putString("TOKEN", this.token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * An existing CalendarFragment found by tag is reused rather than recreated. Its IsTablet
     * argument is read again in CalendarFragment.onActivityCreated.
     */
    public void showCalendar(View v) {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("IsTablet", false);
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                bundle.putBoolean("IsTablet", true);
            } else {
                this.drawerLayout.closeDrawer(Gravity.LEFT);
            }

            // selectModule receives the tapped view, which is the calendar button when called from
            // onCreate.
            drawerFragment.selectModule(v);
            FragmentManager fragmentManager = getSupportFragmentManager();
            CalendarFragment calendar = (CalendarFragment) getSupportFragmentManager().findFragmentByTag("CalendarFragment");
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (calendar == null) {
                calendar = new CalendarFragment();
            }
            ft.replace(R.id.main_fragment_container, calendar, "CalendarFragment");
            calendar.setArguments(bundle);
            // No back-stack entry is added, so the top-level screens (calendar, forecast, search)
            // replace one another instead of stacking.
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showForecast(View v) {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("IsTablet", false);
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                bundle.putBoolean("IsTablet", true);
            } else {
                this.drawerLayout.closeDrawer(Gravity.LEFT);
            }

            drawerFragment.selectModule(v);
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Looked up under the same ChartFragment tag that the replace below uses, so an
            // existing charts fragment is reused.
            ChartsFragment f = (ChartsFragment) getSupportFragmentManager().findFragmentByTag("ChartFragment");
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (f == null) {
                f = new ChartsFragment();
            }
            ft.replace(R.id.main_fragment_container, f, "ChartFragment");
            f.setArguments(bundle);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showGlobalSearch(View v) {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("IsTablet", false);
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                bundle.putBoolean("IsTablet", true);
            } else {
                this.drawerLayout.closeDrawer(Gravity.LEFT);
            }
            drawerFragment.selectModule(v);
            FragmentManager fragmentManager = getSupportFragmentManager();
            GlobalSearchFragment g = (GlobalSearchFragment) getSupportFragmentManager().findFragmentByTag("GlobalSearchFragment");
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // A visible search fragment is left in place and nothing is replaced. Only a new or
            // hidden one is put into the container.
            if (g == null) {
                g = new GlobalSearchFragment();
                ft.replace(R.id.main_fragment_container, g, "GlobalSearchFragment");
            } else {
                if (!g.isVisible()) {
                    ft.replace(R.id.main_fragment_container, g, "GlobalSearchFragment");
                }
            }
            g.setArguments(bundle);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void support(View v) {
        String url = "https://www.crmvendor.example/support";
        // Hands the support address to whichever app handles ACTION_VIEW for it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void onLoaded(User user) {
        try {
            this.username = user.getUsername();
            this.url = user.getUrl();
            this.token = user.getToken();
            handleIntent(getIntent());
            drawerFragment.loadMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
