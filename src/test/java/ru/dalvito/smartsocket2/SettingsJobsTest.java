/*
 * Drives the socket list's settings jobs the way a user would: it selects rows in ActivityMain,
 * opens the timer, schedule and climate screens, turns their wheels and presses save. It then
 * reads what the service stored (last_timers and last_profile) over HTTP and checks the row icons
 * after a pull-to-refresh. SettingsScreens holds the shared steps. start must run first, because
 * it sets the app key that every request uses and the main screen that settingsFor, child and
 * refresh work on. Each child screen is built from the intent its parent started, and back must
 * then hand its result to the parent before the parent's view shows the change.
 */
package ru.dalvito.smartsocket2;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

import antistatic.spinnerwheel.AbstractWheel;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.ui.ActivityMain;
import ru.dalvito.smartsocket2.ui.fragments.FragmentProfile;
import ru.dalvito.smartsocket2.ui.schedule.ActivityChooseDays;
import ru.dalvito.smartsocket2.ui.schedule.ActivitySchedule;
import ru.dalvito.smartsocket2.ui.settings.ActivitySetTemperature;
import ru.dalvito.smartsocket2.ui.settings.ActivitySetTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings jobs of the socket list (timer, schedule, climate control), driven through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends SettingsScreens {

    @Test
    public void settingsShowTheSocketsCountingTimerSchedulesAndClimate() throws Exception {
        // The second socket exists so that the list has more than one row, even though only the
        // first is set up.
        int a = start("Кухня", "Спальня")[0];
        // An activate_by of 5400 seconds is 1 h 30 min. A few seconds pass before the text is
        // read, so the countdown already shows 1 ч 29 мин.
        put("/sockets/" + a + "/timers", "{'default_relay_state':'OPENED','activate_by':5400,'timezone':10800}");
        // The second schedule has weekdays only, so its list entry shows just its number and "Сб",
        // with no time or dates.
        put("/sockets/" + a + "/profile", "{'schedule':[" + SCHEDULE + ",{'list_of_weekdays':['Sat']}],"
                + "'climate_control':{'climate_control_type':'heating','temperature_min':18,'temperature_max':24}}");
        refresh();
        View settings = settingsFor(a);
        waitUntil(() -> text(settings, R.id.fas_timers_content).startsWith("Включится через 1 ч 29 мин"));
        String first = text(settings, R.id.fas_timers_content);
        // The timestamps in SCHEDULE are shown as 1.03.2023 and 15.06.2023, and the times keep
        // their leading zeros.
        assertEquals(Arrays.asList("1", "Пн, Ср", "08:00 - 09:30", "1.03.2023 - 15.06.2023", "2", "Сб"),
                texts(settings.findViewById(R.id.fas_schedules_content)));
        assertEquals("Обогрев от 18°C до 24°C", text(settings, R.id.fas_temperatures_content));
        // One climate setting per socket is allowed, so the add button is hidden while one exists.
        assertEquals(View.GONE, settings.findViewById(R.id.fas_add_temperature_layout).getVisibility());
        // The countdown keeps ticking on screen. Waiting for the next text and checking that it
        // sorts lower shows that the minutes went down, for example from "1 ч 29 мин" to "1 ч 28
        // мин".
        waitUntil(() -> !text(settings, R.id.fas_timers_content).equals(first));
        assertTrue(text(settings, R.id.fas_timers_content).compareTo(first) < 0);
    }

    @Test
    public void timerIsSetAndDeletedForOneSocket() throws Exception {
        int a = start("Кухня", "Спальня")[0];
        View settings = settingsFor(a);
        settings.findViewById(R.id.fas_add_timer_layout).performClick();
        ActivitySetTimer timer = child(main, ActivitySetTimer.class);
        // 2 h and 30 min give 2 × 3600 + 30 × 60 = 9000 seconds. The switcher click flips the
        // relay state to OPENED; without it the saved state is CLOSED, as in the next test.
        spin(timer.findViewById(R.id.astr_hours_listview), "2");
        spin(timer.findViewById(R.id.astr_minutes_listview), "30");
        click(timer, R.id.astr_switcher_layout);
        click(timer, R.id.astr_btn_save);
        back(main, timer);
        JsonObject t = socket(a).getAsJsonArray("last_timers").get(0).getAsJsonObject();
        assertEquals(9000, t.get("activate_by").getAsInt());
        assertEquals("OPENED", t.get("default_relay_state").getAsString());
        // The countdown starts just under the set time, hence 2 ч 29 мин.
        waitUntil(() -> text(settings, R.id.fas_timers_content).startsWith("Включится через 2 ч 29 мин"));
        refresh();
        assertEquals(View.VISIBLE, icon(a, R.id.var_icon_timer));

        // the countdown runs on while the settings stay open
        String shown = text(settings, R.id.fas_timers_content);
        waitUntil(() -> !text(settings, R.id.fas_timers_content).equals(shown));
        // The settings are reopened because the timer row is only looked up after the countdown
        // has moved on.
        View again = settingsFor(a);
        waitUntil(() -> again.findViewById(R.id.row_timer) != null);
        again.findViewById(R.id.row_timer).performClick();
        ActivitySetTimer delete = child(main, ActivitySetTimer.class);
        // Opening an existing timer turns the save button into a delete button.
        assertEquals("Удалить", text(delete, R.id.astr_btn_save));
        click(delete, R.id.astr_btn_save);
        back(main, delete);
        assertEquals(0, socket(a).getAsJsonArray("last_timers").size());
        assertEquals(View.VISIBLE, again.findViewById(R.id.fas_add_timer_layout).getVisibility());
        refresh();
        assertEquals(View.GONE, icon(a, R.id.var_icon_timer));
    }

    @Test
    public void timerForSeveralSocketsReplacesTheirScheduleAfterWarning() throws Exception {
        int[] ids = start("Кухня", "Спальня");
        put("/sockets/" + ids[0] + "/profile", "{'schedule':[" + SCHEDULE + "]}");
        refresh();
        settingsFor(ids).findViewById(R.id.fas_add_timer_layout).performClick();
        // The first socket already has a schedule, so a warning dialog appears before the timer
        // screen. The positive button accepts that the schedule will be replaced.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        ActivitySetTimer timer = child(main, ActivitySetTimer.class);
        spin(timer.findViewById(R.id.astr_hours_listview), "0");
        spin(timer.findViewById(R.id.astr_minutes_listview), "45");
        click(timer, R.id.astr_btn_save);
        back(main, timer);
        refresh();
        for (int id : ids) {
            JsonObject t = socket(id).getAsJsonArray("last_timers").get(0).getAsJsonObject();
            // A timer of 0 h 45 min is 2700 seconds. With the switcher untouched, the relay state
            // stays CLOSED on both sockets.
            assertEquals(2700, t.get("activate_by").getAsInt());
            assertEquals("CLOSED", t.get("default_relay_state").getAsString());
            assertEquals(View.VISIBLE, icon(id, R.id.var_icon_timer));
            // The timer replaced the first socket's schedule, so neither row shows a schedule
            // icon.
            assertEquals(View.GONE, icon(id, R.id.var_icon_schedule));
        }
    }

    @Test
    public void scheduleIsAddedWithDaysTimesAndDatesKeepingClimate() throws Exception {
        int a = start("Кухня", "Спальня")[0];
        put("/sockets/" + a + "/profile", "{'climate_control':{'climate_control_type':'heating','temperature_min':18,'temperature_max':24}}");
        refresh();
        View settings = settingsFor(a);
        settings.findViewById(R.id.fas_add_schedule_layout).performClick();
        ActivitySchedule schedule = child(main, ActivitySchedule.class);
        // Rows 0 and 2 of the weekday chooser are Monday and Wednesday.
        days(schedule, 0, 2);
        assertEquals("Пн, Ср", text(schedule, R.id.ans_days_choose_text));
        click(schedule, R.id.ans_time_start_layout);
        spin(schedule.findViewById(R.id.fst_hours_listview), "8");
        spin(schedule.findViewById(R.id.fst_minutes_listview), "15");
        click(schedule, R.id.fst_done_layout);
        click(schedule, R.id.ans_time_end_layout);
        spin(schedule.findViewById(R.id.fst_hours_listview), "22");
        spin(schedule.findViewById(R.id.fst_minutes_listview), "45");
        click(schedule, R.id.fst_done_layout);
        // The screen writes the hour without a leading zero, while the saved JSON and the settings
        // list use "08:15".
        assertEquals("8:15", text(schedule, R.id.ans_time_start_text));
        assertEquals("22:45", text(schedule, R.id.ans_time_end_text));
        click(schedule, R.id.ans_diapason_layout);
        Calendar today = Calendar.getInstance();
        int d = today.get(Calendar.DAY_OF_MONTH), m = today.get(Calendar.MONTH), y = today.get(Calendar.YEAR);
        // The start date is accepted as shown, which is today. That is why the emulated clock is
        // set to the real time before each test.
        click(schedule, R.id.ans_schedule_on_layout);
        click(schedule, R.id.fsd_done_layout);
        click(schedule, R.id.ans_schedule_off_layout);
        // The month wheel lists names. "Июнь" is month index 5 in the getDateUnixtime call below,
        // so that call takes zero-based months.
        date(schedule, "15", "Июнь", String.valueOf(y + 1));
        assertEquals(d + "." + (m + 1) + "." + y, text(schedule, R.id.ans_schedule_on_date_text));
        assertEquals("15.6." + (y + 1), text(schedule, R.id.ans_schedule_off_date_text));
        click(schedule, R.id.ans_done_btn);
        back(main, schedule);
        JsonObject p = socket(a).getAsJsonObject("last_profile");
        assertEquals(json("[{'list_of_weekdays':['Mon','Wed'],'range_time_of_day':['08:15','22:45'],'range_utc_timestamps':["
                + Utils.getInstance().getDateUnixtime(d, m, y) + "," + Utils.getInstance().getDateUnixtime(15, 5, y + 1) + "]}]"), p.get("schedule"));
        assertEquals("heating", p.getAsJsonObject("climate_control").get("climate_control_type").getAsString());
        // The list pads the month to two digits, for example 1.6 becomes 1.06, while the schedule
        // screen writes 15.6 unpadded.
        assertEquals(Arrays.asList("1", "Пн, Ср", "08:15 - 22:45", String.format("%d.%02d.%d - 15.06.%d", d, m + 1, y, y + 1)),
                texts(settings.findViewById(R.id.fas_schedules_content)));
        refresh();
        assertEquals(View.VISIBLE, icon(a, R.id.var_icon_schedule));
        assertEquals(View.VISIBLE, icon(a, R.id.var_icon_temperature));
    }

    @Test
    public void scheduleIsEditedKeepingItsStartDateAndThenDeleted() throws Exception {
        int a = start("Кухня")[0];
        put("/sockets/" + a + "/profile", "{'schedule':[" + SCHEDULE + "]}");
        refresh();
        View settings = settingsFor(a);
        row(settings, R.id.fas_schedules_content).performClick();
        ActivitySchedule edit = child(main, ActivitySchedule.class);
        // Editing starts from the saved dates. Only the end time is changed below, so both
        // timestamps come back unchanged.
        assertEquals("1.03.2023", text(edit, R.id.ans_schedule_on_date_text));
        assertEquals("15.06.2023", text(edit, R.id.ans_schedule_off_date_text));
        click(edit, R.id.ans_time_end_layout);
        spin(edit.findViewById(R.id.fst_hours_listview), "10");
        spin(edit.findViewById(R.id.fst_minutes_listview), "30");
        click(edit, R.id.fst_done_layout);
        click(edit, R.id.ans_done_btn);
        back(main, edit);
        assertEquals(json("[{'list_of_weekdays':['Mon','Wed'],'range_time_of_day':['08:00','10:30'],'range_utc_timestamps':[1677672000,1686830400]}]"),
                socket(a).getAsJsonObject("last_profile").get("schedule"));
        assertEquals("08:00 - 10:30", text(settings, R.id.vrs_schedule_time));

        row(settings, R.id.fas_schedules_content).performClick();
        ActivitySchedule delete = child(main, ActivitySchedule.class);
        click(delete, R.id.ans_btn_delete);
        back(main, delete);
        assertEquals(0, socket(a).getAsJsonObject("last_profile").getAsJsonArray("schedule").size());
        assertTrue(texts(settings.findViewById(R.id.fas_schedules_content)).isEmpty());
        refresh();
        assertEquals(View.GONE, icon(a, R.id.var_icon_schedule));
    }

    @Test
    public void scheduleEditedFromMidnightToMidnightLosesItsTimeRange() throws Exception {
        int a = start("Кухня")[0];
        put("/sockets/" + a + "/profile", "{'schedule':[" + SCHEDULE + "]}");
        refresh();
        row(settingsFor(a), R.id.fas_schedules_content).performClick();
        ActivitySchedule edit = child(main, ActivitySchedule.class);
        // The end time is set before the start time. Both are set to 0:00, and the screen then
        // shows the end as 23:59.
        for (int time : new int[]{R.id.ans_time_end_layout, R.id.ans_time_start_layout}) {
            click(edit, time);
            spin(edit.findViewById(R.id.fst_hours_listview), "0");
            spin(edit.findViewById(R.id.fst_minutes_listview), "00");
            click(edit, R.id.fst_done_layout);
        }
        assertEquals("0:00 - 23:59", text(edit, R.id.ans_time_start_text) + " - " + text(edit, R.id.ans_time_end_text));
        click(edit, R.id.ans_done_btn);
        back(main, edit);
        // A range that spans the whole day is saved without range_time_of_day, keeping only the
        // days and the dates.
        assertEquals(json("[{'list_of_weekdays':['Mon','Wed'],'range_utc_timestamps':[1677672000,1686830400]}]"), schedules(a));
    }

    @Test
    public void scheduleForSeveralSocketsAppendsOrReplacesOnConflict() throws Exception {
        int[] ids = start("Кухня", "Спальня");
        put("/sockets/" + ids[0] + "/profile", "{'schedule':[" + SCHEDULE + "]}");
        refresh();
        ActivitySchedule append = saturdaySchedule(ids);
        // The first socket already has a schedule, so the conflict solver appears instead of
        // saving at once.
        assertEquals(View.VISIBLE, append.findViewById(R.id.ans_conflict_solver_layout).getVisibility());
        click(append, R.id.vcs_append);
        back(main, append);
        // Appending keeps the first socket's schedule and adds Saturday, giving 2 entries. The
        // second socket, which had none, gets Saturday only.
        assertEquals(2, schedules(ids[0]).size());
        assertEquals(json("[{'list_of_weekdays':['Sat']}]"), schedules(ids[1]));

        refresh();
        ActivitySchedule replace = saturdaySchedule(ids);
        // Replacing drops every earlier schedule, including the Saturday entry just appended, and
        // leaves a single Saturday entry on each socket.
        click(replace, R.id.vcs_replace);
        back(main, replace);
        refresh();
        for (int id : ids) {
            assertEquals(json("[{'list_of_weekdays':['Sat']}]"), schedules(id));
            assertEquals(View.VISIBLE, icon(id, R.id.var_icon_schedule));
        }
    }

    @Test
    public void climateIsSavedKeepingScheduleAndDeletedOnlyAtTheSavedRangeAndMode() throws Exception {
        int a = start("Кухня", "Спальня")[0];
        put("/sockets/" + a + "/profile", "{'schedule':[" + SCHEDULE + "]}");
        refresh();
        View settings = settingsFor(a);
        settings.findViewById(R.id.fas_add_temperature_layout).performClick();
        ActivitySetTemperature climate = temperature();
        // The switcher click selects heating. Without it the wheels produce cooling, as in
        // climateForSeveralSocketsReplacesOnConflict.
        click(climate, R.id.ast_switcher_layout);
        turn(climate, R.id.wheel_from, -2);
        // From the wheels' starting values, 2 items down and 4 up give 18 and 24.
        turn(climate, R.id.wheel_after, 4);
        click(climate, R.id.ast_btn_save);
        back(main, climate);
        JsonObject p = socket(a).getAsJsonObject("last_profile");
        assertEquals(json("{'climate_control_type':'heating','temperature_min':18,'temperature_max':24}"), p.get("climate_control"));
        // Saving climate leaves the existing schedule in place.
        assertEquals(1, p.getAsJsonArray("schedule").size());
        assertEquals("Обогрев от 18°C до 24°C", text(settings, R.id.fas_temperatures_content));
        refresh();
        assertEquals(View.VISIBLE, icon(a, R.id.var_icon_temperature));

        View again = settingsFor(a);
        row(again, R.id.fas_temperatures_content).performClick();
        ActivitySetTemperature delete = temperature();
        // The button reads delete only while both wheels and the mode match the saved setting. Any
        // change, even a turn and back that lands on another value, makes it a save button.
        assertEquals("Удалить", text(delete, R.id.ast_btn_save));
        turn(delete, R.id.wheel_after, 1);
        assertEquals("Сохранить", text(delete, R.id.ast_btn_save));
        turn(delete, R.id.wheel_from, 1);
        turn(delete, R.id.wheel_from, -1);
        assertEquals("Сохранить", text(delete, R.id.ast_btn_save));
        turn(delete, R.id.wheel_after, -1);
        assertEquals("Удалить", text(delete, R.id.ast_btn_save));
        // Flipping the mode away from heating shows a save button even at the saved range.
        // Flipping it back restores the delete button.
        click(delete, R.id.ast_switcher_layout);
        turn(delete, R.id.wheel_from, 1);
        turn(delete, R.id.wheel_from, -1);
        assertEquals("Сохранить", text(delete, R.id.ast_btn_save));
        click(delete, R.id.ast_switcher_layout);
        turn(delete, R.id.wheel_from, 1);
        turn(delete, R.id.wheel_from, -1);
        assertEquals("Удалить", text(delete, R.id.ast_btn_save));
        click(delete, R.id.ast_btn_save);
        back(main, delete);
        p = socket(a).getAsJsonObject("last_profile");
        // Deleting stores climate_control as JSON null and keeps the schedule.
        assertTrue(p.get("climate_control").isJsonNull());
        assertEquals(1, p.getAsJsonArray("schedule").size());
        assertEquals(View.VISIBLE, again.findViewById(R.id.fas_add_temperature_layout).getVisibility());
        refresh();
        assertEquals(View.GONE, icon(a, R.id.var_icon_temperature));
    }

    @Test
    public void climateForSeveralSocketsReplacesOnConflict() throws Exception {
        int[] ids = start("Кухня", "Спальня");
        put("/sockets/" + ids[1] + "/profile", "{'climate_control':{'climate_control_type':'heating','temperature_min':18,'temperature_max':24}}");
        refresh();
        settingsFor(ids).findViewById(R.id.fas_add_temperature_layout).performClick();
        ActivitySetTemperature climate = temperature();
        // With the switcher untouched, the mode is cooling. Turning 5 and 10 items up lands on 25
        // and 30.
        turn(climate, R.id.wheel_from, 5);
        turn(climate, R.id.wheel_after, 10);
        click(climate, R.id.ast_btn_save);
        // The second socket already has a climate setting, so saving first shows the conflict
        // solver. The test waits for it because it appears after the service is asked.
        waitUntil(() -> climate.findViewById(R.id.ast_conflict_solver_layout).getVisibility() == View.VISIBLE);
        click(climate, R.id.vcs_replace);
        back(main, climate);
        refresh();
        for (int id : ids) {
            assertEquals(json("{'climate_control_type':'cooling','temperature_min':25,'temperature_max':30}"),
                    socket(id).getAsJsonObject("last_profile").get("climate_control"));
            assertEquals(View.VISIBLE, icon(id, R.id.var_icon_temperature));
        }
    }

    /**
     * Opens a new schedule for the given sockets with Saturday only (row 5) and presses done. It
     * returns the screen once the conflict solver shows, so it is only meant for sockets where one
     * already has a schedule.
     */
    ActivitySchedule saturdaySchedule(int[] ids) throws Exception {
        settingsFor(ids).findViewById(R.id.fas_add_schedule_layout).performClick();
        ActivitySchedule schedule = child(main, ActivitySchedule.class);
        // A new schedule has no delete button.
        assertEquals(View.GONE, schedule.findViewById(R.id.ans_btn_delete).getVisibility());
        days(schedule, 5);
        click(schedule, R.id.ans_done_btn);
        waitUntil(() -> schedule.findViewById(R.id.ans_conflict_solver_layout).getVisibility() == View.VISIBLE);
        return schedule;
    }
}

