/*
 * Robolectric tests cover the main screen's navigation: the home feed with its cards, news block,
 * menu and social links; the drawer opening one-level and two-level lists; a home broadcast naming
 * a built-in screen; and search over the cards of the selected client type. Navigation is checked
 * by the class of the fragment App.shown returns after each click. homeReceivers counts the home
 * fragment's broadcast receivers, so pausing and resuming can be shown not to register them twice.
 */
package com.evsario.xcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.evsario.App;
import com.evsario.ServerRule;
import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.GroupFeed;
import com.evsario.xcell.fragments.CardsPagerFragment;
import com.evsario.xcell.fragments.HomeFragment;
import com.evsario.xcell.fragments.OneLevelListFragment;
import com.evsario.xcell.fragments.SettingsFragment;
import com.evsario.xcell.fragments.TwoLevelListFragment;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    private static long homeReceivers() {
        // Counts receivers whose class name starts with HomeFragment's name, which takes in its
        // inner and anonymous classes as well.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getName().startsWith(HomeFragment.class.getName())).count();
    }

    /** J3: the home feed shows the feed's cards, the news block and the menu; a social link and a card open. */
    @Test
    public void homeFeedShowsCardsNewsAndMenu() throws Exception {
        ODPMainScreen main = App.readyMain();
        assertTrue(App.shown(main) instanceof HomeFragment);
        View home = App.shown(main).getView();
        List<String> texts = App.texts(home);
        assertTrue(texts.toString(), texts.contains("Tariff A") && texts.contains("New tariff plans")
                && texts.contains("Tariffs") && texts.contains("Services"));
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // The feed's pager holds three pages.
        assertEquals(3, pager.getAdapter().getCount());
        App.click(home, "VK");
        // A social row opens its page through an ACTION_VIEW intent.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://vk.com/", link.getDataString());
        App.click(home, "Tariff A");
        assertTrue(App.shown(main) instanceof CardsPagerFragment);

        // A home screen that pauses and comes back listens once.
        ActivityController<ODPMainScreen> again = Robolectric.buildActivity(ODPMainScreen.class).setup();
        // The count is taken after setup, so only registrations made by the pause and resume would
        // change it.
        long listening = homeReceivers();
        again.pause().resume();
        assertEquals(listening, homeReceivers());

        // A feed group parsed with state "Vertical" reports STATE_VERTICAL.
        GroupFeed vertical = new GroupFeed(Storage.getInstance().getOperator());
        vertical.parse(App.xml("<feedgroup state=\"Vertical\"/>"));
        assertEquals(GroupFeed.STATE_VERTICAL, vertical.getState());
    }

    /** J4: the drawer lists the operator's groups; a group with a sub-group opens two levels, another one level. */
    @Test
    public void menuOpensOneAndTwoLevelLists() throws Exception {
        ODPMainScreen main = App.readyMain();
        main.findViewById(R.id.ab_menu).performClick();
        // Lets the drawer finish opening before its rows are clicked.
        App.idle();
        RecyclerView navigation = (RecyclerView) main.findViewById(R.id.navigation);
        App.click(navigation, "Tariffs");
        assertTrue(App.shown(main) instanceof TwoLevelListFragment);
        List<String> rows = App.texts(App.shown(main).getView());
        // The tariffs group holds a sub-group, so both levels' rows appear on one screen.
        assertTrue(rows.toString(), rows.contains("Tariff A") && rows.contains("Old tariff"));

        main.findViewById(R.id.ab_menu).performClick();
        App.idle();
        App.click(navigation, "Services");
        assertTrue(App.shown(main) instanceof OneLevelListFragment);
        rows = App.texts(App.shown(main).getView());
        assertTrue(rows.toString(), rows.contains("Caller tune") && rows.contains("Roaming"));

        // A home request may name a built-in screen by its negative id.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(NavigationController.ACTION_HOME)
                .putExtra(NavigationController.EXTRA_MENU_ID, -4));
        assertTrue(App.shown(main) instanceof SettingsFragment);
    }

    /** J6: a query lists the matching cards of the client type and opens one; an empty query lists nothing. */
    @Test
    public void searchListsMatchingCards() throws Exception {
        ODPMainScreen main = App.readyMain();
        main.findViewById(R.id.ab_search).performClick();
        EditText query = (EditText) main.findViewById(R.id.search_string);
        RecyclerView results = (RecyclerView) main.findViewById(R.id.search);
        query.setText("tariff");
        main.findViewById(R.id.search_button).performClick();
        App.idle();
        List<String> found = App.texts(results);
        assertTrue(found.toString(), found.contains("Tariff A") && found.contains("Tariff B"));
        // A card of another client type does not match even though its title contains the query.
        assertTrue(found.toString(), !found.contains("Business tariff"));

        App.click(results, "Tariff B");
        assertTrue(App.shown(main) instanceof CardsPagerFragment);
        assertNotNull(App.withText(App.shown(main).getView(), "Tariff B"));

        query.setText("");
        main.findViewById(R.id.search_button).performClick();
        App.idle();
        // An empty query leaves the result list with no rows.
        assertEquals(0, results.getChildCount());
    }
}
