/*
 * Robolectric tests that check how Socket reads server JSON (profile, balance, events, timers,
 * tags), how SocketsService groups slaves under their masters and CategoriesService splits them,
 * and how the main list, bottom menu, balance dialog, pairing wizard and slave creation behave
 * against the test server. Each UI test first creates sockets over HTTP with SocketJobsTest
 * helpers and then opens a screen. The assertions expect list rows in creation order, so row
 * indexes follow that order. The static helpers socket, events, update, ids and delete turn JSON
 * or async callbacks into plain values the assertions can compare. The helpers and UI tests use
 * waitUntil because the callbacks only come back later.
 */
package ru.dalvito.smartsocket2;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.Header;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.dalvito.smartsocket2.Repositories.interfaces.Response;
import ru.dalvito.smartsocket2.Services.CategoriesService;
import ru.dalvito.smartsocket2.Services.SocketsService;
import ru.dalvito.smartsocket2.Services.Ticker;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.Schedule;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.ui.ActivityAddRosettSlave;
import ru.dalvito.smartsocket2.ui.ActivityEditRosett;
import ru.dalvito.smartsocket2.ui.ActivityFailConnectSlave;
import ru.dalvito.smartsocket2.ui.ActivityHelp;
import ru.dalvito.smartsocket2.ui.ActivityMain;
import ru.dalvito.smartsocket2.ui.ActivityWaitTurnOnSlave;
import ru.dalvito.smartsocket2.ui.fragments.FragmentStepThree;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvito.smartsocket2.SocketJobsTest.image;
import static ru.dalvito.smartsocket2.SocketJobsTest.imei;
import static ru.dalvito.smartsocket2.SocketJobsTest.list;
import static ru.dalvito.smartsocket2.SocketJobsTest.master;
import static ru.dalvito.smartsocket2.SocketJobsTest.openMain;
import static ru.dalvito.smartsocket2.SocketJobsTest.row;

@RunWith(RobolectricTestRunner.class)
public class SocketRulesTest extends AppTestBase {

    /**
     * Switches to a new user before each test, since the id lists and row indexes asserted below
     * assume the account holds only the sockets that test creates.
     */
    @Before
    public void setUp() throws Exception {
        SocketJobsTest.freshUser();
    }

    /**
     * Single quotes are swapped for double quotes so the JSON literals need no escaping, so no
     * test value may contain an apostrophe. The second constructor argument is always 0 here.
     */
    static Socket socket(String json) throws Exception {
        return new Socket(new JSONObject(json.replace('\'', '"')), 0);
    }

    @Test
    public void socketReadsLastProfile() throws Exception {
        Socket s = socket("{'last_profile':{'timezone':0,'default_relay_state':'OPENED','climate_control':{'climate_control_type':'HEATING',"
                + "'temperature_min':18,'temperature_max':22},'schedule':[{'list_of_weekdays':['mon','tue'],'range_time_of_day':['08:00','09:00']}]}}");
        // A timezone of 0 is expected to come back as the device offset from Utils, while 7200
        // below is kept as sent.
        assertEquals(Utils.getInstance().getTimezoneSec(), s.timezone);
        assertTrue(s.state_relay);
        assertTrue(s.hasClimatControle());
        Schedule schedule = s.getSchedulesList().get(0);
        assertEquals(Arrays.asList("mon", "tue"), schedule.getDaysDiapason());
        assertEquals(Arrays.asList("08:00", "09:00"), Arrays.asList(schedule.getTimeRange()));
        JSONObject model = s.getLastDataJsonModel();
        assertEquals("OPENED", model.getString("default_relay_state"));
        assertEquals(22, model.getJSONObject("climate_control").getInt("temperature_max"));

        // Climate control with only temperature_min does not count, and the rebuilt model then
        // drops the climate_control key. With no schedule array, hasSchedule is false.
        Socket t = socket("{'last_profile':{'timezone':7200,'default_relay_state':'CLOSED','climate_control':{'climate_control_type':'HEATING','temperature_min':18}}}");
        assertEquals(7200, t.timezone);
        assertFalse(t.state_relay);
        assertFalse(t.hasClimatControle());
        assertFalse(t.hasSchedule());
        assertFalse(t.getLastDataJsonModel().has("climate_control"));
        // Any relay state other than CLOSED reads as on, while a socket with no last_profile reads
        // as off.
        assertTrue(socket("{'last_profile':{'default_relay_state':'SOMETHING'}}").state_relay);
        assertFalse(socket("{}").state_relay);
    }

