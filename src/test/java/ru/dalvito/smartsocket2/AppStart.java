package ru.dalvito.smartsocket2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dalvito.smartsocket2.ui.auth.ActivityStartScreen;

/** The start command: launches the launcher activity against the stand-in and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in REST service: " + server.baseUrl());
        ActivityStartScreen screen = build(ActivityStartScreen.class).setup().get();
        // One looper pass runs the work the screen posted, so its texts are filled in before they
        // are printed.
        waitUntil(() -> true);
        for (String t : texts(screen.getWindow().getDecorView())) {
            System.out.println(t);
        }
    }
}
