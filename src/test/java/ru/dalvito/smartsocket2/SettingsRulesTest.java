/*
 * Checks the rules behind the socket settings jobs: how a schedule turns into JSON, how times and
 * dates are compared, what the schedule, timer and climate screens refuse, and what the settings
 * rows show. The first two tests call the data classes and Utils directly. The rest seed the fake
 * server through put and refresh, open screens through settingsFor, newSchedule and child, and
 * drive them with click, spin, flick and turn. They then read the result back from toasts, view
 * texts and the server's stored socket. A refused input must leave the screen open and the stored
 * socket unchanged.
 */
package ru.dalvito.smartsocket2;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import ru.dalvito.smartsocket2.data.Schedule;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.ui.schedule.ActivitySchedule;
import ru.dalvito.smartsocket2.ui.settings.ActivitySetTemperature;
import ru.dalvito.smartsocket2.ui.settings.ActivitySetTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the settings jobs rest on: schedule JSON, time and date rules, what each screen refuses, what the settings rows show. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest extends SettingsScreens {

    @Test
    public void scheduleJsonLeavesOutUnsetPartsAndSurvivesTheSocketsProfile() throws Exception {
        // A fresh schedule has every range slot unset, so each part is only written once it is
        // filled in.
        Schedule s = new Schedule();
        // Only the end of the time range is set, and the model still comes out as {}. A time range
        // without its start is left out completely.
        s.getTimeRange()[1] = "10:00";
        assertEquals(json("{}"), json(s.getJsonModel().toString()));
        // With the start set, both times appear. A date range with only its first slot set comes
        // out as a one-element array, and weekdays come out as a list.
        s.getTimeRange()[0] = "08:00";
        s.getDateRange()[0] = 1677672000;
        s.getDaysDiapason().add("Sat");
        assertEquals(json("{'list_of_weekdays':['Sat'],'range_time_of_day':['08:00','10:00'],'range_utc_timestamps':[1677672000]}"),
                json(s.getJsonModel().toString()));

        // The second schedule has an open-ended time range holding only a start. It must come
        // through the socket round trip unchanged.
        String schedules = "[" + SCHEDULE + ",{'range_time_of_day':['07:00']}]";
        // The profile carries timezone 0 and a cooling climate_control. The expected model below
        // has neither: the timezone is replaced by the device's Utils.getTimezoneSec() and
        // climate_control is dropped.
        Socket socket = new Socket(new JSONObject(json("{'socket_id':3,'last_profile':{'timezone':0,'default_relay_state':'OPENED','schedule':"
                + schedules + ",'climate_control':{'climate_control_type':'cooling','temperature_min':18}}}").toString()), 0);
        assertEquals(json("{'timezone':" + Utils.getInstance().getTimezoneSec() + ",'default_relay_state':'OPENED','schedule':" + schedules + "}"),
                json(socket.getLastDataJsonModel().toString()));
        // The expected unixtime fixes how getDateUnixtime maps its day, month and year arguments.
        assertEquals(1646179200L, Utils.getInstance().getDateUnixtime(2, 2, 2022));
    }

    @Test
    public void endTimeMustNotPrecedeStartTime() {
        Utils u = Utils.getInstance();
        // The comparison is numeric, not textual. As strings, "10:00" would sort before "9:59",
        // yet the method reports it as later.
        assertTrue(u.dateOneBiggerThanDateTwo("10:00", "9:59"));
        assertTrue(u.dateOneBiggerThanDateTwo("10:31", "10:30"));
        assertFalse(u.dateOneBiggerThanDateTwo("9:30", "10:00"));
        // Equal times count as not later, so the comparison is strict.
        assertFalse(u.dateOneBiggerThanDateTwo("10:30", "10:30"));
        // An empty time is never later than anything.
        assertFalse(u.dateOneBiggerThanDateTwo("", "1:00"));
    }

    @Test
    public void scheduleScreenRefusesEmptyUnfinishedOrReversedInput() throws Exception {
        // Only the first id returned by start is used.
        int a = start("Кухня")[0];
        ActivitySchedule s = newSchedule(a);
        // Pressing done with nothing chosen gives the "no schedule" toast.
        click(s, R.id.ans_done_btn);
        assertEquals("Расписание не задано", ShadowToast.getTextOfLatestToast());
        // The date-range row is switched on but no dates are picked, so done asks for both dates.
        click(s, R.id.ans_diapason_layout);
        click(s, R.id.ans_done_btn);
        assertEquals("Выберите даты начала и окончания", ShadowToast.getTextOfLatestToast());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The start date is 1 January of next year and the end date is 31 December of this year.
        // The end is then a day before the start, and the toast appears as soon as the end date is
        // chosen, without pressing done.
        click(s, R.id.ans_schedule_on_layout);
        date(s, "1", "Январь", String.valueOf(year + 1));
        click(s, R.id.ans_schedule_off_layout);
        date(s, "31", "Декабрь", String.valueOf(year));
        assertEquals("Дата окончания раньше даты начала", ShadowToast.getTextOfLatestToast());
        // Back must not leave the schedule form: its frame stays visible.
        s.onBackPressed();
        assertEquals(View.VISIBLE, s.findViewById(R.id.ans_frame_layout).getVisibility());
        // After this second click on the date-range row, done reaches the time check rather than
        // the date check.
        click(s, R.id.ans_diapason_layout);
        click(s, R.id.ans_time_start_layout);
        // Start 9 and end 8 make the end earlier than the start.
        spin(s.findViewById(R.id.fst_hours_listview), "9");
        click(s, R.id.fst_done_layout);
        click(s, R.id.ans_time_end_layout);
        spin(s.findViewById(R.id.fst_hours_listview), "8");
        click(s, R.id.fst_done_layout);
        click(s, R.id.ans_done_btn);
        assertEquals("Время окончания раньше времени начала", ShadowToast.getTextOfLatestToast());
        // Waiting lets any late finish or request go through. The screen must still be open and
        // the server's schedule list still empty.
        idleFor(300);
        assertFalse(s.isFinishing());
        assertEquals(0, socket(a).getAsJsonObject("last_profile").getAsJsonArray("schedule").size());
    }

    /** Opens the schedule screen for a new schedule of the socket. */
    ActivitySchedule newSchedule(int socket) throws Exception {
        // The settings view comes from settingsFor. Its add-schedule row starts ActivitySchedule
        // from main, and child picks up that started activity.
        settingsFor(socket).findViewById(R.id.fas_add_schedule_layout).performClick();
        return child(main, ActivitySchedule.class);
    }

    @Test
    public void timeChooserTakesWhereAShortDragStops() throws Exception {
        ActivitySchedule s = newSchedule(start("Кухня")[0]);
        click(s, R.id.ans_time_start_layout);
        View hours = s.findViewById(R.id.fst_hours_listview), minutes = s.findViewById(R.id.fst_minutes_listview);
        // The minutes wheel has no rows until it is laid out, so flicking before then would test
        // nothing.
        waitUntil(() -> ((ListView) minutes).getChildCount() > 0);
        // Each wheel is dragged by 1.5 rows, by 2 rows and by 1.5 rows back. flick returns the
        // value where the drag stopped, and the wheel must settle on that value rather than
        // snapping elsewhere.
        for (View wheel : new View[]{hours, minutes})
            for (float rows : new float[]{1.5f, 2, -1.5f})
                assertEquals(flick(wheel, rows), item(wheel));
        // The start-time text must show exactly the hour and minute the wheels were left on,
        // joined as "h:m".
        String shown = item(hours) + ":" + item(minutes);
        click(s, R.id.fst_done_layout);
        assertEquals(shown, text(s, R.id.ans_time_start_text));
    }

    @Test
    public void dateChooserReportsTheDayItShowsAfterTheMonthChanges() throws Exception {
        ActivitySchedule s = newSchedule(start("Кухня")[0]);
        click(s, R.id.ans_diapason_layout);
        click(s, R.id.ans_schedule_on_layout);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
        // The year is set first and day 31 next. Switching the month to June, which has no 31st,
        // forces the day wheel to change.
        spin(s.findViewById(R.id.fsd_turn_year_lv), year);
        spin(s.findViewById(R.id.fsd_turn_day_lv), "31");
        spin(s.findViewById(R.id.fsd_turn_month_lv), "Июнь");
        // The test reads whatever day the wheel shows after the month change. It does not predict
        // that day, so the check holds whichever day the wheel settles on.
        String day = item(s.findViewById(R.id.fsd_turn_day_lv));
        click(s, R.id.fsd_done_layout);
        // The date text puts the shown day first and the month as an unpadded number: a day of 30
        // gives "30.6." followed by the year.
        assertEquals(day + ".6." + year, text(s, R.id.ans_schedule_on_date_text));
    }

    @Test
    public void settingsShowCoolingFromMaxOpenEndedRangesAndNoRowsForSeveral() throws Exception {
        int[] ids = start("Кухня", "Спальня");
        // activate_by is 600 seconds, which is 10 minutes.
        put("/sockets/" + ids[0] + "/timers", "{'default_relay_state':'CLOSED','activate_by':600,'timezone':10800}");
        // The schedule has only a start time and only a first date. The climate range runs from 18
        // to 24.
        put("/sockets/" + ids[0] + "/profile", "{'schedule':[{'list_of_weekdays':['Fri'],'range_time_of_day':['07:00'],'range_utc_timestamps':[1677672000]}],"
                + "'climate_control':{'climate_control_type':'cooling','temperature_min':18,'temperature_max':24}}");
        refresh();
        // With both sockets selected, the schedules, temperature and timers rows all stay empty.
        View several = settingsFor(ids);
        idleFor(300);
        assertEquals("", text(several, R.id.fas_schedules_content) + text(several, R.id.fas_temperatures_content) + text(several, R.id.fas_timers_content));
        View one = settingsFor(ids[1]); // unselects the second socket
        // The timer row is polled until it reads 0 h 9 min, since 600 seconds only start showing 9
        // minutes once the countdown has moved past 10 minutes.
        waitUntil(() -> text(one, R.id.fas_timers_content).startsWith("Выключится через 0 ч 9 мин"));
        // The row shows the schedule count 1, the short weekday, the open-ended time as its start
        // alone, and the single timestamp as a date without zero padding on the day.
        assertEquals(Arrays.asList("1", "Пт", "07:00", "1.03.2023"), texts(one.findViewById(R.id.fas_schedules_content)));
        // Cooling is shown from the maximum down to the minimum, so 18..24 reads "from 24 to 18".
        assertEquals("Охлаждение от 24°C до 18°C", text(one, R.id.fas_temperatures_content));
    }

    @Test
    public void timerScreenSendsNothingForNoTimeAndReportsServiceErrors() throws Exception {
        int a = start("Кухня")[0];
        settingsFor(a).findViewById(R.id.fas_add_timer_layout).performClick();
        ActivitySetTimer timer = child(main, ActivitySetTimer.class);
        // Zero hours and "00" minutes: the first save must send nothing, which the empty
        // last_timers list on the server confirms.
        spin(timer.findViewById(R.id.astr_hours_listview), "0");
        spin(timer.findViewById(R.id.astr_minutes_listview), "00");
        click(timer, R.id.astr_btn_save);
        spin(timer.findViewById(R.id.astr_minutes_listview), "05");
        // Only the next PUT to /timers fails, with status 500, so the second save hits the error.
        server.failNext(500, "PUT", "/timers");
        click(timer, R.id.astr_btn_save);
        // The error toast is polled because the request runs in the background.
        waitUntil(() -> "Произошла ошибка".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(timer.isFinishing());
        assertEquals(0, socket(a).getAsJsonArray("last_timers").size());
    }

    @Test
    public void timerAnsweredAfterTheSettingsClosedStartsNoCountdown() throws Exception {
        int a = start("Кухня")[0];
        // A 5400-second timer would give the settings screen a countdown to start.
        put("/sockets/" + a + "/timers", "{'default_relay_state':'OPENED','activate_by':5400,'timezone':10800}");
        refresh();
        Fragment settings;
        // The settings are opened and closed while the server object's lock is held, so any reply
        // that synchronizes on the server can only arrive after the fragment's view is gone.
        synchronized (server) {
            settingsFor(a);
            // The fragment is captured before back is pressed, so it can still be inspected after
            // it leaves the screen.
            settings = main.getSupportFragmentManager().findFragmentById(R.id.fp_frame_layout);
            main.onBackPressed();
            waitUntil(() -> settings.getView() == null);
        }
        idleFor(1000);
        // The late reply must not have started a countdown: the fragment's timerTick field stays
        // null.
        assertNull(field(settings, "timerTick"));
    }

    @Test
    public void climateScreenNeedsASensorAndMinimumNotAboveMaximum() throws Exception {
        int a = start("Кухня")[0];
        // With the sensor not connected, the add-temperature row only shows a toast and starts no
        // activity.
        server.setSensorState(a, "NOT_CONNECTED");
        refresh();
        settingsFor(a).findViewById(R.id.fas_add_temperature_layout).performClick();
        assertEquals(main.getString(R.string.all_settings_no_temperature), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        server.setSensorState(a, "ACTIVE");
        refresh();
        settingsFor(a).findViewById(R.id.fas_add_temperature_layout).performClick();
        ActivitySetTemperature climate = temperature();
        // One step on the "from" wheel moves the minimum above the maximum, which the save
        // refuses.
        turn(climate, R.id.wheel_from, 1);
        click(climate, R.id.ast_btn_save);
        assertEquals("Неверные значения температуры", ShadowToast.getTextOfLatestToast());
        idleFor(300);
        assertFalse(climate.isFinishing());
        // The refused climate setting must leave climate_control null on the server.
        assertTrue(socket(a).getAsJsonObject("last_profile").get("climate_control").isJsonNull());
    }

    @Test
    public void climateScreenIsReadyWhileOtherBackgroundTasksRun() throws Exception {
        int a = start("Кухня")[0];
        put("/sockets/" + a + "/profile", "{'climate_control':{'climate_control_type':'heating','temperature_min':18,'temperature_max':24}}");
        refresh();
        // Tapping the row of an existing heating setting opens the climate screen in delete mode.
        row(settingsFor(a), R.id.fas_temperatures_content).performClick();
        // The latch keeps a task blocked on AsyncTask.SERIAL_EXECUTOR. Any AsyncTask queued behind
        // it cannot run, so the screen must become ready without one.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        try {
            ActivitySetTemperature climate = child(main, ActivitySetTemperature.class);
            // The save button already reads "Delete", and back already finishes the screen, while
            // the executor is blocked.
            assertEquals("Удалить", text(climate, R.id.ast_btn_save));
            climate.onBackPressed();
            assertTrue(climate.isFinishing());
        } finally {
            // The executor is released in finally, so tasks queued by later tests can still run
            // even when an assertion fails.
            busy.countDown();
        }
    }
}
