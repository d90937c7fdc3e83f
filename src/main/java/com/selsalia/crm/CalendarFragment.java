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

    private CalendarCallbacks callbacks;
    private HomeActivity homeActivity;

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
    public void h0(android.os.Bundle savedInstanceState) {
        super.h0(savedInstanceState);
        this.o1(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_calendar, container, false);
        try {

            RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.eventlister_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(s());
            listView.setLayoutManager(layoutManager);
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.eventRefresh);
            noRecordView = (TextView) rootView.findViewById(R.id.noRecord);
            CaldroidFragment caldroidFragment = new CaldroidFragment();
            caldroidFragment.f2(new CalendarFragment2(this, caldroidFragment, listView, callbacks, refreshLayout, noRecordView));
            // Setup arguments
            android.os.Bundle args = new Bundle();
            args.putBoolean("squareTextViewCell", false);
            args.putInt("themeResource", R.style.CaldroidDefaultDark);
            args.putInt("startDayOfWeek", CaldroidFragment.Q0);
            args.putBoolean("sixWeeksInCalendar", false);
            caldroidFragment.n1(args);
            // Attach to the activity
            FragmentTransaction t = l().getSupportFragmentManager().beginTransaction();
            t.n(R.id.caldroid_container, caldroidFragment);
            t.g();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void b0(Bundle savedInstanceState) {
        super.b0(savedInstanceState);
        try {
            if (P() != null) {
                Boolean isTabletDevice = q().getBoolean("IsTablet");
                Toolbar toolbar = (Toolbar) P().findViewById(R.id.calendar_toolbar);
                toolbar.setTitleTextColor(Color.WHITE);
                toolbar.setNavigationIcon(R.drawable.ic_menu);


                toolbar.setTitle("");
                InputMethodManager imm = (InputMethodManager) l().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(P().getWindowToken(), 0);

                ((HomeActivity) l()).setSupportActionBar(toolbar);
                ((HomeActivity) l()).getSupportActionBar().s(true);
                if (isTabletDevice) {
                    ((HomeActivity) l()).getSupportActionBar().s(false);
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
    public boolean v0(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                if (homeActivity.drawerLayout.C(Gravity.LEFT)) {
                    homeActivity.drawerLayout.d(Gravity.LEFT);
                } else {
                    homeActivity.drawerLayout.J(Gravity.LEFT);
                }
                break;
            case R.id.add_event:
                callbacks.openAddFragment("Calendar", "Calendar");
                return true;

        }

        return super.v0(item);
    }


    interface CalendarCallbacks extends SessionAccess {

        void openEditFragment(String recordId, String moduleName, String label);

        void openRecordDetails(String mId, String mname, ModuleViewState viewState, String label);

        void openAddFragment(String mname, String label);


    }
}