    @Test
    public void socketReadsBalanceInfoAndComparesSoftwareVersions() throws Exception {
        // ok reports a balance directly. lastKnown marks the current check as failed and takes its
        // two flags for the nested last_known_balance.
        String ok = "'balance_info':{'is_error':false,'is_processed':true,'ussd_balance_amount':'%s'}";
        String lastKnown = "'balance_info':{'is_error':true,'is_processed':true,'last_known_balance':{'is_error':%s,'is_processed':%s,'ussd_balance_amount':'44.5'}}";
        Socket s = socket("{'software_version':'1.1.0.10'," + String.format(ok, "120.5") + "}");
        assertEquals(120.5, s.getSocketBalance(), 0);
        assertFalse(s.is_balance_failed);
        // The amount here is the quoted string "null", which must give 0 rather than fail.
        assertEquals(0, socket("{'software_version':'1.1.0.9'," + String.format(ok, "null") + "}").getSocketBalance(), 0);
        // With is_error false and is_processed true, the nested 44.5 is used and the balance is
        // not marked failed. An unprocessed nested result marks it failed, and a nested error
        // hides it and gives 0.
        Socket known = socket("{'software_version':'1.1.0.9'," + String.format(lastKnown, false, true) + "}");
        assertEquals(44.5, known.getSocketBalance(), 0);
        assertTrue(known.isLastKnownBalanceAvailable());
        assertFalse(known.is_balance_failed);
        assertTrue(socket("{'software_version':'1.1.0.9'," + String.format(lastKnown, false, false) + "}").is_balance_failed);
        Socket unknown = socket("{'software_version':'1.1.0.9'," + String.format(lastKnown, true, true) + "}");
        assertFalse(unknown.isLastKnownBalanceAvailable());
        assertEquals(0, unknown.getSocketBalance(), 0);
        // Replacing '44.5' with null yields a JSON null amount, and parsing must still go on and
        // read socket_id 7.
        assertEquals(7, socket("{'socket_id':7,'software_version':'1.1.0.9'," + String.format(lastKnown, false, true).replace("'44.5'", "null") + "}").socket_id);
        // Without software_version a valid amount is ignored, so the balance is 0 and not
        // available.
        Socket noVersion = socket("{" + String.format(ok, "120.5") + "}");
        assertEquals(0, noVersion.getSocketBalance(), 0);
        assertFalse(noVersion.getBalanceAvailable());
    }

