/*
 * Drives the registration, login, password-restore and start screens through Robolectric against
 * the service that AppTestBase starts, and checks each refusal by the text of the latest toast.
 * Field checks are fed by typing into a screen's edit texts and clicking its button; answers from
 * the service are awaited with waitUntil, which runs the main looper until the toast text matches.
 * The last two tests check app state instead: a wrong saved password sends the app back to the
 * tutorial with no current user, and a phone confirmation that ends after its fragment is gone
 * still reaches the user.
 */
package ru.dalvito.smartsocket2;

import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.ui.ActivityMain;
import ru.dalvito.smartsocket2.ui.auth.ActivityLogin;
import ru.dalvito.smartsocket2.ui.auth.ActivityRegistration;
import ru.dalvito.smartsocket2.ui.auth.ActivityRestorePassword;
import ru.dalvito.smartsocket2.ui.auth.ActivityStartScreen;
import ru.dalvito.smartsocket2.ui.fragments.FragmentCodeConfirmation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The checks the account jobs rest on: field checks and the error answers of the service. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AppTestBase {

    @Test
    public void registrationChecksFieldsCodeAndTakenEmail() throws Exception {
        ActivityRegistration reg = build(ActivityRegistration.class).setup().get();
        // Each row holds an email, a password and the name of the string resource the toast must
        // show; getIdentifier resolves the name at run time, so a renamed resource gives 0 and
        // getString then throws. The short case has 3 letters and the long one 21, while the
        // 20-letter password used below passes.
        String[][] cases = {
                {"", "abcd", "empty_email"},
                {"a@mail.ru", "", "empty_password"},
                {"a@mail.ru", "abc", "short_pass_msg"},
                {"a@mail.ru", "abcdefghijklmnopqrstu", "pass_lenght_error"},
                {"тест@mail.ru", "abcd", "cyrillic_msg"},
                {"user@mail", "abcd", "cyrillic_msg"},
        };
        for (String[] c : cases) {
            type(reg, R.id.ar_edittext_email, c[0]);
            type(reg, R.id.ar_edittext_password, c[1]);
            click(reg, R.id.ar_btn_registration);
            int id = reg.getResources().getIdentifier(c[2], "string", reg.getPackageName());
            // The email/password pair is the assertion message, so a failure names its row.
            assertEquals(c[0] + "/" + c[1], reg.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // This email is registered on the service beforehand, so the registration below must be
        // refused as taken.
        String taken = registerAndSave("secret1");
        type(reg, R.id.ar_edittext_email, taken);
        // 20 letters, one under the 21 that drew pass_lenght_error, so the field checks pass and
        // the screen goes on to code confirmation.
        type(reg, R.id.ar_edittext_password, "abcdefghijklmnopqrst");
        click(reg, R.id.ar_btn_registration);
        waitUntil(() -> reg.findViewById(R.id.ar_confirmation_layout).isShown());
        // OK with an empty code field must be refused before anything else happens.
        click(reg, R.id.vac_btn_confirmation_ok);
        assertEquals(reg.getString(R.string.empty_confirmation_code), ShadowToast.getTextOfLatestToast());
        // The right code for this email is typed, so the refusal that follows comes from the taken
        // email and not from a wrong code.
        type(reg, R.id.vac_confirmation_et, String.valueOf(AccountJobsTest.serverHeld("emailCodes", taken)));
        click(reg, R.id.vac_btn_confirmation_ok);
        waitUntil(() -> reg.getString(R.string.already_email).equals(ShadowToast.getTextOfLatestToast()));
        // No activity was started, so the refused registration did not move on.
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void loginRefusesEmptyPasswordUnknownEmailAndServiceFailureAndOffersOnlyEncryptedServers() throws Exception {
        ActivityLogin login = build(ActivityLogin.class).setup().get();
        type(login, R.id.al_edittext_email, "nobody@mail.ru");
        // Only the email is filled in, so the empty password is reported first.
        click(login, R.id.al_btn_login);
        assertEquals(login.getString(R.string.empty_password), ShadowToast.getTextOfLatestToast());
        type(login, R.id.al_edittext_password, "secret1");
        click(login, R.id.al_btn_login);
        waitUntil(() -> login.getString(R.string.wrong_password_or_email).equals(ShadowToast.getTextOfLatestToast()));
        // The next POST to /login answers 500, which the screen must report as error_occured
        // rather than as wrong credentials.
        server.failNext(500, "POST", "/login");
        click(login, R.id.al_btn_login);
        waitUntil(() -> login.getString(R.string.error_occured).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        Spinner servers = (Spinner) login.findViewById(R.id.server_list);
        for (int i = 0; i < servers.getCount(); i++)
            assertTrue(servers.getItemAtPosition(i).toString().startsWith("https://"));
    }

    @Test
    public void restorePasswordRefusesEmptyBadAndUnknownEmail() throws Exception {
        ActivityRestorePassword restore = build(ActivityRestorePassword.class).setup().get();
        click(restore, R.id.arp_btn_restore);
        assertEquals(restore.getString(R.string.empty_email), ShadowToast.getTextOfLatestToast());
        // An address without "@"; the wrong-email toast is awaited rather than asserted at once.
        type(restore, R.id.arp_edittext_email, "nobody");
        click(restore, R.id.arp_btn_restore);
        waitUntil(() -> restore.getString(R.string.rp_wrong_email).equals(ShadowToast.getTextOfLatestToast()));
        type(restore, R.id.arp_edittext_email, "nobody@mail.ru");
        click(restore, R.id.arp_btn_restore);
        waitUntil(() -> restore.getString(R.string.rp_unknown_email).equals(ShadowToast.getTextOfLatestToast()));
        // After all three refusals the screen stays open.
        assertFalse(restore.isFinishing());
    }

    @Test
    public void failedAutoLoginReturnsToTutorial() throws Exception {
        String email = registerAndSave("secret1");
        // The saved password is overwritten with "stale", which the service does not accept for
        // this email, so the automatic login at start fails.
        Utils.getInstance().SaveLoginPassword(RuntimeEnvironment.getApplication(), email, "stale");
        ActivityMain main = build(ActivityMain.class).setup().get();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityStartScreen screen = next(main, ActivityStartScreen.class);
        assertTrue(screen.findViewById(R.id.as_tutorial_viewpager).isShown());
        assertNull(((CustomApplication) main.getApplication()).getCurrentUser());
    }

    @Test
    public void phoneConfirmedWhileItsScreenClosesIsStillSaved() throws Exception {
        SocketJobsTest.freshUser();
        ActivityMain main = SocketJobsTest.openMain();
        CurrentUser user = ((CustomApplication) main.getApplication()).getCurrentUser();
        // The temporary phone and code are set on the user directly, so typing 1234 below matches.
        user.setTemporaryPhone("+79001112233");
        user.setConfirmationCode(1234);
        FragmentCodeConfirmation code = new FragmentCodeConfirmation();
        FragmentManager fragments = main.getSupportFragmentManager();
        fragments.beginTransaction().add(R.id.am_content, code).commit();
        fragments.executePendingTransactions();
        ((EditText) code.getView().findViewById(R.id.fcc_confirmation_et)).setText("1234");
        code.getView().findViewById(R.id.fcc_btn_confirmation_ok).performClick();
        // The fragment is removed right after the click, before waitUntil runs the looper again;
        // the phone must still end up on the user.
        fragments.beginTransaction().remove(code).commit();
        fragments.executePendingTransactions();
        waitUntil(() -> "+79001112233".equals(user.getPhone()));
    }
}