/** A user with sockets on the stand-in service, the socket list, and the settings screens driven as a user would. */
abstract class SettingsScreens extends AppTestBase {
    /**
     * A schedule for Monday and Wednesday, 08:00 to 09:30, between two fixed timestamps. It is
     * written with single quotes, which json and put turn into double quotes.
     */
    static final String SCHEDULE = "{'list_of_weekdays':['Mon','Wed'],'range_time_of_day':['08:00','09:30'],'range_utc_timestamps':[1677672000,1686830400]}";
    /**
     * The app key returned on login. request builds every service path from it, so start must run
     * before any request.
     */
    String key;
    /**
     * The main screen built by start. Rows, settings and child screens are all reached through it.
     */
    ActivityMain main;

    /** Sets the emulated clock, which starts in 1970, to today, as the schedule screen starts from today's date. */
    @Before
    public void today() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Opens the climate screen; a background task's progress dialog shows while the window is not yet shown. */
    ActivitySetTemperature temperature() throws Exception {
        // The intent is only peeked here, so back can still take it from the started-activity
        // queue afterwards.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        ActivityController<ActivitySetTemperature> c = build(ActivitySetTemperature.class, intent).create();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The rest of the lifecycle runs only after the dialog closes, so the wheels hold the
        // values that the task loaded.
        return c.start().postCreate(null).resume().visible().get();
    }

