/*
 * Tests the notification list, the per-transport notification rules, push registration and push
 * messages, and the account, feedback, about and instruction pages. Each test first sets up data
 * on the service directly over HTTP (post, get, rules, addSocket), then starts ActivityMain and
 * reads what it and the screens it opens show. freshProcess runs before each test and again inside
 * restart: it resets the DataManager, the cached rules, the category and the current user, so the
 * next start reloads everything from the service as a new process would. startMain returns only
 * once both email and push rules are loaded, and the rule screens rely on that. Badge counts are
 * read from the last BADGE_COUNT_UPDATE broadcast the application sent.
 */
package ru.dalvito.smartsocket2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import ru.dalvito.smartsocket2.Services.CategoriesService;
import ru.dalvito.smartsocket2.data.NotificationRules;
import ru.dalvito.smartsocket2.data.NotificationSetting;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.ui.ActivityChangePassword;
import ru.dalvito.smartsocket2.ui.ActivityCriticalTemperature;
import ru.dalvito.smartsocket2.ui.ActivityMain;
import ru.dalvito.smartsocket2.ui.ActivityNotifications;
import ru.dalvito.smartsocket2.ui.settings.ActivityLowBalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends AppTestBase {
    @Before
    public void freshProcess() throws Exception {
        // A new DataManager, as in a new process; the old one would keep the previous test's
        // state.
        newDataManager();
        // NotificationRules is a singleton that outlives a test; clearing it makes ContainsRules
        // in startMain turn true only after a fresh load.
        NotificationRules.getInstance().Clear();
        // The category is a singleton setting too, so it is put back to all before each test.
        CategoriesService.getInstance().setCurrentCategory(CategoriesService.Category.all);
        ((CustomApplication) RuntimeEnvironment.getApplication()).setCurrentUser(null);
    }

    @Test
    public void notificationsListShowsNewAndReadEventsMarksThemReadAndCountsFollow() throws Exception {
        String email = registerAndSave("secret1");
        String key = logIn(email, "secret1").get("app_key").getAsString();
        // Icon "3" is why the new row below must show rosett_icon_3.
        int socket = addSocket(key, "3");
        // Adding a socket creates a new event on the service; its id is taken from the first entry
        // of events_new.
        int added = get(key, "/notifications/list").getAsJsonArray("events_new").get(0).getAsJsonObject().get("event_id").getAsInt();
        // Marking that event read makes it the one row of the read list later ("Розетка
        // добавлена").
        post("/" + key + "/notifications/last_read/" + added, new JsonObject());
        // This is the only new event the app finds at start.
        server.deviceEvent(socket, "ac_power_source_lost");
        // The service's own time text for the new event; the row must show it unchanged.
        String when = get(key, "/notifications/list").getAsJsonArray("events_new").get(0).getAsJsonObject().get("happened_at_string").getAsString();

        ActivityMain main = startMain();
        // The badge, the count on the main screen and its visibility must all agree on one new
        // event.
        waitUntil(() -> badge() == 1 && "1".equals(text(main, R.id.tv_notifications_count)) && shown(main, R.id.tv_notifications_count));
        click(main, R.id.menu_btn);
        // The side menu shows the same count of 1.
        assertEquals("1", text(main, R.id.tv_count));
        main.findViewById(R.id.sm_notifications).performClick();
        // stepUntil, not waitUntil, so the looper stops as soon as both lists have one row, before
        // later answers mark the new event read and move it.
        stepUntil(() -> main.findViewById(R.id.lv_new) != null && ((ViewGroup) main.findViewById(R.id.lv_new)).getChildCount() == 1
                && ((ViewGroup) main.findViewById(R.id.lv_old)).getChildCount() == 1);
        // At that moment the badge has already been set to 0.
        assertEquals(0, badge());
        LinearLayout fresh = (LinearLayout) main.findViewById(R.id.lv_new), read = (LinearLayout) main.findViewById(R.id.lv_old);
        // A new row reads socket name, the star of a new event, the event text and the time.
        assertEquals(Arrays.asList("Дача", "★", "Пропало сетевое питание", when), texts(fresh.getChildAt(0)));
        assertEquals(R.drawable.rosett_icon_3, shadowOf(((ImageView) fresh.getChildAt(0).findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("Дача", "Розетка добавлена"), texts(read.getChildAt(0)).subList(0, 2));
        // The caption is the plural string formatted with the count 1.
        assertEquals(main.getString(R.string.notifications_caption_new_one, 1), text(main, R.id.tv_new));

        // Once the remaining tasks run, the new section hides, the read list holds both events and
        // the app's own new count drops to 0.
        waitUntil(() -> !shown(main, R.id.ll_new) && read.getChildCount() == 2 && DataManager.Get().PushNotifications.getNewNotificationCount() == 0);
        // The event just read comes first in the read list.
        assertEquals(Arrays.asList("Дача", "Пропало сетевое питание"), texts(read.getChildAt(0)).subList(0, 2));
        // The service also has no new events left, so the app told it the event was read.
        assertEquals(0, get(key, "/notifications/list").getAsJsonArray("events_new").size());
        click(main, R.id.menu_btn);
        // With nothing new, the side menu hides its count.
        assertFalse(shown(main, R.id.tv_count));
    }

    @Test
    public void notificationRulesPerTransportAreSavedAndComeBackOnNextLoad() throws Exception {
        String email = registerAndSave("secret1");
        String key = logIn(email, "secret1").get("app_key").getAsString();
        addSocket(key, "1");
        ActivityMain main = startMain();
        ActivityNotifications mail = openRules(main, R.id.fps_email_notifications);
        String on = mail.getString(R.string.notification_setting_on), lost = mail.getString(R.string.notification_setting_power_off);
        String critical = mail.getString(R.string.notification_setting_critical_temperature), lowBalance = mail.getString(R.string.notification_setting_low_balance);
        // A new user sees 11 rules for email, none of them on.
        assertEquals(11, rows(mail).size());
        assertEquals(new ArrayList<String>(), enabled(mail));

        // The critical-temperature row opens its own screen instead of just switching on.
        tap(mail, critical);
        ActivityCriticalTemperature temperature = next(mail, ActivityCriticalTemperature.class);
        View row = row(temperature, 0);
        assertEquals("Дача", ((TextView) row.findViewById(R.id.vrct_name)).getText().toString());
        ((EditText) row.findViewById(R.id.vrct_min_et)).setText("5");
        ((EditText) row.findViewById(R.id.vrct_max_et)).setText("30");
        // Entering limits lights the socket row's enable icon.
        assertEquals(View.VISIBLE, row.findViewById(R.id.vrct_enable_icon).getVisibility());
        // Leaving the screen saves the limits; the service's email rules must then hold max_t 30.
        click(temperature, R.id.act_back_btn);
        waitUntil(() -> rules(key, "email").contains("\"max_t\":30"));

        tap(mail, on);
        // The second tap switches the power-lost rule off again, so only the turned-on rule stays.
        tap(mail, lost);
        tap(mail, lost);
        assertTrue(enabled(mail).contains(on) && !enabled(mail).contains(lost));
        // Going back saves the email list; the turned-on rule must reach the service and
        // power-lost must not.
        mail.onBackPressed();
        waitUntil(() -> rules(key, "email").contains("socket_turned_on"));
        assertFalse(rules(key, "email").contains("ac_power_source_lost"));

        ActivityNotifications push = openRules(main, R.id.fps_push_notifications);
        tap(push, lowBalance);
        ActivityLowBalance balance = next(push, ActivityLowBalance.class);
        ((EditText) row(balance, 0).findViewById(R.id.vrct_min_et)).setText("50");
        click(balance, R.id.act_back_btn);
        waitUntil(() -> rules(key, "push").contains("\"low_balance_of_sim\":50"));
        // The email change did not leak into the push rules; each transport is saved apart.
        assertFalse(rules(key, "push").contains("socket_turned_on"));
        String saved = balance.getString(R.string.update_data);
        // By now three toasts were shown, the latest being the update_data text.
        waitUntil(() -> ShadowToast.shownToastCount() == 3 && saved.equals(ShadowToast.getTextOfLatestToast()));

        // Everything after this is loaded afresh from the service, not kept in memory.
        main = restart();
        mail = openRules(main, R.id.fps_email_notifications);
        // Enabled rules come back in list order: turned-on, then critical temperature.
        assertEquals(Arrays.asList(on, critical), enabled(mail));
        // After the reload the row is found by the notification_setting_temperature text and still
        // opens ActivityCriticalTemperature.
        tap(mail, mail.getString(R.string.notification_setting_temperature));
        temperature = next(mail, ActivityCriticalTemperature.class);
        row = row(temperature, 0);
        // The socket row shows its name and the saved limits 5 and 30.
        assertEquals(Arrays.asList("Дача", "5", "30"), texts(row));
        push = openRules(main, R.id.fps_push_notifications);
        // The push list keeps only low balance on, as saved.
        assertEquals(Arrays.asList(lowBalance), enabled(push));
        tap(push, push.getString(R.string.notification_setting_balance));
        balance = next(push, ActivityLowBalance.class);
        assertEquals(Arrays.asList("Дача", "50"), texts(row(balance, 0)));
    }

    @Test
    public void scrolledLimitListsComeBackAfterRotation() throws Exception {
        String key = logIn(registerAndSave("secret1"), "secret1").get("app_key").getAsString();
        // Ten sockets make the limit lists taller than the screen, so they can be scrolled.
        for (int i = 0; i < 10; i++) addSocket(key, "1");
        ActivityMain main = startMain();
        ActivityNotifications mail = openRules(main, R.id.fps_email_notifications);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as on a phone: the list keeps no selected row
        tap(mail, mail.getString(R.string.notification_setting_critical_temperature));
        // The controller is built from the intent the rules screen started, so the after-test step
        // closes it too.
        rotateScrolled(build(ActivityCriticalTemperature.class, shadowOf(mail).getNextStartedActivity()).setup());
        tap(mail, mail.getString(R.string.notification_setting_low_balance));
        rotateScrolled(build(ActivityLowBalance.class, shadowOf(mail).getNextStartedActivity()).setup());
    }

    @Test
    public void mainScreenLeftBeforeItShowsStopsCleanly() throws Exception {
        registerAndSave("secret1");
        // Created, started, stopped and destroyed without ever resuming; the test passes if
        // nothing throws.
        build(ActivityMain.class).create().start().stop().destroy();
    }

    @Test
    public void startRegistersForPushesAndSendsTheIdToTheService() throws Exception {
        registerAndSave("secret1");
        ActivityMain main = startMain();
        String id = GCMRegistrar.getRegistrationId(main);
        // Registration gives a non-empty id at start.
        assertFalse(id.isEmpty());
        // The service must receive that same id, and the app must keep it as the saved device id.
        waitUntil(() -> server.gcmIds.contains(id));
        assertEquals(id, Utils.getInstance().getSavedDeviceId(main));
    }

    @Test
    public void pushMessageShowsSystemNotificationBadgeAndNewRow() throws Exception {
        String email = registerAndSave("secret1");
        int socket = addSocket(logIn(email, "secret1").get("app_key").getAsString(), "2");
        ActivityMain main = startMain();
        click(main, R.id.menu_btn);
        click(main, R.id.sm_notifications);
        // Before the push, the list shows only the read socket-added event and no new section.
        waitUntil(() -> !shown(main, R.id.ll_new) && ((ViewGroup) main.findViewById(R.id.lv_old)).getChildCount() == 1);

        // The badge extra "5" is a string; the badge broadcast must carry 5 as a number.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", "Пропало сетевое питание")
                .putExtra("title", "Дача").putExtra("socket_id", String.valueOf(socket))
                .putExtra("event_type", "ac_power_source_lost").putExtra("badge", "5");
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        // The service is built and called directly, as a message delivery would.
        service.onMessage(RuntimeEnvironment.getApplication(), message);

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's content view is inflated to read its texts and icon; socket icon "2"
        // gives rosett_icon_2.
        View shown = notification.contentView.apply(main, new FrameLayout(main));
        assertEquals(Arrays.asList("Дача", "Пропало сетевое питание"), texts(shown));
        assertEquals(R.drawable.rosett_icon_2, shadowOf(((ImageView) shown.findViewById(R.id.notification_image)).getDrawable()).getCreatedFromResId());
        // Tapping the notification must open the app with the push flag set.
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("push", false));
        assertEquals(5, badge());

        // The list already open on screen gains a new section for the pushed event.
        waitUntil(() -> shown(main, R.id.ll_new));
        View row = ((ViewGroup) main.findViewById(R.id.lv_new)).getChildAt(0);
        assertEquals(Arrays.asList("Дача", "★", "Пропало сетевое питание"), texts(row).subList(0, 3));
        assertEquals(R.drawable.rosett_icon_2, shadowOf(((ImageView) row.findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void myDataShowsTheAccountAndChangesThePassword() throws Exception {
        String email = registerAndSave("secret1");
        ActivityMain main = startMain();
        click(main, R.id.menu_btn);
        click(main, R.id.sm_data);
        assertEquals(email, text(main, R.id.fps_login));
        assertEquals(email, text(main, R.id.fps_email));
        click(main, R.id.fps_change_password);
        ActivityChangePassword screen = next(main, ActivityChangePassword.class);

        EditText actual = (EditText) screen.findViewById(R.id.acp_actual_password_et), fresh = (EditText) screen.findViewById(R.id.acp_new_password_et);
        // Each eye button toggles only its own field: null means shown as plain text,
        // PasswordTransformationMethod means hidden.
        click(screen, R.id.actual_show_password);
        assertNull(actual.getTransformationMethod());
        assertTrue(fresh.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(screen, R.id.actual_show_password);
        assertTrue(actual.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(screen, R.id.acp_show_password);
        assertNull(fresh.getTransformationMethod());

        // Rows are old password, new password and the expected toast's resource name, checked in
        // order; only the last row uses the right old password, so the change happens last.
        String[][] checks = {{"", "", "empty_old_password"}, {"wrong1", "", "empty_new_password"}, {"wrong1", "abc", "short_pass_msg"},
                {"wrong1", "abcdefghijklmnopqrstu", "pass_lenght_error"}, {"wrong1", "newpass2", "cp_wrong_pass"}, {"secret1", "newpass2", "cp_done"}};
        for (String[] check : checks) {
            type(screen, R.id.acp_actual_password_et, check[0]);
            type(screen, R.id.acp_new_password_et, check[1]);
            click(screen, R.id.acp_ok_btn);
            String expected = screen.getString(screen.getResources().getIdentifier(check[2], "string", screen.getPackageName()));
            waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        }

        // After a restart the automatic login still gives a user with this email, which needs the
        // saved credentials to match the new password.
        restart();
        assertEquals(email, ((CustomApplication) RuntimeEnvironment.getApplication()).getCurrentUser().login);
    }

    @Test
    public void feedbackIsSentToTheService() throws Exception {
        registerAndSave("secret1");
        ActivityMain main = startMain();
        click(main, R.id.menu_btn);
        click(main, R.id.sm_feedback);
        click(main, R.id.ff_btn_send);
        // Sending an empty message is refused at once.
        assertEquals(main.getString(R.string.feedback_empty_message), ShadowToast.getTextOfLatestToast());
        type(main, R.id.ff_edittext, "Спасибо, всё работает");
        click(main, R.id.ff_btn_send);
        // The view with id 421337 appears after sending; clicking it must lead to the screen with
        // fp_add_btn.
        waitUntil(() -> shown(main, 421337));
        assertTrue(server.feedback.contains("Спасибо, всё работает"));
        // The message field is emptied once sent.
        assertEquals("", text(main, R.id.ff_edittext));
        main.findViewById(421337).performClick();
        waitUntil(() -> main.findViewById(R.id.fp_add_btn) != null);
    }

    @Test
    public void aboutSharesTheApp() throws Exception {
        registerAndSave("secret1");
        ActivityMain main = startMain();
        click(main, R.id.menu_btn);
        click(main, R.id.sm_about);
        assertTrue(shown(main, R.id.fa_version_layout));
        click(main, R.id.fa_share_btn);
        // Sharing starts a chooser for a result, wrapping an ACTION_SEND intent with the share
        // text.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.about_share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.about_share), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void instructionShowsTutorialPagesWithIndicators() throws Exception {
        registerAndSave("secret1");
        ActivityMain main = startMain();
        click(main, R.id.menu_btn);
        click(main, R.id.sm_instruction);
        // Page 4 of the 7 is turned to; only fi_indicator_4 may be lit, and the page shows
        // tutorial_page_4.
        ViewPager pager = turnTutorial(main, R.id.fi_tutorial_viewpager, "fi_indicator_", 4);
        assertTrue(texts(pager).contains(main.getString(R.string.tutorial_page_4)));
    }

    private ActivityMain startMain() throws Exception {
        ActivityController<ActivityMain> main = build(ActivityMain.class).setup();
        // Both transports must be loaded, since the rule screens read them straight from
        // NotificationRules.
        waitUntil(() -> NotificationRules.getInstance().ContainsRules(NotificationRules.NotificationTypes.email)
                && NotificationRules.getInstance().ContainsRules(NotificationRules.NotificationTypes.push));
        return main.get();
    }

    /** The next start, in a new process. */
    private ActivityMain restart() throws Exception {
        // Screens close first so their onDestroy runs before the process state is reset.
        closeScreens();
        freshProcess();
        return startMain();
    }

    /**
     * Menu, then my data, then the given button; the rules screen is the activity that button
     * started.
     */
    private static ActivityNotifications openRules(ActivityMain main, int button) {
        click(main, R.id.menu_btn);
        click(main, R.id.sm_data);
        click(main, button);
        return next(main, ActivityNotifications.class);
    }

    private static List<NotificationSetting> rows(ActivityNotifications screen) {
        ListView list = (ListView) screen.findViewById(R.id.an_listview);
        List<NotificationSetting> out = new ArrayList<>();
        // The adapter items themselves, so rows can be matched by name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add((NotificationSetting) list.getItemAtPosition(i));
        return out;
    }

    private static List<String> enabled(ActivityNotifications screen) {
        ListView list = (ListView) screen.findViewById(R.id.an_listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh with no view to reuse, so its icon reflects the current
            // item and not a recycled one; names come out in list order.
            View icon = list.getAdapter().getView(i, null, list).findViewById(R.id.vrns_img);
            if (icon != null && icon.getVisibility() == View.VISIBLE) out.add(rows(screen).get(i).name);
        }
        return out;
    }

    private static void tap(ActivityNotifications screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.an_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rows(screen).get(i).name.equals(name)) {
                // Clicks the first row with that name, then idles the looper so the click's work
                // is done; a missing name throws an AssertionError.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static View row(android.app.Activity screen, int i) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.act_content_layout);
        // i counts laid-out children, not adapter positions, so after a scroll row 0 is the first
        // visible row.
        waitUntil(() -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    /** Scrolls a screen's list down, turns the phone and checks the list comes back at the same row. */
    private static void rotateScrolled(ActivityController<?> screen) throws Exception {
        ListView list = (ListView) screen.get().findViewById(R.id.act_content_layout);
        // Scrolls by one list height; first > 0 proves the list really moved, which needs enough
        // rows.
        list.scrollListBy(list.getHeight());
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        screen.recreate();
        // Every socket is named "Дача", so any first row after recreate must show that name.
        assertEquals("Дача", text(row(screen.get(), 0), R.id.vrct_name));
        // The first visible position must be the same after recreate.
        assertEquals(first, ((ListView) screen.get().findViewById(R.id.act_content_layout)).getFirstVisiblePosition());
    }

    private static boolean shown(android.app.Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int badge() {
        // -1 when no badge broadcast was sent; otherwise the last one wins, e.g. 1 and then 0
        // gives 0.
        int count = -1;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) count = i.getIntExtra("badge_count", -1);
        return count;
    }

    /** Runs the main looper one task at a time, so a state between two answers of the service can be seen. */
    private static void stepUntil(Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When idle it sleeps, so answers from the service threads can post their tasks;
            // otherwise it runs exactly one task and checks again.
            if (looper.isIdle()) Thread.sleep(10);
            else looper.runOneTask();
        }
    }

    private static int addSocket(String key, String icon) throws Exception {
        JsonObject q = new JsonObject();
        // A 15-digit number for a nonnegative nanoTime, e.g. 100000000000000 + 123 =
        // 100000000000123, so each socket gets a new IMEI.
        q.addProperty("imei", String.valueOf(100000000000000L + System.nanoTime() % 900000000000000L));
        q.addProperty("msisdn", "+79990001122");
        q.addProperty("name", "Дача");
        q.addProperty("icon_id", icon);
        // The service answers with the new socket's id, used for events and pushes.
        return post("/" + key + "/sockets", q).get("socket_id").getAsInt();
    }

    private static JsonObject get(String key, String path) throws Exception {
        return JsonParser.parseString(read(key, path)).getAsJsonObject();
    }

    /**
     * Raw JSON text, so tests can look for a key and value by substring.
     */
    private static String rules(String key, String transport) throws Exception {
        return read(key, "/notifications/rules/" + transport);
    }

    private static String read(String key, String path) throws Exception {
        // A GET to the service at the key's path; the \A delimiter makes Scanner return the whole
        // body as one token, and an empty body makes next() throw.
        try (InputStream in = new URL(server.baseUrl() + "/" + key + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
