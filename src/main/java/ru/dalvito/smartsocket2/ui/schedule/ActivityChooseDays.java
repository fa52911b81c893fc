/*
 * Lets the user pick weekdays for a schedule. It builds a Monday-to-Sunday list of DayOfWeek
 * items, pre-enables the days named in the passed Schedule, lets taps toggle them, and on OK
 * returns the whole list to the caller.
 */
package ru.dalvito.smartsocket2.ui.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.adapters.DaysOfWeekAdapter;
import ru.dalvito.smartsocket2.customs.CustomActivity;
import ru.dalvito.smartsocket2.data.DayOfWeek;
import ru.dalvito.smartsocket2.data.Schedule;

public class ActivityChooseDays extends CustomActivity implements View.OnClickListener {

    public static final String DAYS_OF_WEEK = "DAYS_OF_WEEK";
    public static final String PASSED_SCHEDULE = "PASSED_SCHEDULE";

    private ArrayList<DayOfWeek> daysList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_days);

        daysList = new ArrayList<>();

        // Each day pairs a localized label with the short code that getDaysDiapason entries are
        // matched against.
        daysList.add(new DayOfWeek(getString(R.string.monday), "Mon"));
        daysList.add(new DayOfWeek(getString(R.string.tuesday), "Tue"));
        daysList.add(new DayOfWeek(getString(R.string.wednesday), "Wed"));
        daysList.add(new DayOfWeek(getString(R.string.thursday), "Thu"));
        daysList.add(new DayOfWeek(getString(R.string.friday), "Fri"));
        daysList.add(new DayOfWeek(getString(R.string.saturday), "Sat"));
        daysList.add(new DayOfWeek(getString(R.string.sunday), "Sun"));

        // Precondition: the launching intent must carry a Schedule under PASSED_SCHEDULE, or this
        // line fails.
        Schedule schedule = (Schedule) getIntent().getExtras().getSerializable(PASSED_SCHEDULE);
        // Example: a diapason of Mon and Fri enables only Monday and Friday. Codes that match no
        // day are ignored, and duplicates just set the flag again.
        for(DayOfWeek d : daysList){
            for(String s : schedule.getDaysDiapason()){
                if (d.serverName.equals(s)){
                    d.enable = true;
                }
            }
        }

        final ListView listView = (ListView) findViewById(R.id.acd_listview);
        final DaysOfWeekAdapter adapter = new DaysOfWeekAdapter(daysList, getLayoutInflater());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the tapped day and redraws the list; nothing reaches the caller until OK.
                DayOfWeek day = (DayOfWeek) listView.getItemAtPosition(position);
                day.enable = !day.enable;
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.acd_back_btn).setOnClickListener(this);
        findViewById(R.id.acd_ok_btn).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.acd_back_btn:
                // Back finishes without setResult, so the caller gets a cancelled result and no
                // list.
                finish();
                break;
            case R.id.acd_ok_btn:
                Intent result = new Intent();
                // All seven days are returned with their enable flags, not just the chosen ones.
                result.putExtra(DAYS_OF_WEEK, daysList);
                // Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK, so the caller
                // must test for 1.
                setResult(1, result);
                finish();
                break;
        }
    }
}