    /** Drags a temperature wheel by whole items; a finger moving up turns it to higher values. */
    static void turn(Activity a, int id, int items) throws Exception {
        AbstractWheel w = (AbstractWheel) a.findViewById(id);
        int h = w.getHeight();
        long t = SystemClock.uptimeMillis();
        // The finger goes down at the bottom edge and moves up items × h, where h is the wheel's
        // height. A negative count moves the finger down.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, h, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, h - items * h, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, h - items * h, 0));
        // The wheel settles on posted work, which has to run before its value is read.
        waitUntil(() -> true);
    }

    /** Ticks the given weekdays (0 is Monday) in the weekday chooser of the schedule screen. */
    static void days(ActivitySchedule schedule, int... rows) throws Exception {
        click(schedule, R.id.ans_days_choose_layout);
        // The chooser is a child of the schedule screen, not of the main screen, so its result
        // goes back to the schedule screen.
        ActivityChooseDays days = child(schedule, ActivityChooseDays.class);
        for (int row : rows) shadowOf((ListView) days.findViewById(R.id.acd_listview)).performItemClick(row);
        click(days, R.id.acd_ok_btn);
        back(schedule, days);
    }

    /** Picks a date in the open date chooser, year and month first, as the wheels depend on them. */
    static void date(ActivitySchedule s, String day, String month, String year) throws Exception {
        spin(s.findViewById(R.id.fsd_turn_year_lv), year);
        spin(s.findViewById(R.id.fsd_turn_month_lv), month);
        spin(s.findViewById(R.id.fsd_turn_day_lv), day);
        click(s, R.id.fsd_done_layout);
    }

