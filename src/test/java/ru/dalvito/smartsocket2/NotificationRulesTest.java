/*
 * Checks the notification rules through the shared NotificationRules instance: rules added,
 * updated and restored for the sms transport, the JSON sent per socket, the PushNotifications
 * store, server list events turned into adapter rows, and the day names DateHelper writes. Each
 * test starts from a cleared rule set and a fresh data manager under a UTC default zone, so no
 * rule or clock setting carries from one test into the next.
 */
package ru.dalvito.smartsocket2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import ru.dalvito.smartsocket2.adapters.NotificationsAdapter;
import ru.dalvito.smartsocket2.data.CriticalTemperature;
import ru.dalvito.smartsocket2.data.Notification;
import ru.dalvito.smartsocket2.data.NotificationRules;
import ru.dalvito.smartsocket2.data.NotificationSetting;
import ru.dalvito.smartsocket2.data.PushNotifications;
import ru.dalvito.smartsocket2.data.RosettInner.LowBalance;
import ru.dalvito.smartsocket2.data.RosettInner.NotificationsListResult;
import ru.dalvito.smartsocket2.helpers.DateHelper;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.ui.ActivityCriticalTemperature;
import ru.dalvito.smartsocket2.ui.settings.ActivityLowBalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dalvito.smartsocket2.data.NotificationRules.NotificationTypes.sms;

