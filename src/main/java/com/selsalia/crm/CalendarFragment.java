/*
 * Shows a month calendar with an event list beneath it. The fragment inflates its layout and hands
 * the list, refresh layout and empty-record label to an EventCalendarListener, which drives a
 * CaldroidFragment placed in this layout's calendar container. The host activity is captured in
 * onAttach and serves two roles: it is the callback target for opening add, edit and detail
 * screens, and it owns the navigation drawer. Once the activity exists, the toolbar becomes the
 * action bar, and the IsTablet argument decides whether the home-as-up arrow stays. The options
 * menu either toggles the drawer or opens the add screen for the Calendar module.
 */
package com.selsalia.crm;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selsalia.crm.model.ModuleViewState;
import com.roomorama.caldroid.CaldroidFragment;

public class CalendarFragment extends Fragment {

    /**
     * Set only in onAttach. onCreateView and onOptionsItemSelected use it as is.
     */
    private CalendarCallbacks callbacks;
    /**
     * The same object as callbacks, viewed as HomeActivity so its public drawerLayout can be
     * reached.
     */
    private HomeActivity homeActivity;

    /**
     * Assigned in onCreateView, and the same view is passed to the calendar listener, which uses
     * it for the empty state.
     */
    public TextView noRecordView;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof ChartsFragment.ChartsListener) {
                callbacks = (CalendarCallbacks) context;
                homeActivity = (HomeActivity) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and the add-event item would not
        // appear.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_calendar, container, false);
        try {

            RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.eventlister_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            listView.setLayoutManager(layoutManager);
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.eventRefresh);
            noRecordView = (TextView) rootView.findViewById(R.id.noRecord);
            CaldroidFragment caldroidFragment = new CaldroidFragment();
            // The listener gets the list, the refresh layout and the empty label, so it can fill
            // the event list for whatever the calendar reports.
            caldroidFragment.setCaldroidListener(new EventCalendarListener(this, caldroidFragment, listView, callbacks, refreshLayout, noRecordView));
            // Setup arguments
            android.os.Bundle args = new Bundle();
            // These are Caldroid argument keys: rectangular rather than square cells, the dark
            // theme, weeks starting on Monday, and only as many week rows as the month needs
            // instead of a fixed six.
            args.putBoolean("squareTextViewCell", false);
            args.putInt("themeResource", R.style.CaldroidDefaultDark);
            args.putInt("startDayOfWeek", CaldroidFragment.MONDAY);
            args.putBoolean("sixWeeksInCalendar", false);
            caldroidFragment.setArguments(args);
            // Attach to the activity
            FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
            // commit is asynchronous, so the replace runs after this method has returned rootView
            // and caldroid_container is in the hierarchy.
            t.replace(R.id.caldroid_container, caldroidFragment);
            t.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (getView() != null) {
                // Reads the IsTablet flag that HomeActivity.showCalendar always puts into the
                // arguments. The value is auto-unboxed, so an absent argument bundle throws into
                // the catch below.
                Boolean isTabletDevice = getArguments().getBoolean("IsTablet");
                Toolbar toolbar = (Toolbar) getView().findViewById(R.id.calendar_toolbar);
                toolbar.setTitleTextColor(Color.WHITE);
                toolbar.setNavigationIcon(R.drawable.ic_menu);


                toolbar.setTitle("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides any soft keyboard still open on this fragment's window.
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                ((HomeActivity) getActivity()).setSupportActionBar(toolbar);
                ((HomeActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // On tablets the drawer is locked open by the activity, so the up arrow just
                // enabled is turned off again.
                if (isTabletDevice) {
                    ((HomeActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar_add_menu, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The navigation icon acts as a drawer toggle. After the break, control reaches
                // the super call, which returns false for this item.
                if (homeActivity.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    homeActivity.drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    homeActivity.drawerLayout.openDrawer(Gravity.LEFT);
                }
                break;
            case R.id.add_event:
                // Returning true marks the add item as handled, so it is not passed on.
                callbacks.openAddFragment("Calendar", "Calendar");
                return true;

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Implemented by HomeActivity. Each of the three methods replaces the main container with an
     * edit, detail or add screen.
     */
    interface CalendarCallbacks extends SessionAccess {

        void openEditFragment(String recordId, String moduleName, String label);

        void openRecordDetails(String mId, String mname, ModuleViewState viewState, String label);

        void openAddFragment(String mname, String label);


    }
}
