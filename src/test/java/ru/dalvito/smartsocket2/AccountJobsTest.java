/*
 * Robolectric tests that drive account flows through real activities, following each started
 * Activity with next. All but the last begin at ActivityStartScreen. They check what the user sees
 * (toasts, shown views, started screens), what Utils has saved, and what the server holds, read
 * under its lock through serverHeld. Asynchronous replies are awaited with waitUntil. Tests that
 * open ActivityMain as a logged-in user wait in pushRegistered before they finish.
 */
package ru.dalvito.smartsocket2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TimeZone;

import com.google.gson.JsonObject;

import ru.dalvito.smartsocket2.data.NotificationRules;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.ui.ActivityMain;
import ru.dalvito.smartsocket2.ui.auth.ActivityLogin;
import ru.dalvito.smartsocket2.ui.auth.ActivityRegistration;
import ru.dalvito.smartsocket2.ui.auth.ActivityRestorePassword;
import ru.dalvito.smartsocket2.ui.auth.ActivityStartScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, each from the launcher screen: start screen, sign-up, login, restore password, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {

    /**
     * Covers both start-screen branches. With empty credentials it shows the three-page tutorial,
     * a sign-up button and a login button that leads to ActivityLogin. Once credentials are saved,
     * a new launch skips the tutorial and opens ActivityMain.
     */
    @Test
    public void startScreenShowsTutorialOrGoesToMainWithSavedCredentials() throws Exception {
        ActivityStartScreen screen = start();
        turnTutorial(screen, R.id.as_tutorial_viewpager, "as_indicator_", 3);
        assertTrue(screen.findViewById(R.id.as_btn_registration).isShown());
        click(screen, R.id.as_btn_login);
        next(screen, ActivityLogin.class);

        registerAndSave("secret1");
        ActivityStartScreen again = launch();
        // Null means the pager is not in the view tree at all, not just hidden.
        assertNull(again.findViewById(R.id.as_tutorial_viewpager));
        pushRegistered(next(again, ActivityMain.class));
    }

    @Test
    public void signUpAsksForCodeAndOpensMainWithNoSockets() throws Exception {
        ActivityStartScreen screen = start();
        click(screen, R.id.as_btn_registration);
        ActivityRegistration reg = next(screen, ActivityRegistration.class);
        String email = newEmail();
        type(reg, R.id.ar_edittext_email, email);
        type(reg, R.id.ar_edittext_password, "abcd");
        click(reg, R.id.ar_btn_registration);
        View panel = reg.findViewById(R.id.ar_confirmation_layout);
        // Registration replies asynchronously, so the confirmation panel is awaited before resend
        // is pressed.
        waitUntil(panel::isShown);

        click(reg, R.id.vac_confirmation_send_again_layout);
        String prefix = reg.getString(R.string.again_email_interval) + " ";
        String left = ShadowToast.getTextOfLatestToast();
        assertTrue(left, left.startsWith(prefix) && left.endsWith(" " + reg.getString(R.string.again_email_interval_s)));
        // The toast is the prefix, a number, a space and the suffix. The number is read between
        // the prefix and the last space: "57" gives 57. A value above 50 and at most 60 means a
        // one-minute interval that began just before.
        int seconds = Integer.parseInt(left.substring(prefix.length(), left.lastIndexOf(' ')));
        assertTrue(left, seconds > 50 && seconds <= 60);

        // 0 is expected to be refused at once with the wrong_code toast. The real code is then
        // taken from the server's emailCodes map.
        type(reg, R.id.vac_confirmation_et, "0");
        click(reg, R.id.vac_btn_confirmation_ok);
        assertEquals(reg.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());
        type(reg, R.id.vac_confirmation_et, String.valueOf(serverHeld("emailCodes", email)));
        click(reg, R.id.vac_btn_confirmation_ok);
        waitUntil(() -> shadowOf(reg).peekNextStartedActivity() != null);
        // Confirmation must leave both push and e-mail rules loaded and the e-mail saved as the
        // login.
        waitUntil(() -> NotificationRules.getInstance().ContainsRules(NotificationRules.NotificationTypes.push)
                && NotificationRules.getInstance().ContainsRules(NotificationRules.NotificationTypes.email));
        assertEquals(email, Utils.getInstance().getSavedLogin(reg));
        ActivityMain main = next(reg, ActivityMain.class);
        waitUntil(() -> main.findViewById(R.id.fp_add_rosett_layout).isShown());
        pushRegistered(main);
    }

    @Test
    public void loginWithRightPasswordOpensMain() throws Exception {
        String email = registerAndSave("secret1");
        ActivityStartScreen screen = start();
        click(screen, R.id.as_btn_login);
        ActivityLogin login = next(screen, ActivityLogin.class);
        // The empty_email toast is checked without waiting, so it appears before any server reply.
        click(login, R.id.al_btn_login);
        assertEquals(login.getString(R.string.empty_email), ShadowToast.getTextOfLatestToast());
        type(login, R.id.al_edittext_email, email);
        type(login, R.id.al_edittext_password, "wrong");
        click(login, R.id.al_btn_login);
        // The wrong-password toast depends on the server's answer, hence the wait.
        waitUntil(() -> login.getString(R.string.wrong_password_or_email).equals(ShadowToast.getTextOfLatestToast()));

        EditText pass = (EditText) login.findViewById(R.id.al_edittext_password);
        type(login, R.id.al_edittext_password, "secret1");
        // The show-password switch moves the field from masked (non-null transformation) to plain
        // (null) and back.
        assertNotNull(pass.getTransformationMethod());
        click(login, R.id.al_show_password);
        assertNull(pass.getTransformationMethod());
        click(login, R.id.al_show_password);
        assertNotNull(pass.getTransformationMethod());

        click(login, R.id.al_btn_login);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityMain main = next(login, ActivityMain.class);
        assertEquals(email, Utils.getInstance().getSavedLogin(main));
        // The offset is in milliseconds and the server stores seconds: UTC+3 gives 10800000 / 1000
        // = 10800, expected as user_timezone in the user's device object.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        assertEquals(offset, ((JsonObject) field(serverHeld("users", email), "device")).get("user_timezone").getAsInt());
        waitUntil(() -> main.findViewById(R.id.fp_add_rosett_layout).isShown());
        pushRegistered(main);
    }

    @Test
    public void restorePasswordSendsNewPasswordThatLogsIn() throws Exception {
        String email = registerAndSave("secret1");
        ActivityStartScreen screen = start();
        click(screen, R.id.as_btn_login);
        ActivityLogin login = next(screen, ActivityLogin.class);
        click(login, R.id.al_forgot_pass_layout);
        ActivityRestorePassword restore = next(login, ActivityRestorePassword.class);
        type(restore, R.id.arp_edittext_email, email);
        click(restore, R.id.arp_btn_restore);
        // The restore screen finishes itself on success, and only then is rp_done checked.
        waitUntil(restore::isFinishing);
        assertEquals(restore.getString(R.string.rp_done), ShadowToast.getTextOfLatestToast());

        // The login activity stayed underneath, so it is reused with the password the server last
        // reset.
        type(login, R.id.al_edittext_email, email);
        type(login, R.id.al_edittext_password, server.lastResetPassword(email));
        click(login, R.id.al_btn_login);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        pushRegistered(next(login, ActivityMain.class));
    }

    @Test
    public void logoutForgetsKeyAndOpensStartScreen() throws Exception {
        registerAndSave("secret1");
        ActivityMain main = next(launch(), ActivityMain.class);
        waitUntil(() -> main.findViewById(R.id.fp_add_rosett_layout).isShown());
        CustomApplication app = (CustomApplication) main.getApplication();
        // The key is kept to ask the server afterwards whether it still accepts it.
        String key = app.getCurrentUser().appKey;
        // Push rules are loaded first so that logout's clearing of them can be seen.
        DataManager.Get().LoadNotificationSettings(NotificationRules.NotificationTypes.push);
        waitUntil(() -> NotificationRules.getInstance().ContainsRules(NotificationRules.NotificationTypes.push));
        click(main, R.id.sm_exit);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // When the start screen is launched, the device id is still unsaved: logout ran before
        // push registration ended. pushRegistered then waits for that task.
        assertTrue("logged out before the push task ended", Utils.getInstance().getSavedDeviceId(main).isEmpty());
        pushRegistered(main);

        // The old key now gets status 401, and the app has dropped its user and push rules.
        assertEquals(401, post("/" + key + "/user", new JsonObject()).get("status").getAsInt());
        assertNull(app.getCurrentUser());
        assertFalse(NotificationRules.getInstance().ContainsRules(NotificationRules.NotificationTypes.push));
        assertTrue(main.isFinishing());
        ActivityStartScreen screen = next(main, ActivityStartScreen.class);
        // With credentials cleared, the start screen shows the tutorial and starts nothing by
        // itself.
        assertTrue(screen.findViewById(R.id.as_tutorial_viewpager).isShown());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Only create() runs. With empty credentials, ActivityMain must start the start screen and
     * finish without ever having am_content in its views.
     */
    @Test
    public void mainWithoutSavedCredentialsOnlyOpensStartScreen() throws Exception {
        Utils.getInstance().SaveLoginPassword(RuntimeEnvironment.getApplication(), "", "");
        ActivityMain main = build(ActivityMain.class).create().get();
        assertEquals(ActivityStartScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(main.findViewById(R.id.am_content));
    }

    /** The launcher screen with no saved credentials. */
    private static ActivityStartScreen start() {
        // These empty values are what CustomApplication.ResetCurrentUser saves on logout.
        Utils.getInstance().SaveLoginPassword(RuntimeEnvironment.getApplication(), "", "");
        return launch();
    }

    private static ActivityStartScreen launch() {
        // The static flag keeps its value between tests in one process, so it is reset before each
        // launch. setup() then takes the activity through create, start and resume.
        ActivityStartScreen.getRosettsError = false;
        return build(ActivityStartScreen.class).setup().get();
    }

    /** Waits until the main screen's push registration task has ended, so it does not run on into the next test. */
    private static void pushRegistered(ActivityMain main) throws Exception {
        waitUntil(() -> !Utils.getInstance().getSavedDeviceId(main).isEmpty());
    }

    /** What the stand-in service holds for an e-mail in one of its maps ("users", or the e-mailed "emailCodes"). */
    static Object serverHeld(String map, String email) throws Exception {
        // The map is read while holding the server object's monitor.
        synchronized (server) {
            return ((Map<?, ?>) field(server, map)).get(email);
        }
    }
}
