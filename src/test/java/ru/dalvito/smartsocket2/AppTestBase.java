package ru.dalvito.smartsocket2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.dalvito.smartsocket2.net.DataManager;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in service once, points the app at it, and drives screens as a user would. */
public abstract class AppTestBase {
    /**
     * One server serves every test in the JVM; it is started once, in the static initializer.
     */
    protected static final StubServer server;
    private static int users;
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    static {
        try {
            server = StubServer.start();
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions. A failed start is wrapped, and
            // the class then fails to load.
            throw new RuntimeException(e);
        }
        // The property is set before any test builds a screen, so whatever reads it sees this
        // server's address.
        System.setProperty("smartsocket.base_url", server.baseUrl());
    }

    /** Closes the test's screens, so that their onDestroy cancels their timers, then lets the background tasks that screens started (ActivityMain's push registration) and the service's replies end before the next test; a start that never called DataManager.Init has no replies to wait for. */
    @After
    public void settleTasks() throws Exception {
        closeScreens();
        AtomicBoolean done = new AtomicBoolean();
        // A task queued on SERIAL_EXECUTOR runs only after every task queued before it. When it
        // sets the flag, those tasks have ended.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
        if (DataManager.context != null) {
            // The HTTP client's thread pool is reached by reflection, so the wait can end only
            // when no request is in flight.
            ThreadPoolExecutor requests = (ThreadPoolExecutor) ((AsyncHttpClient) field(DataManager.Get().netClient, "client")).getThreadPool();
            waitUntil(() -> requests.getActiveCount() == 0);
        }
        // One last looper pass delivers the replies those requests posted to the main thread.
        waitUntil(() -> true);
    }

    /** Runs the main looper until the condition holds, for 15 seconds at most. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds; past it the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each pass runs every main-looper task due now before checking. Callbacks posted from
            // background threads are delivered, and even a condition already true gets one pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The pause gives background threads time to post their work between passes.
            Thread.sleep(20);
        }
    }

    /**
     * This keeps the main looper running for the given number of wall-clock milliseconds.
     */
    public static void idleFor(long ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    /** A screen of the test; the after-test step closes it. */
    public static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent);
        // The screen is recorded so that the after-test step destroys it.
        screens.add(screen);
        return screen;
    }

    public static <T extends Activity> ActivityController<T> build(Class<T> cls) {
        return build(cls, null);
    }

    /** Closes the screens built so far, the last first, each from whatever state it is in to destroyed. */
    public static void closeScreens() {
        // Closing the last first means a screen is closed before the screen that started it.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).close();
        // The list is static, so it is emptied for the next test.
        screens.clear();
    }

    /** The activity that {@code from} started last, created and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        // If nothing was started, the intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return build(cls, intent).setup().get();
    }

    /** Turns a 7-page tutorial pager to a page and checks that only that page's indicator is lit. */
    public static ViewPager turnTutorial(Activity a, int pagerId, String indicator, int page) throws Exception {
        ViewPager pager = (ViewPager) a.findViewById(pagerId);
        // The indicator ids run from the prefix plus 0 to the prefix plus 6, so exactly 7 pages
        // are required.
        assertEquals(7, pager.getAdapter().getCount());
        pager.setCurrentItem(page);
        waitUntil(() -> true);
        for (int i = 0; i < 7; i++) {
            // Ids are looked up by name; for example, "fi_indicator_" with i = 4 gives
            // fi_indicator_4.
            ImageView dot = (ImageView) a.findViewById(a.getResources().getIdentifier(indicator + i, "id", a.getPackageName()));
            assertEquals(i == page ? R.drawable.indicator_orange : R.drawable.indicator_orange_pale, shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
        return pager;
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Running the looper after the click lets the work the click posted take effect before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown texts below the view with that id, joined by spaces. */
    public static String text(View root, int id) {
        return String.join(" ", texts(root.findViewById(id)));
    }

    /** The texts of the shown TextViews below root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE, whether GONE or INVISIBLE, hides its whole subtree.
        if (root.getVisibility() != View.VISIBLE) return out;
        // Empty texts are skipped.
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    public static String newEmail() {
        return "user" + (++users) + "_" + System.nanoTime() % 100000 + "@mail.ru";
    }

    /** Registers a user on the stand-in service directly and saves the app's credentials for it. */
    public static String registerAndSave(String password) throws Exception {
        String email = newEmail();
        JsonObject q = new JsonObject();
        q.addProperty("email", email);
        // The service returns the confirmation code in its reply, and registration needs it.
        int code = post("/confirm_email", q).get("code").getAsInt();
        q.addProperty("password", password);
        // The code is sent as a string.
        q.addProperty("confirmation_code", String.valueOf(code));
        // 10800 seconds is UTC+3.
        q.addProperty("user_timezone", 10800);
        post("/register", q);
        Utils u = Utils.getInstance();
        // The password is saved hashed, MD5 first and then SHA-1. This is the same form logIn
        // sends.
        u.SaveLoginPassword(RuntimeEnvironment.getApplication(), email, u.encodeSHA1(u.encodeMD5(password)));
        return email;
    }

    /** Logs in on the stand-in service directly; its answer holds the user's app_key. */
    public static JsonObject logIn(String email, String password) throws Exception {
        JsonObject q = new JsonObject();
        q.addProperty("login", email);
        q.addProperty("password", Utils.getInstance().encodeSHA1(Utils.getInstance().encodeMD5(password)));
        return post("/login", q);
    }

    /** Drops the app's DataManager and makes a new one, as a new process would. */
    public static void newDataManager() throws Exception {
        Field f = DataManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Clearing the static singleton lets Init build a new one instead of keeping the old
        // state.
        f.set(null, null);
        DataManager.Init(RuntimeEnvironment.getApplication());
    }

    /** A private field's value, for what no screen shows. */
    public static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static JsonObject post(String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // For codes of 300 and above the error stream is read, so an error reply's JSON body is
        // still returned.
        try (InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        }
        // Every reply must be a JSON object, or parsing throws.
        return JsonParser.parseString(b.toString("UTF-8")).getAsJsonObject();
    }
}
