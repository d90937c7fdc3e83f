/*
 * Drives a Caldroid month grid and a RecyclerView day list from a GraphQL calendar endpoint. Month
 * loads run loadMonthEvents, then MonthEventsCallback, then onMonthEventsLoaded, which marks each
 * day whose count is above zero. Day loads run loadDayEvents, then DayEventsCallback, then
 * showEvents, which builds an EventAdapter. onCaldroidViewCreated must run first: it starts the
 * first month and day loads for today and only then registers pull-to-refresh. Fields are shared
 * across these paths: currentDate is reused by refresh, eventDrawables is reapplied after
 * selections are reset, and one events array is read by the adapter and edited by deletes.
 */
package com.selsalia.crm;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.selsalia.crm.model.ModuleViewState;
import com.selsalia.crm.network.AuthErrorHandler;
import com.selsalia.crm.network.ErrorType;
import com.selsalia.crm.network.GraphqlRequest;
import com.roomorama.caldroid.CaldroidListener;

import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventCalendarListener extends CaldroidListener {
    private final com.roomorama.caldroid.CaldroidFragment caldroid;
    final Fragment fragment;
    /**
     * Holds every date the user selects, plus today's Date when a month load selects it. Nothing
     * in this class removes entries, so clearOtherSelections walks all earlier selections each
     * time.
     */
    private List<Date> selectedDates;
    CalendarFragment.CalendarCallbacks recordActions;
    private RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the date of the last day request in yyyy-MM-dd form. It starts empty, but initCalendar
     * sets it through loadDayEvents before setupSwipeRefresh registers the listener that reads it.
     */
    private String currentDate;
    private TextView emptyView;

    EventCalendarListener(Fragment fragment, com.roomorama.caldroid.CaldroidFragment caldroid, RecyclerView recyclerView, CalendarFragment.CalendarCallbacks callbacks, SwipeRefreshLayout swipeRefresh, TextView emptyView) {
        this.fragment = fragment;
        this.caldroid = caldroid;
        this.selectedDates = new ArrayList<>();
        this.recordActions = callbacks;
        this.recyclerView = recyclerView;
        this.swipeRefresh = swipeRefresh;
        this.currentDate = "";
        this.emptyView = emptyView;
    }

    /**
     * A pull reloads the day in currentDate. The spinner is turned off by DayEventsCallback when
     * the reply or error arrives, or by loadDayEvents if the request cannot be built.
     */
    private void setupSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                loadDayEvents(currentDate);
            }
        });
    }

    /**
     * Resets every entry of selectedDates except date, then passes eventDrawables back to
     * caldroid. The test compares references, so only the exact Date instance passed in is
     * skipped. onSelectDate() adds that same instance first. An exception is printed, and resets already done
     * stay applied.
     */
    private void clearOtherSelections(Date date) {
        try {
            for(Date selectedDate : this.selectedDates) {
                if(selectedDate != date) {
                    // A fresh white drawable and black text undo the look onSelectDate gave this
                    // date, and clearSelectedDate drops it from Caldroid's selection.
                    Drawable normalDrawable = new ColorDrawable(Color.WHITE);
                    caldroid.setBackgroundDrawableForDate(normalDrawable, selectedDate);
                    caldroid.setTextColorForDate(R.color.black, selectedDate);
                    caldroid.clearSelectedDate(selectedDate);
                }
            }
            // The white reset also covers dates that had an event indicator, so the month's
            // indicator map is applied again. Without this step a formerly selected event day
            // would lose its mark.
            caldroid.setBackgroundDrawableForDates(eventDrawables);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a delete_record mutation for one row, where position is the adapter position captured
     * when the row was bound. The progress dialog opened by the confirm button is closed on both
     * reply and error. An authentication error only stores the refreshed token, and the delete
     * itself is not sent again.
     */
    private void deleteRecord(String recordId, String module, int position) {
        try {
            URL url = new URL(this.recordActions.getBaseUrl() + "/api/graphql/index.php?api=graphql&query=mutation { delete_record(module: \"" + module + "\", id: " + recordId  + ") }&module=" + module);
            GraphqlRequest.RequestBuilder requestBuilder = new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        JSONObject data = response.getJSONObject("data");
                        // A row is removed only when data.delete_record reads as the string
                        // "true". Any other value, or a reply without data, leaves the list
                        // unchanged.
                        if(data.getString("delete_record").equals("true")) {
                            events.remove(position);
                            adapter.notifyItemRemoved(position);
                            // Rebinding from position to the end refreshes the positions captured
                            // by later rows' click handlers. For example, deleting row 1 of 4
                            // leaves 3 events, and the rows formerly at 2 and 3 are rebound as 1
                            // and 2, so their next delete targets the right index.
                            adapter.notifyItemRangeChanged(position, events.length());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String message, ErrorType errorType) {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if(errorType == ErrorType.AUTHENTICATION_ERROR){
                        AuthErrorHandler handler = AuthErrorHandler.create(fragment.getContext(), new AuthErrorHandler.TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String newToken) {
                                recordActions.setToken(newToken);
                            }
                        });
                        handler.show();
                    }
                }
            }, this.fragment.getContext());

            requestBuilder.addHeader("token", this.recordActions.getToken());
            requestBuilder.setMethod("POST");
            requestBuilder.build().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private EventAdapter adapter;
    private JSONArray events;
    /**
     * Replaces the list with a new adapter, whose constructor also makes events the shared array.
     * The empty view is shown only here, and loadDayEvents hides it before each request, so it
     * reflects the latest day.
     */
    final void showEvents(JSONArray events) {
        try {
            if(events.length() == 0) {
                this.emptyView.setVisibility(View.VISIBLE);
            }
            adapter = new EventAdapter(events);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Maps each event day of the current month to its indicator drawable. It is rebuilt by each
     * month load and reapplied by clearOtherSelections.
     */
    private Map<Date, Drawable> eventDrawables = new HashMap<>();
    final void onMonthEventsLoaded(JSONArray monthEvents, Boolean shouldSelectToday) {
        try {
            eventDrawables = new HashMap<>();
            // In SimpleDateFormat lowercase mm means minutes, so the activity's pattern has it
            // turned into MM for months: dd-mm-yyyy becomes dd-MM-yyyy. A date string that does
            // not parse throws, which skips the remaining entries and stops the spinner in the
            // catch.
            SimpleDateFormat dateFormat = new SimpleDateFormat(((HomeActivity)this.fragment.getActivity()).dateFormat.replace("mm", "MM"));
            for(int i = 0; i < monthEvents.length(); i++) {
                JSONObject obj = monthEvents.getJSONObject(i);
                if(obj.getInt("count") > 0) {
                    Log.d("Event date", obj.getString("date"));
                    Date eventDate = dateFormat.parse(obj.getString("date"));
                    Log.d("Event date formatted", eventDate.toString());
                    eventDrawables.put(eventDate, fragment.getResources().getDrawable(R.drawable.event_indicator));
                }
            }

            caldroid.setBackgroundDrawableForDates(eventDrawables);
            // Only initCalendar asks for this. Today is highlighted and a new Date is stored,
            // which later selections never match by reference, so the next selected date resets
            // it.
            if(shouldSelectToday) {
                Drawable selectedDrawable = new ColorDrawable(fragment.getResources().getColor(R.color.colorPrimary));
                caldroid.setBackgroundDrawableForDate(selectedDrawable, new Date());
                selectedDates.add(new Date());
            }
            caldroid.refreshView();
            // Month loads started from onChangeMonth() turn the spinner on, so it is turned off here.
            swipeRefresh.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * currentDate is updated before the request so a later pull-to-refresh repeats this day. The
     * empty view is hidden so the previous day's empty message does not stay. If building the
     * request fails, the spinner is stopped here, since no callback would stop it.
     */
    final void loadDayEvents(String date) {
        try {
            this.currentDate = date;
            emptyView.setVisibility(View.GONE);
            // date is expected in yyyy-MM-dd form, as produced by initCalendar and onSelectDate().
            URL url = new URL(this.recordActions.getBaseUrl() + "/api/graphql/index.php?api=graphql&query={ calendar_view(module: \"Calendar\", date: \"" + date + "\", day: true ) { events { id title startTime endTime } } }&action=calendar_view&day=true");
            GraphqlRequest.RequestBuilder requestBuilder = new GraphqlRequest.RequestBuilder(url, new DayEventsCallback(this, date), this.fragment.getContext());
            requestBuilder.setMethod("POST");

            requestBuilder.addHeader("token", this.recordActions.getToken());
            requestBuilder.build().execute();
        } catch (Exception e) {
            e.printStackTrace();
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * month is 1..12 and getMonths() is zero-based, so 3 reads index 2, which is March in an
     * English default locale. A month of 0 would throw.
     */
    private String getMonthName(int month) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        return dfs.getMonths()[month - 1];
    }

    /**
     * Set by the delete confirm button just before deleteRecord and dismissed by that request's
     * reply or error. It is null until the first delete.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Binds the shared events array. The constructor writes the listener's events field instead of
     * keeping its own, so deleteRecord's removal and getItemCount see the same array.
     */
    public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

        class EventViewHolder extends RecyclerView.ViewHolder {
            SwipeRevealLayout swipeLayout;
            EventViewHolder(SwipeRevealLayout swipeLayout) {
                super(swipeLayout);
                this.swipeLayout = swipeLayout;
            }
        }

        public EventAdapter(JSONArray events) {
            EventCalendarListener.this.events = events;
        }

        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SwipeRevealLayout v = (SwipeRevealLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.event_record, parent, false);
            EventViewHolder vh = new EventViewHolder(v);
            return vh;
        }

        public void onBindViewHolder(EventViewHolder holder, int position) {
            try {
                // Each event object needs id, title, startTime and endTime. A missing key throws
                // here or below, and the catch leaves the rest of that row unset, including its
                // click handlers.
                final JSONObject currentEvent = events.getJSONObject(position);
                TextView startDate = (TextView) holder.swipeLayout.findViewById(R.id.startDate);
                startDate.setText(currentEvent.getString("startTime"));

                TextView endDate = (TextView) holder.swipeLayout.findViewById(R.id.endDate);
                endDate.setText(currentEvent.getString("endTime"));

                final TextView eventTitle = (TextView) holder.swipeLayout.findViewById(R.id.eventLabel);
                eventTitle.setText(currentEvent.getString("title"));

                // main part of the item
                View topView = holder.swipeLayout.getChildAt(1);
                // In SwipeRevealLayout the second child is the main layer and the first is the one
                // revealed by swiping, so tapping index 1 opens the record's details.
                topView.setOnClickListener((v) -> {
                    try {
                        ModuleViewState state = new ModuleViewState(
                            "Calendar", "Calendar"
                        );

                        recordActions.openRecordDetails(currentEvent.getString("id"), "Calendar", state, eventTitle.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // delete btn
                ImageButton button = (ImageButton) holder.swipeLayout.findViewById(R.id.deleteRecord);
                // Delete asks for confirmation first. Yes opens a progress dialog the user cannot
                // cancel, then calls deleteRecord with the position from this bind.
                button.setOnClickListener((v) -> {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getContext());
                    alertDialogBuilder.setTitle("Are you sure want to delete?");
                    alertDialogBuilder.setMessage(eventTitle.getText());

                    alertDialogBuilder.setPositiveButton( "Yes", (dialog, which) -> {
                        try {
                            progressDialog = ProgressDialog.show(fragment.getActivity(), "", "Deleting. Please wait...", true, false);
                            deleteRecord(currentEvent.getString("id"), "Calendar", position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    alertDialogBuilder.setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                    });

                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                });

                // edit btn
                ImageButton editButton = (ImageButton) holder.swipeLayout.findViewById(R.id.editRecord);
                editButton.setOnClickListener((v) -> {
                    try {
                        recordActions.openEditFragment(currentEvent.getString("id"), "Calendar", eventTitle.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int getItemCount() {
            // Reads the listener's events field, which both showEvents and deletes can change.
            return events.length();
        }
    }
    private String firstDay;
    final void loadMonthEvents(int month, int year, Boolean shouldSelectToday) {
        try {
            // For month 3 and year Y, monthStart is Y-3-01 and is what the request sends, while
            // firstDay gets the zero-padded Y-03-01.
            String monthStart = year + "-" + month + "-01";
            String firstDate = monthStart;
            if(month < 10) {
                firstDate = year + "-0" + month + "-01";
            }

            this.firstDay =  firstDate;
            Log.d("first day", this.firstDay);

            URL url = new URL(this.recordActions.getBaseUrl() + "/api/graphql/index.php?api=graphql&query={ calendar_view(module: \"Calendar\", date: \"" + monthStart + "\", day: false) { events { count date } } }&action=calendar_view");
            Log.d("Dayfalse", url.toString());
            // The callback keeps month, year and shouldSelectToday so MonthReauthCallback can send
            // the same request after reauthentication.
            GraphqlRequest.RequestBuilder request = new GraphqlRequest.RequestBuilder(url, new MonthEventsCallback(this, shouldSelectToday, month, year), this.fragment.getContext());
            request.setMethod("POST");
            request.addHeader("token", this.recordActions.getToken());
            request.build().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCalendar() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to give the 1..12 month that loadMonthEvents
        // and getMonthName expect.
        loadMonthEvents(now.get(Calendar.MONTH)+1, year, true);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Today's list is loaded in the yyyy-MM-dd form the day query uses, which also sets
        // currentDate for refresh.
        loadDayEvents(sdf.format(new Date()));
    }

    /**
     * Calls super.onCaldroidViewCreated() first, then sets the activity title, starts the first month and day loads,
     * and registers the refresh listener. getMonthName needs getMonth() to be 1..12. Any exception skips
     * the remaining steps.
     */
    @Override
    public void onCaldroidViewCreated() {
        super.onCaldroidViewCreated();
        try {
            // hide arrow and month label custom views
            caldroid.getMonthTitleTextView().setVisibility(View.GONE);
            caldroid.getLeftArrowButton().setVisibility(View.GONE);
            caldroid.getRightArrowButton().setVisibility(View.GONE);

            // show the month and year in the title
            ((HomeActivity)this.fragment.getActivity()).getSupportActionBar().setTitle(getMonthName(caldroid.getMonth()) + " " + caldroid.getYear());

            initCalendar();
            setupSwipeRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChangeMonth(final int month, final int year) {
        super.onChangeMonth(month, year);
        try {
            ((HomeActivity)this.fragment.getActivity()).getSupportActionBar().setTitle(getMonthName(month) + " " + year);
            // Removing the adapter clears the previous day's rows. Passing false keeps today from
            // being selected again.
            swipeRefresh.setRefreshing(true);
            recyclerView.setAdapter(null);
            loadMonthEvents(month, year, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSelectDate(Date date, View view) {
        try {
            selectedDates.add(date);
            clearOtherSelections(date);

            // The new date gets the primary colour and white text after the others are reset, so
            // the reset loop cannot undo it. refreshView then redraws the grid.
            Drawable selectedDrawable = new ColorDrawable(fragment.getResources().getColor(R.color.colorPrimary));
            caldroid.setTextColorForDate(R.color.white, date);
            caldroid.setBackgroundDrawableForDate(selectedDrawable, date);
            caldroid.setSelectedDate(date);
            caldroid.refreshView();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            // The spinner stays on until DayEventsCallback gets a reply or an error.
            swipeRefresh.setRefreshing(true);

            loadDayEvents(sdf.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
