/*
 * Robolectric tests cover the settings and about screens. The settings test waits for the language
 * list the server sends, toggles automatic updates and reads the stored sync period, then runs a
 * manual update, a client-type switch and a language switch, each followed by one sync. The about
 * test checks the version text, goes to the conditions and back, opens the tutorial, and checks
 * the text of the share intent.
 */
package com.evsario.xcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evsario.App;
import com.evsario.ServerRule;
import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.fragments.AboutFragment;
import com.evsario.xcell.fragments.ConditionsFragment;
import com.evsario.xcell.fragments.SettingsFragment;
import com.evsario.xcell.fragments.TutorialFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    /** J8: settings take the languages from the server; switching language, updates and client type act. */
    @Test
    public void settingsChangeLanguageUpdatesAndClientType() throws Exception {
        ODPMainScreen main = App.readyMain();
        App.menu(main, "Settings");
        assertTrue(App.shown(main) instanceof SettingsFragment);
        final View settings = App.shown(main).getView();
        final ViewGroup languages = (ViewGroup) settings.findViewById(R.id.language_block_list);
        // The languages come from the server, so the test waits until both buttons exist.
        AndroidHost.waitFor(() -> languages.getChildCount() == 2);
        // The current language's button is disabled.
        assertFalse(App.withText(languages, "EN").isEnabled());

        CompoundButton auto = (CompoundButton) settings.findViewById(R.id.chk_update_auto);
        assertTrue(auto.isChecked());
        auto.setChecked(false);
        assertEquals(0, Storage.getInstance().getPeriodicSync());
        auto.setChecked(true);
        // The stored sync period is 0 while automatic updates are off and 86400 once they are on
        // again.
        assertEquals(86400, Storage.getInstance().getPeriodicSync());

        settings.findViewById(R.id.btn_update_now).performClick();
        assertEquals(1, App.sync());

        settings.findViewById(R.id.b2b).performClick();
        // The b2b button stores client type 2 and starts a sync to load that type's content.
        assertEquals(2, Storage.getInstance().getSelectedTypeOfService());
        assertEquals(1, App.sync());

        App.click(languages, "РУ");
        assertEquals("ru", Storage.getInstance().getSelectedLanguage());
        assertEquals(1, App.sync());
        // After the Russian sync, group 10 carries its Russian title.
        assertEquals("Тарифы", Storage.getInstance().getOperator().findById(10).getTitle().toString());
    }

    /** J8: about shows the version and leads to the conditions and the instructions; share sends the text. */
    @Test
    public void aboutConditionsInstructionsAndShare() throws Exception {
        ODPMainScreen main = App.readyMain();
        App.menu(main, "About");
        assertTrue(App.shown(main) instanceof AboutFragment);
        View about = App.shown(main).getView();
        assertEquals("Version 2.4.1.150615", ((TextView) about.findViewById(android.R.id.text1)).getText().toString());

        // button1 leads to the conditions and, there, back to about; button2 on about opens the
        // tutorial.
        about.findViewById(android.R.id.button1).performClick();
        assertTrue(App.shown(main) instanceof ConditionsFragment);
        assertTrue(((TextView) App.shown(main).getView().findViewById(android.R.id.text1)).getText().toString()
                .startsWith("Public offer"));
        App.shown(main).getView().findViewById(android.R.id.button1).performClick();
        assertTrue(App.shown(main) instanceof AboutFragment);

        App.shown(main).getView().findViewById(android.R.id.button2).performClick();
        assertTrue(App.shown(main) instanceof TutorialFragment);

        App.menu(main, "Share");
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent carries the share_text string as its text.
        assertEquals(main.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