    @Test
    public void socketReadsEventsDataTimersAndTags() throws Exception {
        // Events are applied in array order, so the last one wins: lost then restore leaves power
        // on, and restore then lost leaves it lost. An unknown event does not undo a disconnect.
        assertFalse(events("", "ac_power_source_lost", "ac_power_source_restore").is_power_lost);
        assertTrue(events("", "ac_power_source_restore", "ac_power_source_lost").is_power_lost);
        assertTrue(events("", "slave_disconnected_from_network", "no_such_event").slave_disconnected_from_network);
        assertFalse(events("", "slave_disconnected_from_network", "slave_connected_to_network").slave_disconnected_from_network);
        // An event overrides sensor_state_temperature. With no events, ACTIVE reads as connected,
        // and a socket with no data has temperature "" and signal -1.
        assertFalse(events("active", "temperature_sensor_disconnected").is_temperature_sensor_connected);
        assertTrue(events("INACTIVE", "temperature_sensor_connected").is_temperature_sensor_connected);
        Socket bare = events("ACTIVE");
        assertTrue(bare.is_temperature_sensor_connected);
        assertEquals("", bare.temperature);
        assertEquals(-1, bare.signal);

        // Only the last entry of last_timers decides hasTimer: seconds_left 30 last gives true and
        // 0 last gives false, whatever comes before.
        String timer = "{'default_relay_state':'OPENED','activate_by':60,'date_created':1,'seconds_left':%d}";
        assertTrue(socket("{'last_timers':[" + String.format(timer, 0) + "," + String.format(timer, 30) + "]}").hasTimer());
        assertFalse(socket("{'last_timers':[" + String.format(timer, 30) + "," + String.format(timer, 0) + "]}").hasTimer());

        // JSON null and the string 'null' both read as "", a non-numeric icon_id gives 0, a null
        // USSD code disables the check, and a missing master flag reads as false.
        Socket tags = socket("{'tag_device':null,'tag_in_room':'null','tag_place_in_room':'Окно','imei':null,'icon_id':'x3','ussd_balance_check':null}");
        assertEquals(Arrays.asList("", "", "Окно", ""), Arrays.asList(tags.tag_device, tags.tag_in_room, tags.tag_place_in_room, tags.imei));
        assertFalse(tags.ussdAvailable());
        assertEquals(0, tags.choosenIconId);
        assertFalse(tags.is_master_socket);
        assertEquals(3, socket("{'icon_id':'3'}").choosenIconId);
    }

