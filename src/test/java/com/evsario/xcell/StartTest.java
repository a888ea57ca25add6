/*
 * A Robolectric test of the first launch: with no network and no account, the launcher hands off
 * to setup, and setup stays on its welcome screen with the update button showing.
 */
package com.evsario.xcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.evsario.sa.ucell.R;
import com.evsario.xcell.fragments.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** J1: with no account the launcher opens setup, which offline shows its welcome screen. */
    @Test
    public void launcherWithoutAccountOpensSetupWelcome() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        ODPMainScreen main = Robolectric.buildActivity(ODPMainScreen.class).setup().get();
        // Robolectric records the launcher's start request without acting on it, so the intent is
        // checked and then used to build the setup activity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        Fragment shown = setup.getSupportFragmentManager().findFragmentById(R.id.main);
        assertTrue(shown instanceof WelcomeFragment);
        // The update button is how the user retries once online.
        assertTrue(((Button) setup.findViewById(R.id.update)).isShown());
    }
}
