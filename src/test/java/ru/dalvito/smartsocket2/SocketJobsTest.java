/*
 * Runs the socket list jobs end to end against the fake server: adding, pairing, filtering,
 * searching, switching, editing, deleting and balance checks. Before each test a new user is
 * registered and logged in, and the static login and key hold that user's session; master adds
 * sockets for that key over HTTP. Each test then opens ActivityMain, waits for the list, and reads
 * rows by building detached views from the list adapter. Child screens are caught from the intents
 * main started and built by hand. Their results go back to main only through finishInto, which
 * depends on lastStarted having been set by the opened call for that same screen.
 */
package ru.dalvito.smartsocket2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ru.dalvito.smartsocket2.Services.CategoriesService;
import ru.dalvito.smartsocket2.customs.HorizontalListView;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.ui.ActivityAddRosett;
import ru.dalvito.smartsocket2.ui.ActivityEditRosett;
import ru.dalvito.smartsocket2.ui.ActivityEditRosettSlave;
import ru.dalvito.smartsocket2.ui.ActivityMain;
import ru.dalvito.smartsocket2.ui.ActivityWaitTurnOnSlave;
import ru.dalvito.smartsocket2.ui.fragments.FragmentStepThree;
import ru.dalvito.smartsocket2.ui.fragments.FragmentStepTwo;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocketJobsTest extends AppTestBase {
    /**
     * Counter that keeps IMEIs made within one run apart.
     */
    private static int imeis;
    static JsonObject login;
    static String key;

    @Before
    public void setUp() throws Exception {
        // Each test starts with a new account, so sockets from earlier tests never show up in its
        // list.
        freshUser();
    }

    /** Registers a new user (device already push-registered). */
    static void freshUser() throws Exception {
        // The device is push-registered before login, and openMain later waits for that
        // registration's saved device id.
        GCMRegistrar.register(RuntimeEnvironment.getApplication(), "sender");
        // The category filter is reset to all, so a category picked in an earlier test does not
        // hide sockets.
        CategoriesService.getInstance().setCurrentCategory(CategoriesService.Category.all);
        login = logIn(registerAndSave("secret1"), "secret1");
        // Every master call posts under this key.
        key = login.get("app_key").getAsString();
    }

    static String imei() {
        // Builds a 15-digit IMEI: "86", the counter padded to six digits, then seven digits from
        // nanoTime. For example, the 3rd call with a nanoTime remainder of 1234567 gives
        // 860000031234567.
        return String.format("86%06d%07d", ++imeis, System.nanoTime() % 10000000);
    }

    /** Adds a master socket over HTTP and returns its id. */
    static int master(String name, String imei, String ussd, String... tags) throws Exception {
        JsonObject b = new JsonObject();
        b.addProperty("name", name);
        b.addProperty("imei", imei);
        b.addProperty("msisdn", "+79001234567");
        b.addProperty("ussd_balance_check", ussd);
        // Tags are mapped to keys by position, so master(..., "", "кухня") leaves the device tag
        // empty and sets the room tag. More than three tags would run past the key array.
        String[] keys = {"tag_device", "tag_in_room", "tag_place_in_room"};
        for (int i = 0; i < tags.length; i++) b.addProperty(keys[i], tags[i]);
        // The server's reply carries the new socket_id.
        return post("/" + key + "/sockets", b).get("socket_id").getAsInt();
    }

    /** Opens the main screen once its list is loaded and its push registration has its id. */
    static ActivityMain openMain() throws Exception {
        ActivityMain main = build(ActivityMain.class).setup().get();
        // The list is only usable once the loading layout is gone and a device id has been saved.
        // Checking either one alone could let a test start too early.
        waitUntil(() -> main.findViewById(R.id.fp_load_layout).getVisibility() == View.GONE
                && !Utils.getInstance().getSavedDeviceId(main).isEmpty());
        return main;
    }

    static ListView list(Activity main) {
        return (ListView) main.findViewById(R.id.fp_listview);
    }

    static View row(Activity main, int i) {
        // Without a convert view, getView builds a fresh row for position i that is not the one on
        // screen. Every call reflects the adapter's current data, which is why waits re-read rows
        // inside their conditions.
        return list(main).getAdapter().getView(i, null, list(main));
    }

    static List<String> names(Activity main) {
        List<String> out = new ArrayList<>();
        // Names are taken in adapter order, so after filtering or searching they list only what
        // the adapter holds.
        for (int i = 0; i < list(main).getAdapter().getCount(); i++)
            out.add(text(row(main, i), R.id.var_rosett_name));
        return out;
    }

    static int image(View v, int id) {
        // Reports the drawable resource id that the ImageView's drawable was created from, as
        // Robolectric records it.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void waitLong(Callable<Boolean> c) throws Exception {
        // A second waitUntil gives slow conditions twice the usual wait. If the second try also
        // times out, its failure propagates.
        try {
            waitUntil(c);
        } catch (AssertionError e) {
            waitUntil(c);
        }
    }

    @Test
    public void socketListShowsMastersWithSlavesRefreshesAndRetries() throws Exception {
        String imei = imei();
        int id = master("Чайник", imei, "", "Кухня", "Стол");
        // Pairing a slave to this IMEI adds a second row after the master.
        server.pairSlave(imei);
        server.setTemperature(id, 25);
        server.setSignal(id, 30);
        ActivityMain main = openMain();
        assertEquals(2, list(main).getAdapter().getCount());
        View m = row(main, 0);
        // The row texts are the counter "1", the name, the device and room tags, the signed
        // temperature, and a placeholder balance.
        assertEquals(Arrays.asList("1", "Чайник", "Кухня", "Стол", "+25 °C", "---,-- р."), texts(m));
        assertEquals(R.drawable.rosett_icon_0, image(m, R.id.var_icon_img));
        // A signal of 30 is shown as rosett_signal_1.
        assertEquals(R.drawable.rosett_signal_1, image(m, R.id.var_signal_icon));
        assertEquals(R.drawable.rosett_statuc_icon, image(m, R.id.var_rosett_status_icon));
        View s = row(main, 1);
        // The slave row has no balance button, and its signal icon is invisible rather than gone.
        assertEquals(View.GONE, s.findViewById(R.id.var_btn_balance).getVisibility());
        assertEquals(View.INVISIBLE, s.findViewById(R.id.var_signal_icon).getVisibility());

        // Only the next GET of /sockets fails, so the refresh shows the error panel and the retry
        // button's reload succeeds.
        server.failNext(500, "GET", "/sockets");
        main.fragmentProfile.onRefresh();
        waitUntil(() -> main.findViewById(R.id.fp_error_layout).isShown());
        server.setTemperature(id, -3);
        click(main, R.id.fp_error_btn);
        waitUntil(() -> !main.findViewById(R.id.fp_error_layout).isShown() && texts(row(main, 0)).contains("-3 °C"));

        server.setTemperature(id, 7);
        main.fragmentProfile.onRefresh();
        // The sync-complete toast is shown as soon as the refresh starts, while the new
        // temperature only arrives later.
        assertEquals(main.getString(R.string.synchroniz_complete), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> texts(row(main, 0)).contains("+7 °C"));
    }

    @Test
    public void emptyListPanelAddsTheFirstSocket() throws Exception {
        ActivityMain main = openMain();
        // A new user has no sockets, so the add panel is shown instead of the list.
        assertTrue(main.findViewById(R.id.fp_add_rosett_layout).isShown());
        // Old started intents are cleared, so opened reads the intent of the add screen.
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.fp_add_btn);
        ActivityAddRosett add = opened(main, ActivityAddRosett.class);
        type(add, R.id.adr_phone_et, "+79001234567");
        type(add, R.id.adr_imei_et, imei());
        // Only the phone and IMEI are filled in, and the socket gets the default name "Розетка 1".
        click(add, R.id.adr_btn_create);
        finishInto(main, add);
        waitUntil(() -> names(main).equals(Arrays.asList("Розетка 1")));
        assertFalse(main.findViewById(R.id.fp_add_rosett_layout).isShown());
    }

    @Test
    public void addSocketFromPlusMenuChecksFieldsAndShowsIt() throws Exception {
        String taken = imei();
        master("Лампа", taken, "");
        ActivityMain main = openMain();
        View bar = main.findViewById(R.id.fp_actionbar);
        click(main, R.id.fp_add_btn);
        // While the plus menu is open, the action-bar button shows the close icon. Back closes the
        // menu and restores the add icon.
        assertEquals(R.drawable.close_btn, image(bar, R.id.fp_add_btn));
        main.onBackPressed();
        waitUntil(() -> main.findViewById(R.id.fma_add_master) == null);
        assertEquals(R.drawable.add_icon_actionbar, image(bar, R.id.fp_add_btn));
        click(main, R.id.fp_add_btn);
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.fma_add_master);
        ActivityAddRosett add = opened(main, ActivityAddRosett.class);
        // The entries pair up with the expected toasts: empty phone first, then a phone with an
        // empty IMEI, then a 14-digit IMEI, then an IMEI already registered by this user.
        String[] imeis = {"", "", "86123456789012", taken};
        int[] toasts = {R.string.ar_empty_phone, R.string.ar_empty_imei, R.string.ar_wrong_imei, R.string.ar_already_imei};
        for (int i = 0; i < toasts.length; i++) {
            // The phone is left empty only on the first pass, so each later pass fails on its IMEI
            // alone.
            type(add, R.id.adr_phone_et, i == 0 ? "" : "+79001112233");
            type(add, R.id.adr_imei_et, imeis[i]);
            click(add, R.id.adr_btn_create);
            String expected = add.getString(toasts[i]);
            // The toast is polled because the taken-IMEI check needs a server reply.
            waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        }
        type(add, R.id.adr_imei_et, imei());
        type(add, R.id.adr_name_et, "Обогреватель");
        type(add, R.id.adr_device_et, "Тепло");
        type(add, R.id.adr_place_et, "Детская");
        type(add, R.id.ussd_balance_et, "*100#");
        ((HorizontalListView) add.findViewById(R.id.adr_icons_hlistview)).getChildAt(2).performClick();
        click(add, R.id.adr_btn_create);
        finishInto(main, add);
        waitUntil(() -> names(main).equals(Arrays.asList("Лампа", "Обогреватель")));
        View r = row(main, 1);
        assertEquals(Arrays.asList("Обогреватель", "Тепло", "Детская", "+22 °C", "---,-- р."), texts(r));
        assertEquals(R.drawable.rosett_icon_2, image(r, R.id.var_icon_img));
        // The USSD code is not shown on the row, so it is read from the Socket behind it.
        assertEquals("*100#", ((Socket) list(main).getItemAtPosition(1)).ussd_balance_check);
    }

    @Test
    public void categoriesFilterTheListAndNameTheTitle() throws Exception {
        String imei = imei();
        master("Мастер", imei, "");
        int slave = server.pairSlave(imei);
        ActivityMain main = openMain();
        // Each pick holds the menu position, the expected title and the expected first name. The
        // slave's default name is "Розетка " followed by its id.
        String[][] picks = {{"1", "Мастер розетки", "Мастер"}, {"2", "Слейв розетки", "Розетка " + slave}, {"0", "Все розетки", "Мастер"}};
        for (String[] pick : picks) {
            click(main, R.id.fp_titlebar_text);
            ListView menu = (ListView) main.findViewById(R.id.list_view_menu_category);
            int p = Integer.parseInt(pick[0]);
            // The item click is made on a freshly built item view for the same position p.
            menu.performItemClick(menu.getAdapter().getView(p, null, menu), p, p);
            waitUntil(() -> main.findViewById(R.id.list_view_menu_category) == null);
            assertEquals(pick[1], text(main, R.id.fp_titlebar_text));
            assertEquals(pick[2], names(main).get(0));
            // The "all" pick shows both sockets, while the master and slave picks show one each.
            assertEquals(p == 0 ? 2 : 1, names(main).size());
        }
    }

    @Test
    public void searchNarrowsTheListToMatchingNamesAndTags() throws Exception {
        master("Чайник", imei(), "", "Кухня");
        master("Лампа", imei(), "", "Спальня");
        // Тостер has an empty device tag and a lowercase room tag.
        master("Тостер", imei(), "", "", "кухня");
        ActivityMain main = openMain();
        View field = main.findViewById(R.id.fp_search_et);
        // A touch-down on the search field is what opens the suggestion list.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitUntil(() -> suggestions(main) != null);
        type(main, R.id.fp_search_et, "Ку");
        waitUntil(() -> true);
        // "Ку" matches six suggestions.
        assertEquals(6, suggestions(main).getAdapter().getCount());
        // Upper case "КУХ" still matches "Кухня" and "кухня", so matching ignores case and leaves
        // two suggestions.
        type(main, R.id.fp_search_et, "КУХ");
        waitUntil(() -> suggestions(main).getAdapter().getCount() == 2);
        assertEquals("Кухня", suggestions(main).getAdapter().getItem(0));
        ListView s = suggestions(main);
        s.performItemClick(s.getAdapter().getView(0, null, s), 0, 0);
        waitUntil(() -> suggestions(main) == null);
        // Picking "Кухня" keeps the sockets tagged with it in any case and any tag slot, in list
        // order.
        assertEquals(Arrays.asList("Чайник", "Тостер"), names(main));
        click(main, R.id.fp_search_close_layout);
        assertEquals(Arrays.asList("Чайник", "Лампа", "Тостер"), names(main));
        assertEquals("", text(main, R.id.fp_search_et));
    }

    static ListView suggestions(ActivityMain main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fp_search_frame_layout);
        // Returns null both while the search fragment is absent and after its view is destroyed.
        // Otherwise the suggestion list is the first child of the fragment's root view.
        return f == null || f.getView() == null ? null : (ListView) ((ViewGroup) f.getView()).getChildAt(0);
    }

    @Test
    public void selectedSocketsSwitchPowerAndConflictsAreReplaced() throws Exception {
        master("Лампа", imei(), "");
        int b = master("Котёл", imei(), "");
        JsonObject profile = new JsonObject();
        // Котёл gets a schedule, which shows as the schedule icon on its row and later causes the
        // conflict.
        profile.add("schedule", JsonParser.parseString("[{\"list_of_weekdays\":[\"mon\"],\"range_time_of_day\":[\"08:00\",\"09:00\"]}]"));
        post("/" + key + "/sockets/" + b + "/profile", profile);
        ActivityMain main = openMain();
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.var_icon_schedule).getVisibility());
        list(main).performItemClick(row(main, 0), 0, 0);
        assertTrue(main.findViewById(R.id.fp_bottom_menu).isShown());
        // With only the off socket Лампа selected, the bottom menu offers "on".
        assertEquals(main.getString(R.string.bm_on), text(main, R.id.fp_power_text));
        click(main, R.id.fp_bm_power);
        waitUntil(() -> main.getString(R.string.bm_off).equals(text(main, R.id.fp_power_text)));
        assertEquals(R.drawable.rosett_statuc_icon_turn_on, image(row(main, 0), R.id.var_rosett_status_icon));
        // The second row is added to the selection. Since Котёл is still off, the label goes back
        // to "on".
        list(main).performItemClick(row(main, 1), 1, 1);
        assertEquals(main.getString(R.string.bm_on), text(main, R.id.fp_power_text));
        click(main, R.id.fp_bm_power);
        // Turning on a socket that has a schedule brings up the conflict panel instead of
        // switching it at once.
        waitUntil(() -> main.findViewById(R.id.fp_conflict_solver_layout).isShown());
        click(main, R.id.vcs_replace);
        // Choosing replace turns Котёл on and removes its schedule, so the schedule icon
        // disappears. Лампа stays on.
        waitUntil(() -> image(row(main, 1), R.id.var_rosett_status_icon) == R.drawable.rosett_statuc_icon_turn_on);
        assertEquals(R.drawable.rosett_statuc_icon_turn_on, image(row(main, 0), R.id.var_rosett_status_icon));
        assertEquals(View.GONE, row(main, 1).findViewById(R.id.var_icon_schedule).getVisibility());
    }

    @Test
    public void slaveIsPairedStepByStepAndOpensForEditing() throws Exception {
        String imei = imei();
        master("Мастер", imei, "");
        ActivityWaitTurnOnSlave wait = openPairing();
        click(wait, R.id.btnContinue);
        // Back and a second continue must leave the flow on step two, not skip ahead or fall back.
        assertTrue(step(wait) instanceof FragmentStepTwo);
        wait.onBackPressed();
        waitUntil(() -> true);
        click(wait, R.id.btnContinue);
        assertTrue(step(wait) instanceof FragmentStepTwo);
        long second = System.currentTimeMillis() / 1000;
        // The pairing below is made in a later whole second than the one when step two was
        // reached.
        waitUntil(() -> System.currentTimeMillis() / 1000 > second);
        int slave = server.pairSlave(imei);
        shadowOf(wait).clearNextStartedActivities();
        click(wait, R.id.btnContinue);
        assertTrue(step(wait) instanceof FragmentStepThree);
        // On step three the continue button is gone, and the flow opens the slave's edit screen by
        // itself.
        assertEquals(View.GONE, wait.findViewById(R.id.btnContinue).getVisibility());
        waitUntil(() -> shadowOf(wait).peekNextStartedActivityForResult() != null);
        Intent edit = shadowOf(wait).getNextStartedActivityForResult().intent;
        assertEquals(ActivityEditRosettSlave.class.getName(), edit.getComponent().getClassName());
        // The edit screen is built from the intent the flow started, so it shows the new slave's
        // default name.
        ActivityEditRosettSlave screen = build(ActivityEditRosettSlave.class, edit).setup().get();
        assertEquals("Розетка " + slave, text(screen, R.id.aer_name_et));
        assertEquals("Подключение завершено", text(wait, R.id.tvWaitTurnOn));
    }

    static ActivityWaitTurnOnSlave openPairing() throws Exception {
        ActivityMain main = openMain();
        click(main, R.id.fp_add_btn);
        shadowOf(main).clearNextStartedActivities();
        // The plus menu's add-slave entry leads to the pairing flow.
        click(main, R.id.fma_add_slave);
        return next(main, ActivityWaitTurnOnSlave.class);
    }

    static Fragment step(ActivityWaitTurnOnSlave wait) {
        return wait.getSupportFragmentManager().findFragmentById(R.id.fragment_steps);
    }

    @Test
    public void socketsAndSlavesAreEditedAndDeletedFromTheirRows() throws Exception {
        String imei = imei();
        master("Лампа", imei, "");
        server.pairSlave(imei);
        ActivityMain main = openMain();
        Activity edit = openSettings(main, 0, ActivityEditRosett.class);
        assertEquals("Лампа", text(edit, R.id.aer_name_et));
        type(edit, R.id.aer_name_et, "Торшер");
        type(edit, R.id.aer_device_et, "Свет");
        click(edit, R.id.aer_done_btn);
        // The master's edits come back to main through finishInto.
        finishInto(main, edit);
        waitUntil(() -> texts(row(main, 0)).containsAll(Arrays.asList("Торшер", "Свет")));
        Activity slave = openSettings(main, 1, ActivityEditRosettSlave.class);
        type(slave, R.id.aer_name_et, "Ночник");
        shadowOf(slave).clearNextStartedActivities();
        click(slave, R.id.aer_done_btn);
        waitUntil(() -> shadowOf(slave).peekNextStartedActivity() != null);
        // Saving a slave starts a new main screen rather than returning a result, so the test goes
        // on with that new instance.
        ActivityMain fresh = next(slave, ActivityMain.class);
        waitUntil(() -> names(fresh).equals(Arrays.asList("Торшер", "Ночник")));
        // The slave is deleted before the master: index 1, then 0. After each confirmed delete the
        // count must drop to i.
        for (int i = 1; i >= 0; i--) {
            // The raw Class cast lets the conditional pick between two different activity classes.
            Activity del = openSettings(fresh, i, i == 0 ? (Class) ActivityEditRosett.class : ActivityEditRosettSlave.class);
            click(del, R.id.aer_btn_delete);
            ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
            finishInto(fresh, del);
            int left = i;
            waitUntil(() -> list(fresh).getAdapter().getCount() == left);
        }
        // Once both are gone, the empty-list add panel comes back.
        assertTrue(fresh.findViewById(R.id.fp_add_rosett_layout).isShown());
    }

    /**
     * Set by opened and read by finishInto. A screen's result must be delivered before another
     * screen is opened, or it would be paired with the wrong intent.
     */
    private ShadowActivity.IntentForResult lastStarted;

    <T extends Activity> T openSettings(ActivityMain main, int position, Class<T> cls) {
        // Clearing first ensures the intent read next is the one from this row's settings button.
        shadowOf(main).clearNextStartedActivities();
        row(main, position).findViewById(R.id.var_btn_settings).performClick();
        return opened(main, cls);
    }

    <T extends Activity> T opened(ActivityMain main, Class<T> cls) {
        lastStarted = shadowOf(main).getNextStartedActivityForResult();
        // Fails at once if main started a screen other than the expected class.
        assertEquals(cls.getName(), lastStarted.intent.getComponent().getClassName());
        return build(cls, lastStarted.intent).setup().get();
    }

    void finishInto(ActivityMain main, Activity screen) throws Exception {
        waitUntil(screen::isFinishing);
        // Robolectric does not pass a finished screen's result back by itself, so it is handed to
        // main against the intent that started the screen.
        shadowOf(main).receiveResult(lastStarted.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void balanceButtonShowsTheAmountOrTheFailureOrSaysNotSupported() throws Exception {
        // Balance replies are made immediate for this test. The usual 2000 ms delay is put back in
        // finally, so other tests still get it when this one fails.
        server.balanceDelayMs = 0;
        try {
            int a = master("Лампа", imei(), "*100#");
            server.setBalanceAmount(a, 87.5);
            int b = master("Котёл", imei(), "*102#");
            server.setBalanceAmount(b, null);
            int c = master("Старая", imei(), "*100#");
            // On this software version the balance check is not supported, and tapping the button
            // shows an explanation dialog instead.
            server.setSoftwareVersion(c, "1.1.0.8");
            ActivityMain main = openMain();
            row(main, 2).findViewById(R.id.var_btn_balance).performClick();
            assertEquals(main.getString(R.string.check_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            row(main, 0).findViewById(R.id.var_btn_balance).performClick();
            row(main, 1).findViewById(R.id.var_btn_balance).performClick();
            // The warning stays hidden until the failing reply arrives.
            assertEquals(View.GONE, row(main, 1).findViewById(R.id.iv_warning).getVisibility());
            // Both replies must arrive, so the condition gets a doubled wait. A null amount shows
            // the warning icon and turns the balance text red.
            waitLong(() -> texts(row(main, 0)).contains("87.5 р.") && row(main, 1).findViewById(R.id.iv_warning).getVisibility() == View.VISIBLE);
            assertEquals(Color.RED, ((TextView) row(main, 1).findViewById(R.id.tv_balance)).getCurrentTextColor());
        } finally {
            server.balanceDelayMs = 2000;
        }
    }
}