    /** Drags a wheel list slowly with a finger until the row the screen takes as centred holds the wanted value. */
    static void spin(View view, String want) throws Exception {
        ListView lv = (ListView) view;
        waitUntil(() -> lv.getChildCount() > 0);
        // The search goes outward from the centred row, trying c+d and then c−d, so the match
        // nearest the centre is taken. For example, with c at 10 and the value at rows 3 and 14,
        // row 14 is found first at d of 4.
        int c = centre(lv), target = -1;
        for (int d = 0; target < 0 && d < lv.getCount(); d++)
            for (int p : new int[]{c + d, c - d})
                if (target < 0 && p >= 0 && p < lv.getCount() && want.equals(lv.getItemAtPosition(p))) target = p;
        assertTrue("no " + want, target >= 0);
        long t = SystemClock.uptimeMillis();
        // If the target lies at or below the centre, the finger moves up 4 px per step to bring
        // later rows into the middle. Otherwise it moves down.
        float x = lv.getWidth() / 2f, y = lv.getHeight() / 2f, step = target >= c ? -4 : 4;
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The drag goes on until the centred row has equalled the target on 10 moves. Those moves
        // need not be consecutive, so one overshoot does not stop it early.
        for (int extra = 10; extra > 0; ) {
            if (centre(lv) == target) extra--;
            // This stops the loop if the finger has moved 20000 px without settling, for example
            // when the list never reaches the target.
            assertTrue("cannot reach " + want, Math.abs(y) < 20000);
            y += step;
            t += 100;
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts 300 ms after the last move, with no further motion, so the list should
        // not fling past the target.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
        waitUntil(() -> true);
    }

    /** Drags a wheel list by about the given rows in two quick steps and holds still; returns the centred value as the finger lifts. */
    static String flick(View view, float rows) throws Exception {
        ListView lv = (ListView) view;
        long t = SystemClock.uptimeMillis();
        // A positive row count moves the finger up by that many first-child heights, bringing
        // later rows to the centre.
        float x = lv.getWidth() / 2f, y = lv.getHeight() / 2f, dy = -rows * lv.getChildAt(0).getHeight();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        // The finger is held still for 200 ms before the value is read. This lets the reading be
        // taken from a slow drag, as opposed to the value the list may jump to once the finger
        // lifts.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        waitUntil(() -> true);
        String lifted = item(lv);
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + dy, 0));
        waitUntil(() -> true);
        return lifted;
    }

    /** The value in the row the screen takes as centred. */
    static String item(View view) {
        return (String) ((ListView) view).getItemAtPosition(centre((ListView) view));
    }

    static int centre(ListView lv) {
        // This is the midpoint of the visible positions, rounded down. With rows 3 to 8 visible,
        // (8 − 3) / 2 is 2, so row 5 is taken as centred.
        return lv.getFirstVisiblePosition() + (lv.getLastVisiblePosition() - lv.getFirstVisiblePosition()) / 2;
    }

    int[] start(String... names) throws Exception {
        // Registers a user with a password, logs in with it and keeps the key that every later
        // request needs.
        key = logIn(registerAndSave("secret1"), "secret1").get("app_key").getAsString();
        int[] ids = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("name", names[i]);
            // The phone number differs by index and the IMEI by the clock in nanoseconds, so each
            // posted socket is distinct.
            s.addProperty("msisdn", "+7900000000" + i);
            s.addProperty("imei", "35" + System.nanoTime());
            ids[i] = post("/" + key + "/sockets", s).get("socket_id").getAsInt();
        }
        main = build(ActivityMain.class).setup().get();
        // The ids come back in the order of the names. The list is only waited on until it has one
        // row per socket, not for any order.
        waitUntil(() -> list().getAdapter().getCount() == names.length);
        return ids;
    }

    /** Pulls the list down to reload it from the service, and waits for the new rows. */
    void refresh() throws Exception {
        Object old = list().getAdapter();
        ((FragmentProfile) main.getSupportFragmentManager().findFragmentById(R.id.am_content)).onRefresh();
        // The wait ends when a new adapter object is set, so this only works if reloading replaces
        // the adapter.
        waitUntil(() -> list().getAdapter() != old);
    }

    ListView list() {
        return (ListView) main.findViewById(R.id.fp_listview);
    }

    int icon(int socketId, int iconId) {
        ListView lv = list();
        for (int i = 0; i < lv.getCount(); i++)
            if (((Socket) lv.getItemAtPosition(i)).socket_id == socketId)
                return lv.getAdapter().getView(i, null, lv).findViewById(iconId).getVisibility();
        throw new AssertionError("no row for " + socketId);
    }

    /** Selects the sockets' rows and presses the settings button; returns the settings screen. */
    View settingsFor(int... ids) throws Exception {
        // If a settings panel is already open, back closes it first, so the rows can be selected
        // anew.
        if (main.getSupportFragmentManager().findFragmentById(R.id.fp_frame_layout) != null) main.onBackPressed();
        waitUntil(() -> true);
        ListView lv = list();
        for (int id : ids)
            for (int i = 0; i < lv.getCount(); i++)
                if (((Socket) lv.getItemAtPosition(i)).socket_id == id) shadowOf(lv).performItemClick(i);
        click(main, R.id.fp_bm_settings);
        // The settings panel is the fragment placed in fp_frame_layout once the settings button is
        // pressed.
        return main.getSupportFragmentManager().findFragmentById(R.id.fp_frame_layout).getView();
    }

    static View row(View settings, int content) {
        // This is the first entry shown in a settings section, such as the first schedule or the
        // climate row.
        return ((android.view.ViewGroup) settings.findViewById(content)).getChildAt(0);
    }

    static <T extends Activity> T child(Activity from, Class<T> cls) {
        // The intent is only peeked, so back can still take it later. The class check fails the
        // test early if the parent opened another screen.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return build(cls, intent).setup().get();
    }

    /** Waits for the child screen to close and hands its result back to the screen that opened it. */
    static void back(Activity from, Activity child) throws Exception {
        waitUntil(child::isFinishing);
        // This takes the started intent off the queue and delivers the child's result code and
        // data to the parent, as the system would when the child closes.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        waitUntil(() -> true);
    }

    static JsonElement json(String s) {
        // Every single quote becomes a double quote, so strings passed here cannot hold a literal
        // single quote.
        return JsonParser.parseString(s.replace('\'', '"'));
    }

    JsonArray schedules(int id) throws Exception {
        return socket(id).getAsJsonObject("last_profile").getAsJsonArray("schedule");
    }

    JsonObject socket(int id) throws Exception {
        // All sockets of the user are fetched, and the one with the given id is picked.
        for (JsonElement e : request("GET", "/sockets", null).getAsJsonArray())
            if (e.getAsJsonObject().get("socket_id").getAsInt() == id) return e.getAsJsonObject();
        throw new AssertionError("no socket " + id);
    }

    /** Changes the socket on the service, as another phone of the same user would. */
    void put(String path, String body) throws Exception {
        request("PUT", path, body);
    }

    JsonElement request(String method, String path, String body) throws Exception {
        // The path is built from the key, so start must have set it. Any status other than 200
        // fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + key + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            // The body is passed through json first, so callers may write it with single quotes.
            c.getOutputStream().write(json(body).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // The reply is read whole as UTF-8 and parsed. This is how socket and schedules see
            // what the screens saved.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