    /**
     * Builds last_data with the given sensor state and the events in the given order. Commas go
     * only between items, e.g. events("", "a", "b") gives [{'event':'a'},{'event':'b'}].
     */
    static Socket events(String sensor, String... names) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String n : names) b.append(b.length() > 0 ? "," : "").append("{'event':'").append(n).append("'}");
        return socket("{'last_data':{'data':{'sensor_state_temperature':'" + sensor + "'},'events':[" + b + "]}}");
    }

    @Test
    public void socketsServiceLinksSlavesToTheirMastersAndCategoriesSplitThem() throws Exception {
        // Slaves s1 and s3 pair with master A and s2 with B, so A's list must keep pairing order.
        String imeiA = imei(), imeiB = imei();
        int a = master("A", imeiA, ""), b = master("B", imeiB, "");
        int s1 = server.pairSlave(imeiA), s2 = server.pairSlave(imeiB), s3 = server.pairSlave(imeiA);
        // The login JSON is parsed again from its text so the user under test has its own
        // JSONObject.
        CurrentUser user = new CurrentUser(new JSONObject(SocketJobsTest.login.toString()));
        SocketsService service = SocketsService.getInstance();
        // Updating twice checks that a second update rebuilds each master's slave list instead of
        // appending to it, which would give A four slaves.
        for (int round = 0; round < 2; round++) {
            assertTrue(update(service, user));
            assertEquals(Arrays.asList(s1, s3), ids(service.findById(a).getSlaves()));
            assertEquals(Arrays.asList(s2), ids(service.findById(b).getSlaves()));
            assertEquals(0, service.findById(s1).getSlaves().length);
        }
        CategoriesService categories = CategoriesService.getInstance();
        // Categories keep server order: all five sockets, then the two masters, then the three
        // slaves.
        assertEquals(Arrays.asList(a, b, s1, s2, s3), ids(categories.getSocketsFor(CategoriesService.Category.all)));
        assertEquals(Arrays.asList(a, b), ids(categories.getSocketsFor(CategoriesService.Category.master)));
        assertEquals(Arrays.asList(s1, s2, s3), ids(categories.getSocketsFor(CategoriesService.Category.slave)));

        // A 500 on the next GET /sockets must report failure and keep the five sockets from the
        // last good update.
        server.failNext(500, "GET", "/sockets");
        assertFalse(update(service, user));
        assertEquals(5, service.getAll().length);
    }

    @Test
    public void requestsSentTogetherBothGetTheirReplies() throws Exception {
        newDataManager();
        // The first request pauses as it is prepared, so the second one ends meanwhile.
        ((DefaultHttpClient) ((AsyncHttpClient) field(DataManager.Get().netClient, "client")).getHttpClient()).addRequestInterceptor((request, context) -> {
            if (request.getRequestLine().getUri().endsWith("?slow")) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }, 0);
        List<Integer> replies = new ArrayList<>();
        // The ?slow request goes first. The 100 ms pause lets it start before the plain one, which
        // then finishes during the 500 ms delay.
        for (String query : new String[] {"?slow", ""}) {
            DataManager.Get().netClient.get(server.baseUrl() + "/" + SocketJobsTest.key + "/sockets" + query, null, new CustomResponseHandler(null) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    replies.add(statusCode);
                }

                @Override
                public void onCustomFailure(JSONObject errorResponse, int statusCode) {
                    replies.add(statusCode);
                }
            });
            Thread.sleep(100);
        }
        waitUntil(() -> replies.size() == 2);
        // A new DataManager drops the interceptor so later tests use a client without it.
        newDataManager();
        // Both handlers must be called with 200 even though the replies come back in the opposite
        // order to the requests.
        assertEquals(Arrays.asList(200, 200), replies);
    }

    /**
     * Runs SocketsService.update and blocks until a callback fires; result[0] stays null until
     * then, and the array lets the anonymous class set it. Returns true for onSuccess and false
     * for onFail.
     */
    static boolean update(SocketsService service, CurrentUser user) throws Exception {
        Boolean[] result = {null};
        service.update(user, new Response<Socket[]>() {
            @Override
            public void onSuccess(Socket[] sockets) {
                result[0] = true;
            }

            @Override
            public void onFail() {
                result[0] = false;
            }
        });
        waitUntil(() -> result[0] != null);
        return result[0];
    }

    /**
     * Socket ids in array order, so assertions check order as well as contents.
     */
    static List<Integer> ids(Socket[] sockets) {
        List<Integer> out = new ArrayList<>();
        for (Socket s : sockets) out.add(s.socket_id);
        return out;
    }

    @Test
    public void listRowsShowSignalTemperatureAndTroubles() throws Exception {
        // Four masters, one trouble each, in row order: no signal, offline, power lost, and weak
        // signal with the temperature sensor disconnected.
        int none = master("Нет сигнала", imei(), "");
        server.setSignal(none, -1);
        int offline = master("Нет связи", imei(), "");
        server.setSignal(offline, 90);
        server.setOnline(offline, false);
        int lost = master("Нет питания", imei(), "");
        server.setSignal(lost, 55);
        server.deviceEvent(lost, "ac_power_source_lost");
        int weak = master("Слабый", imei(), "");
        server.setSignal(weak, 10);
        server.setSensorState(weak, "DISCONNECTED");
        ActivityMain main = openMain();
        // Rows are sockets in creation order, and columns are the signal icon, the no-connection
        // screen and the no-power screen. Only the weak-signal row shows its icon, while the
        // offline and power-lost rows show their error screens instead.
        int[][] expected = {
                {View.INVISIBLE, View.GONE, View.GONE},
                {View.INVISIBLE, View.VISIBLE, View.GONE},
                {View.INVISIBLE, View.GONE, View.VISIBLE},
                {View.VISIBLE, View.GONE, View.GONE}};
        int[] ids = {R.id.var_signal_icon, R.id.error_screen_connect, R.id.error_screen_electr};
        for (int i = 0; i < expected.length; i++)
            for (int j = 0; j < ids.length; j++)
                assertEquals(i + "/" + j, expected[i][j], row(main, i).findViewById(ids[j]).getVisibility());
        // Signal 90 maps to level 3, 55 to 2 and 10 to 0. The icon is set even on rows where it is
        // hidden.
        assertEquals(R.drawable.rosett_signal_3, image(row(main, 1), R.id.var_signal_icon));
        assertEquals(R.drawable.rosett_signal_2, image(row(main, 2), R.id.var_signal_icon));
        assertEquals(R.drawable.rosett_signal_0, image(row(main, 3), R.id.var_signal_icon));
        // The first row shows the temperature the server reports, while the row whose sensor is
        // DISCONNECTED shows an empty string.
        assertEquals("+22 °C", text(row(main, 0), R.id.var_temperature_text));
        assertEquals("", text(row(main, 3), R.id.var_temperature_text));
    }

    @Test
    public void powerLabelFollowsTheChosenSocketsAndAFailedSwitchIsUndone() throws Exception {
        int on = master("Первая", imei(), "");
        int off = master("Вторая", imei(), "");
        int on2 = master("Третья", imei(), "");
        int offline = master("Четвёртая", imei(), "");
        // on and on2 get relay state OPENED through the profile endpoint, off keeps the server
        // default, and offline is taken offline.
        JsonObject opened = new JsonObject();
        opened.addProperty("default_relay_state", "OPENED");
        post("/" + SocketJobsTest.key + "/sockets/" + on + "/profile", opened);
        post("/" + SocketJobsTest.key + "/sockets/" + on2 + "/profile", opened);
        server.setOnline(offline, false);
        ActivityMain main = openMain();
        // Taps 0, 1, 1, 2 select on, add off, remove off again and add on2. The label reads bm_on
        // only while a socket that is off is selected, and bm_off otherwise.
        int[] labels = {R.string.bm_off, R.string.bm_on, R.string.bm_off, R.string.bm_off};
        int[] taps = {0, 1, 1, 2};
        for (int i = 0; i < taps.length; i++) {
            list(main).performItemClick(row(main, taps[i]), taps[i], taps[i]);
            assertEquals(main.getString(labels[i]), text(main, R.id.fp_power_text));
        }
        // The offline row cannot be selected: its tick stays hidden and the target list keeps two
        // sockets.
        list(main).performItemClick(row(main, 3), 3, 3);
        assertEquals(View.GONE, row(main, 3).findViewById(R.id.var_icon_selected).getVisibility());
        assertEquals(2, SocketsService.getInstance().getTargetSocketList().length);
        // The first tap on fp_bm_all selects the rows, including off, so the label turns to bm_on.
        // The second tap clears the selection, and after 300 ms the bottom menu is hidden.
        click(main, R.id.fp_bm_all);
        assertEquals(main.getString(R.string.bm_on), text(main, R.id.fp_power_text));
        click(main, R.id.fp_bm_all);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(main.findViewById(R.id.fp_bottom_menu).isShown());
        assertEquals(0, SocketsService.getInstance().getTargetSocketList().length);

        // Deleting off on the server makes its power switch fail. The row shows the switching icon
        // at once and must return to the plain icon once the failure arrives.
        list(main).performItemClick(row(main, 1), 1, 1);
        delete(off);
        main.findViewById(R.id.fp_bm_power).performClick();
        assertEquals(R.drawable.rosett_statuc_icon_turn_on, image(row(main, 1), R.id.var_rosett_status_icon));
        waitUntil(() -> image(row(main, 1), R.id.var_rosett_status_icon) == R.drawable.rosett_statuc_icon);
    }

    /**
     * Sends DELETE straight to the server with HttpURLConnection, not through the app, and expects
     * 200.
     */
    static void delete(int socketId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + SocketJobsTest.key + "/sockets/" + socketId).openConnection();
        c.setRequestMethod("DELETE");
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void selectionIsClearedWhenAnotherScreenOpens() throws Exception {
        master("Лампа", imei(), "");
        ActivityMain main = openMain();
        list(main).performItemClick(row(main, 0), 0, 0);
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.var_icon_selected).getVisibility());
        // Opening About and then the socket list must clear both the tick and the target list.
        click(main, R.id.sm_about);
        click(main, R.id.sm_rosett);
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.var_icon_selected).getVisibility());
        assertEquals(0, SocketsService.getInstance().getTargetSocketList().length);
    }

    @Test
    public void balanceWithoutUssdCodeLeadsToTheCodeField() throws Exception {
        master("Лампа", imei(), "");
        ActivityMain main = openMain();
        row(main, 0).findViewById(R.id.var_btn_balance).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.ussd_message), shadowOf(dialog).getMessage().toString());
        // Clears earlier started activities so the peek below sees only the one opened by the
        // dialog button.
        shadowOf(main).clearNextStartedActivities();
        dialog.getButton(BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivityEditRosett.class.getName(), edit.getComponent().getClassName());
        // The edit screen must be opened for a result with SCROLL_TO_USSD set to true.
        assertTrue(edit.getBooleanExtra(ActivityEditRosett.SCROLL_TO_USSD, false));
    }

    @Test
    public void pairingTimeOutOffersHelp() throws Exception {
        master("Мастер", imei(), "");
        ActivityWaitTurnOnSlave wait = SocketJobsTest.openPairing();
        // Two Continue taps reach step three, where the ticker waits for the slave.
        click(wait, R.id.btnContinue);
        click(wait, R.id.btnContinue);
        FragmentStepThree step = (FragmentStepThree) SocketJobsTest.step(wait);
        // Reads the ticker's loopHandler through private fields and sends it a message with arg1
        // set to 1. This test uses that message to end the wait at once instead of waiting out the
        // real delay.
        Message timeout = Message.obtain();
        timeout.arg1 = 1;
        ((Handler) field(field(step, "tickerService"), "loopHandler")).sendMessage(timeout);
        waitUntil(() -> shadowOf(wait).peekNextStartedActivity() != null);
        ActivityFailConnectSlave fail = next(wait, ActivityFailConnectSlave.class);
        // The waiting screen's text changes to the failure text and the failure screen opens. That
        // screen's help button must then open ActivityHelp.
        assertEquals("Подключение не удалось", text(wait, R.id.tvWaitTurnOn));
        click(fail, R.id.afcs_help);
        assertTrue(next(fail, ActivityHelp.class) != null);
    }

    @Test
    public void pairingStopsPollingWhenLeftAndWaitsForANewSlave() throws Exception {
        String imei = imei();
        master("Мастер", imei, "");
        // A slave is paired before the wizard opens, so the test checks that only a slave paired
        // after step three starts is reported.
        server.pairSlave(imei);
        ActivityWaitTurnOnSlave wait = SocketJobsTest.openPairing();
        shadowOf(wait).clearNextStartedActivities();
        click(wait, R.id.btnContinue);
        click(wait, R.id.btnContinue);
        FragmentStepThree left = (FragmentStepThree) SocketJobsTest.step(wait);
        // Pressing back from step three must stop the ticker so it no longer polls.
        wait.onBackPressed();
        assertFalse(((Ticker) field(left, "tickerService")).started());

        click(wait, R.id.btnContinue);
        // Continue goes back to step three, and 1500 ms of idle time pass before the new slave is
        // paired.
        idleFor(1500);
        int slave = server.pairSlave(imei);
        waitUntil(() -> shadowOf(wait).peekNextStartedActivityForResult() != null);
        Intent edit = shadowOf(wait).getNextStartedActivityForResult().intent;
        // The edit screen gets the new Socket under ROSETT_BUNDLE_NAME, and its id must be that of
        // the slave paired last.
        assertEquals(slave, ((Socket) edit.getSerializableExtra("ROSETT_BUNDLE_NAME")).socket_id);
    }

    @Test
    public void slaveThatTheServiceRefusesIsNotAddedSilently() throws Exception {
        openMain();
        ActivityAddRosettSlave add = build(ActivityAddRosettSlave.class).setup().get();
        // A 500 on the next PUT /sockets must show the error_occured toast and leave the add
        // screen open, not finish as if the slave were added.
        server.failNext(500, "PUT", "/sockets");
        click(add, R.id.adr_btn_create);
        waitUntil(() -> add.getString(R.string.error_occured).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
    }
}
