/*
 * Robolectric tests walk the first-run setup from the launcher to the main screen against the test
 * operator server that ServerRule provides. The first test goes through every step in order:
 * language choice, the public offer that unlocks only when read to the end, the client type, a
 * sync run while setup is paused, the tutorial, and skipping registration, then checks the main
 * screen's navigation. The second test covers the offline welcome screen and retrying with
 * "update" after a failed registration. The third checks that a language keeps its regions when
 * saved to JSON and read back.
 */
package com.evsario.xcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evsario.App;
import com.evsario.ServerRule;
import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.Language;
import com.evsario.xcell.fragments.ScrollViewExt;
import com.evsario.xcell.fragments.TutorialFragment;
import com.evsario.xcell.fragments.WelcomeFragment;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.AndroidHost;
import server.OperatorServer;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * The rule exposes the running server and its data folder; welcomeWaitsForNetworkAndServer
     * replaces server with a fresh OperatorServer over the same data.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    /** J2: from the launcher through every setup step to the main screen with the server's menu. */
    @Test
    public void setupReachesMainScreenWithServerMenu() throws Exception {
        // setup() runs create, start and resume. With no account the launcher starts
        // SetupActivity, but Robolectric only records that start, so the recorded intent is taken
        // to build the setup activity here.
        ActivityController<ODPMainScreen> launcher = Robolectric.buildActivity(ODPMainScreen.class).setup();
        ActivityController<SetupActivity> setupController = Robolectric.buildActivity(SetupActivity.class,
                shadowOf(launcher.get()).getNextStartedActivity()).setup();
        final SetupActivity setup = setupController.get();
        // The launcher is moved to the background, as it would be once setup covers it.
        launcher.pause().stop();
        // Setup reacts to connectivity asynchronously, so the test announces the network and then
        // polls until the language list is visible.
        AndroidHost.announceNetwork();
        AndroidHost.waitFor(() -> setup.findViewById(R.id.languages).isShown());
        ViewGroup languages = (ViewGroup) setup.findViewById(R.id.languages);
        // The server's data offers two languages; clicking the first must store English and region
        // N1 as the selection.
        assertEquals(2, languages.getChildCount());
        languages.getChildAt(0).performClick();
        assertEquals("en", Storage.getInstance().getSelectedLanguage());
        assertEquals("N1", Storage.getInstance().getSelectedRegionCode());

        // Running the queued main-thread work brings up the public offer screen before its views
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Button accept = (Button) setup.findViewById(android.R.id.button1);
        // Accept stays disabled until the offer is scrolled to its end. The target offset is the
        // content's bottom minus the viewport height; for example, content ending at 2000 in an
        // 800-high scroller gives scrollTo(0, 1200), which brings the last line into view.
        assertTrue(((TextView) setup.findViewById(android.R.id.text1)).getText().toString().startsWith("Public offer"));
        assertFalse(accept.isEnabled());
        ScrollViewExt scroller = (ScrollViewExt) setup.findViewById(R.id.scroller);
        scroller.scrollTo(0, scroller.getChildAt(0).getBottom() - scroller.getHeight());
        assertTrue(accept.isEnabled());
        accept.performClick();

        // Choosing the b2c client type starts the download that the sync below completes.
        setup.findViewById(R.id.b2c).performClick();
        // The download ends while the user is away; setup goes on when they come back.
        setupController.pause();
        assertEquals(1, AndroidHost.runRequestedSyncs(setup.getString(R.string.account_type),
                setup.getString(R.string.content_authority)));
        // On resume, setup moves on to the tutorial, which shows that a finished download is
        // picked up after the user returns.
        setupController.resume();
        assertTrue(setup.getSupportFragmentManager().findFragmentById(R.id.main) instanceof TutorialFragment);
        // The tutorial's button leads to the registration choice, and skipping it must finish
        // setup.
        setup.findViewById(android.R.id.button1).performClick();
        setup.findViewById(R.id.without_registration).performClick();
        assertTrue(setup.isFinishing());

        // The main screen is built from the intent that setup started when it finished.
        ODPMainScreen main = Robolectric.buildActivity(ODPMainScreen.class,
                shadowOf(setup).getNextStartedActivity()).setup().get();
        // Opening the action bar menu and draining the main looper lets the navigation list bind
        // the server's menu before its texts are read.
        main.findViewById(R.id.ab_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView navigation = (RecyclerView) main.findViewById(R.id.navigation);
        List<String> items = App.texts(navigation);
        // The list is passed as the message so a failure shows what the navigation did contain.
        assertTrue(items.toString(), items.contains("Tariffs") && items.contains("Services"));
    }

    /** Offline setup waits on the welcome screen; a failed registration returns there; "update" tries again. */
    @Test
    public void welcomeWaitsForNetworkAndServer() throws Exception {
        // The current network is kept so it can be restored later; a null active network makes the
        // app see itself as offline.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<ODPMainScreen> launcher = Robolectric.buildActivity(ODPMainScreen.class).setup();
        final SetupActivity setup = Robolectric.buildActivity(SetupActivity.class,
                shadowOf(launcher.get()).getNextStartedActivity()).setup().get();
        launcher.pause().stop();
        // With no network, setup stops on its welcome screen.
        assertTrue(App.shown(setup) instanceof WelcomeFragment);

        // The server is stopped before the network comes back, so registration fails and setup
        // must come back to the welcome screen.
        serverRule.server.stop();
        shadowOf(cm).setActiveNetworkInfo(network);
        AndroidHost.announceNetwork();
        AndroidHost.waitFor(() -> App.shown(setup) instanceof WelcomeFragment);

        // A new server over the same data folder lets the retry succeed.
        serverRule.server = new OperatorServer(serverRule.data).start();
        // "update" retries, and this time setup reaches the language list.
        setup.findViewById(R.id.update).performClick();
        AndroidHost.waitFor(() -> setup.findViewById(R.id.languages).isShown());
    }

    /** J2: a language the server sent without a license keeps its regions when it is read back. */
    @Test
    public void savedLanguageKeepsRegions() throws Exception {
        // The XML has no license element. The language is parsed from XML, written to JSON with
        // getJson, and read back from that JSON; the one region must survive the round trip.
        Language sent = new Language(App.xml("<language code=\"en\" title=\"English\"><regions><region code=\"N1\" title=\"North\"/></regions></language>"));
        assertEquals(1, new Language(sent.getJson()).getRegions().size());
    }
}
