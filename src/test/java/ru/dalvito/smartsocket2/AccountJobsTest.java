package ru.dalvito.smartsocket2;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.dalvito.smartsocket2.ui.ActivityMain;
import ru.dalvito.smartsocket2.ui.auth.ActivityLogin;
import ru.dalvito.smartsocket2.ui.auth.ActivityStartScreen;

import android.support.v4.view.ViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {

    @Test
    public void startScreenShowsTutorialWithIndicatorsAndButtons() throws Exception {
        ActivityStartScreen screen = Robolectric.buildActivity(ActivityStartScreen.class).setup().get();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.as_tutorial_viewpager);
        assertEquals(7, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        waitUntil(() -> true);
        for (int i = 0; i < 7; i++) {
            ImageView dot = (ImageView) screen.findViewById(screen.getResources().getIdentifier("as_indicator_" + i, "id", screen.getPackageName()));
            int expected = i == 3 ? R.drawable.indicator_orange : R.drawable.indicator_orange_pale;
            assertEquals(expected, shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
        click(screen, R.id.as_btn_login);
        assertNotNull(next(screen, ActivityLogin.class));
    }

    @Test
    public void loginWithRightPasswordOpensMain() throws Exception {
        String email = registerAndSave("secret1");
        Utils.getInstance().SaveLoginPassword(org.robolectric.RuntimeEnvironment.getApplication(), "", "");
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        click(login, R.id.al_btn_login);
        assertEquals(login.getString(R.string.empty_email), ShadowToast.getTextOfLatestToast());
        type(login, R.id.al_edittext_email, email);
        type(login, R.id.al_edittext_password, "wrong");
        click(login, R.id.al_btn_login);
        waitUntil(() -> login.getString(R.string.wrong_password_or_email).equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.al_edittext_password, "secret1");
        click(login, R.id.al_btn_login);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityMain main = next(login, ActivityMain.class);
        assertEquals(email, Utils.getInstance().getSavedLogin(main));
        waitUntil(() -> main.findViewById(R.id.fp_add_rosett_layout) != null && main.findViewById(R.id.fp_add_rosett_layout).isShown());
    }
}