/** The rules the notification jobs rest on: rule sets, the push store, list events and day names. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest extends AppTestBase {
    /**
     * The Robolectric application context, used for the push store's saved copies, the adapter and
     * its inflater.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The host's default zone, kept so that restoreZone can put it back after each test.
     */
    private TimeZone zone;

    @Before
    public void freshProcess() throws Exception {
        // The rule set and the data manager both outlive a single test, so both are reset before
        // every test to stop rules and enabled flags from leaking between tests.
        newDataManager();
        NotificationRules.getInstance().Clear();
        zone = TimeZone.getDefault();
        // Time labels such as the one built in listEventParsesAndBecomesARowWithTimeAndColour
        // depend on the default zone, so it is pinned to UTC here.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void sendingJsonCarriesEnabledRulesAndPerSocketLimits() throws Exception {
        NotificationRules rules = NotificationRules.getInstance();
        // The first rule for an event is accepted. A second rule with the same event is refused
        // even when it differs in its enabled flag, and an event the rule set does not know is
        // refused as well.
        assertTrue(rules.AddRule(sms, rule("Включено", "socket_turned_on", false)));
        assertFalse(rules.AddRule(sms, rule("Включено", "socket_turned_on", true)));
        assertFalse(rules.AddRule(sms, rule("Прочее", "unknown_event", true)));
        rules.AddRule(sms, rule("Выключено", "socket_turned_off", false));
        rules.AddRule(sms, new NotificationSetting("Критическая температура", "critical", "", true, NotificationSetting.TypeOfNotification.critical_temperature));
        // Every rule added so far is disabled, so nothing is sent, and the transport reports
        // itself as off.
        assertEquals("[]", rules.getSendingJson(sms, true).toString());
        assertFalse(DataManager.Get().getNotificationTypeEnabled(sms));

        // UpdateRule replaces the stored rule for the same event. Enabling one rule is enough to
        // turn the whole sms transport on.
        assertTrue(rules.UpdateRule(sms, rule("Включено", "socket_turned_on", true)));
        assertTrue(DataManager.Get().getNotificationTypeEnabled(sms));
        // Only socket 7 has the critical-temperature limit switched on, with min 5 and max 30.
        // Socket 8 is off and is absent from the expected JSON.
        rules.setCriticalTemperatureList(sms, new ArrayList<>(Arrays.asList(new CriticalTemperature(7, "Дача", "sms", true, "5", "30"),
                new CriticalTemperature(8, "Гараж", "sms", false, "", ""))));
        rules.setLowBalanceList(sms, new ArrayList<>(Arrays.asList(new LowBalance(7, "Дача", "sms", true, "50"))));
        String on = json("socket_turned_on");
        String critical = "{\"socket_id\":7,\"event_type\":\"critical_temperature\",\"event_settings\":{\"min_t\":5,\"max_t\":30},\"transport_type\":\"sms\"}";
        String balance = "{\"socket_id\":7,\"event_type\":\"low_balance_of_sim\",\"event_settings\":{\"low_balance_of_sim\":50},\"transport_type\":\"sms\"}";
        // The order is the enabled simple rules first, then the critical-temperature limits, then
        // the low-balance limits. The limit strings become numbers in event_settings, so "5"
        // becomes 5.
        assertJson("[" + on + "," + critical + "," + balance + "]", rules.getSendingJson(sms, true));
        // With the second argument false, the critical-temperature entries are left out, while the
        // low-balance entry stays.
        assertJson("[" + on + "," + balance + "]", rules.getSendingJson(sms, false));

        // This flips the stored "Выключено" rule on directly. RestoreSavedEnable is then expected
        // to put back the saved flags, so the JSON sent is unchanged.
        rules.getRulesList(sms).get(1).enable = true;
        rules.RestoreSavedEnable(sms);
        assertJson("[" + on + "," + balance + "]", rules.getSendingJson(sms, false));
    }

    @Test
    public void pushStoreKeepsNewestFirstSavesAndDropsDayOldEvents() {
        PushNotifications store = new PushNotifications(app);
        int[] heard = {0};
        // This counts listener calls. One call is expected for each AddNewNotification.
        store.SetOnPushReceived(() -> heard[0]++);
        GregorianCalendar now = new GregorianCalendar(), before = new GregorianCalendar();
        // This is two days back, far enough to fall outside the day window UpdateNotifications
        // keeps.
        before.add(Calendar.DAY_OF_MONTH, -2);
        store.AddNewNotification(app, new Notification(1, "Дача", "Розетка включена", now, true, "socket_turned_on_by_user"));
        store.AddNewNotification(app, new Notification(1, "Гараж", "Розетка выключена", now, true, "socket_turned_off_by_user"));
        assertEquals(2, heard[0]);
        // "Гараж" was added last but is listed first, so new notifications are stored newest
        // first. The saved copy has the same order.
        assertEquals(Arrays.asList("Гараж", "Дача"), names(store.getNotifications(PushNotifications.NotificationType.newNotification)));
        assertEquals(Arrays.asList("Гараж", "Дача"), names(store.getSavedNotifications(app, PushNotifications.NotificationType.newNotification)));

        store.AddOldNotification(app, new Notification(1, "Дача", "Розетка добавлена", "01.01.2015 10:00", before, false, "first_connection", ""));
        store.AddOldNotification(app, new Notification(1, "Гараж", "Розетка добавлена", "03.01.2015 10:00", now, false, "first_connection", ""));
        // This drops the old notification dated two days back. Only the one dated now survives,
        // both in memory and in the saved copy.
        store.UpdateNotifications();
        assertEquals(Arrays.asList("Гараж"), names(store.getNotifications(PushNotifications.NotificationType.oldNotification)));
        assertEquals(Arrays.asList("Гараж"), names(store.getSavedNotifications(app, PushNotifications.NotificationType.oldNotification)));

        // This clears the new notifications in memory and both saved lists.
        store.RestPushNotofication();
        assertTrue(store.getNotifications(PushNotifications.NotificationType.newNotification).isEmpty());
        assertTrue(store.getSavedNotifications(app, PushNotifications.NotificationType.newNotification).isEmpty());
        assertTrue(store.getSavedNotifications(app, PushNotifications.NotificationType.oldNotification).isEmpty());
    }

    @Test
    public void listEventParsesAndBecomesARowWithTimeAndColour() throws Exception {
        String list = "{\"date_range_start\":\"02.01.2015 10:00\",\"last_read_event_id\":4,\"events_new\":[{\"event_id\":5,\"socket_id\":7,"
                + "\"event_type\":\"balance_check_error\",\"title\":\"Дача\",\"text\":\"Не удалось проверить баланс\",\"happened_at\":1420279200,"
                + "\"happened_at_string\":\"03.01.2015 10:00\",\"extra_data\":{\"error_text\":\"Розетка не ответила\"},\"is_read\":false}],"
                + "\"events_read\":[{\"event_id\":4,\"socket_id\":7,\"event_type\":\"first_connection\",\"title\":\"Дача\",\"text\":\"Розетка добавлена\","
                + "\"happened_at\":1420275600,\"happened_at_string\":\"03.01.2015 09:00\",\"extra_data\":{\"error_text\":\"\"},\"is_read\":true}]}";
        // The JSON mirrors a server list reply. Only the first new event is used below: its title,
        // text, type, happened_at_string and extra_data.error_text.
        NotificationsListResult.Notification event = new Gson().fromJson(list, NotificationsListResult.class).events_new.get(0);

        Notification n = new Notification(R.drawable.rosett_icon_1, event.title, event.text, event.happened_at_string,
                new GregorianCalendar(), true, event.event_type, event.extra_data.error_text);
        // The calendar passed is now, so getTime names the day "Сегодня" and adds a two-digit
        // clock.
        assertTrue(n.getTime(), n.getTime().matches("Сегодня, \\d\\d:\\d\\d"));
        Notification copy = (Notification) n.clone();
        assertEquals(n, copy);
        // Changing the clone's Time must not change the original. This shows that clone gives the
        // copy its own calendar and that equals compares Time.
        copy.Time.add(Calendar.MINUTE, 1);
        assertFalse(n.equals(copy));

        View row = new NotificationsAdapter(app, new ArrayList<>(Arrays.asList(n)), LayoutInflater.from(app)).getView(0, null, null);
        // The row shows the title, a star marker, the text and happened_at_string as given, not
        // the calendar. The star appears for this notification, which was built with the flag
        // true.
        assertEquals(Arrays.asList("Дача", "★", "Не удалось проверить баланс", "03.01.2015 10:00"), texts(row));
        // A balance_check_error caption is drawn opaque red.
        assertEquals(0xFFFF0000, ((TextView) row.findViewById(R.id.tv_caption)).getCurrentTextColor());

        Notification unmapped = new Notification(R.drawable.rosett_icon_1, "Дача", "Обновление", "03.01.2015 11:00", new GregorianCalendar(), false, "firmware_update", "Нет ответа");
        row = new NotificationsAdapter(app, new ArrayList<>(Arrays.asList(unmapped)), LayoutInflater.from(app)).getView(0, null, null);
        // An event type with no colour of its own, here firmware_update, falls back to an opaque
        // black caption.
        assertEquals(0xFF000000, ((TextView) row.findViewById(R.id.tv_caption)).getCurrentTextColor());
    }

    @Test
    public void longDayNameIsTodayThenYesterdayThenNothing() {
        // The pattern "DDD" is replaced by a day name. Both sides use "hh", a 12-hour clock, so
        // the expected text matches whatever DateHelper does with the hours.
        DateHelper format = new DateHelper("DDD, hh:mm");
        SimpleDateFormat clock = new SimpleDateFormat("hh:mm");
        long now = System.currentTimeMillis();
        Date today = new Date(now - 60000L), yesterday = new Date(now - 30 * 3600000L), older = new Date(now - 3 * 86400000L);
        assertEquals("Сегодня, " + clock.format(today), format.Format(today));
        assertEquals("Вчера, " + clock.format(yesterday), format.Format(yesterday));
        // Three days back has no day name, so only the separator and the clock remain.
        assertEquals(", " + clock.format(older), format.Format(older));
    }

    private static NotificationSetting rule(String name, String event, boolean on) {
        // Builds a simple rule whose stored JSON is exactly the string that getSendingJson is
        // expected to send for it.
        return new NotificationSetting(name, event, json(event), on, NotificationSetting.TypeOfNotification.simple);
    }

    private static String json(String event) {
        // The event_settings are null for simple rules, and the transport is always sms here.
        return "{\"event_type\":\"" + event + "\",\"event_settings\":null,\"transport_type\":\"sms\"}";
    }

    @Test
    public void limitScreensWithNoListCloseWithoutSaving() {
        // Both limit screens are opened with the key from ActivityCriticalTemperature for an email
        // transport that has no limit list set. Pressing back must finish each one without saving
        // anything.
        for (Class<? extends Activity> screen : Arrays.asList(ActivityCriticalTemperature.class, ActivityLowBalance.class)) {
            Intent intent = new Intent(app, screen).putExtra(ActivityCriticalTemperature.NOTIFICATION_TYPE, "email");
            Activity shown = build(screen, intent).setup().get();
            shown.onBackPressed();
            assertTrue(shown.isFinishing());
        }
    }

    private static void assertJson(String expected, JSONArray actual) {
        // Both sides are parsed before comparing, so key order and spacing do not matter, only the
        // JSON structure.
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(actual.toString()));
    }

    private static List<String> names(List<Notification> list) {
        List<String> out = new ArrayList<>();
        for (Notification n : list) out.add(n.Name);
        return out;
    }
}
