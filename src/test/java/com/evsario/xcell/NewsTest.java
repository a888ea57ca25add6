/*
 * Robolectric tests cover news and images: the drawer's news list with its downloaded pictures and
 * the item pager, an image cached so a later sync does not fetch it again, the photo viewer opened
 * from a card's gallery, and date parsing that ignores the phone's language and falls back to the
 * current time when a date is absent. They use the same ServerRule-backed App helpers as the other
 * screen tests, and the cache test counts image requests in the server's request log.
 */
package com.evsario.xcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evsario.App;
import com.evsario.ServerRule;
import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.Article;
import com.evsario.ussdmenu.data.Base;
import com.evsario.ussdmenu.data.NewsItem;
import com.evsario.xcell.fragments.NewsListFragment;
import com.evsario.xcell.fragments.NewsPagerFragment;

import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    /** J7: the drawer's news item lists the news with the downloaded image, and a row opens its item. */
    @Test
    public void newsListOpensItem() throws Exception {
        ODPMainScreen main = App.readyMain();
        App.menu(main, "News");
        assertTrue(App.shown(main) instanceof NewsListFragment);
        View list = App.shown(main).getView();
        List<String> rows = App.texts(list);
        assertTrue(rows.toString(), rows.contains("New tariff plans") && rows.contains("Roaming in more countries"));
        // The row's icon is a sibling of its title, so it is found through the title's parent.
        ImageView image = (ImageView) ((ViewGroup) App.withText(list, "New tariff plans").getParent()).findViewById(android.R.id.icon);
        assertNotNull(image.getDrawable());

        App.click(list, "Roaming in more countries");
        assertTrue(App.shown(main) instanceof NewsPagerFragment);
        View item = App.currentPage((ViewPager) App.shown(main).getView().findViewById(R.id.pager));
        // The item page shows the chosen item's title, date and body.
        assertTrue(App.texts(item).containsAll(List.of("Roaming in more countries", "02.06.2015",
                "Roaming now works in 120 countries.")));
    }

    /** A news image already downloaded is found in the cache and not fetched again by the next sync. */
    @Test
    public void newsImageIsDownloadedOnce() throws Exception {
        App.readyMain();
        assertNotNull(Storage.getInstance().getNewsImage("newsimg1"));
        Storage.getInstance().requestManualSync();
        // The manual sync is expected to run once.
        assertEquals(1, App.sync());
        long fetched = Files.readAllLines(serverRule.server.stateDir().resolve("requests.txt")).stream()
                .filter(line -> line.endsWith("/NewsImage.aspx")).count();
        // The image request appears once across the first load and the extra sync, so the cached
        // image was reused.
        assertEquals(1, fetched);
    }

    /** J7: a card image opens the photo viewer at that image, paging among the card's images. */
    @Test
    public void cardImageOpensPhotoViewer() throws Exception {
        ODPMainScreen main = App.readyMain();
        App.click(App.shown(main).getView(), "Tariff A");
        View card = App.currentPage((ViewPager) App.shown(main).getView().findViewById(R.id.pager));
        ViewGroup blocks = (ViewGroup) card.findViewById(R.id.content);
        View second = null;
        // Scans the card's blocks for a gallery with exactly two images and stops at the first;
        // with none found, second stays null and the click below throws.
        for (int i = 0; i < blocks.getChildCount() && second == null; i++) {
            View gallery = blocks.getChildAt(i).findViewById(R.id.content);
            if (gallery instanceof ViewGroup && ((ViewGroup) gallery).getChildCount() == 2) {
                second = ((ViewGroup) gallery).getChildAt(1);
            }
        }
        second.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), intent.getComponent().getClassName());
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        // The viewer's pager is the first child of its content root.
        ViewPager photos = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, photos.getAdapter().getCount());
        // Page 1 is the second image, the one that was tapped.
        assertEquals(1, photos.getCurrentItem());
        assertNotNull(((ImageView) App.currentPage(photos)).getDrawable());
    }

    /** J8: feed dates are English whatever the phone's language; an item, article or version without one reads as now. */
    @Test
    public void feedDatesReadInAnyLanguage() throws Exception {
        Locale phone = Locale.getDefault();
        // With Russian as the default locale, parsing must not depend on localized month or day
        // names.
        Locale.setDefault(new Locale("ru"));
        try {
            Article article = new Article();
            article.parse(App.xml("<article pubdate=\"Tue, 05 Mar 2013 14:30:00 +0400\"/>"));
            assertEquals(1362479400000L, article.getDate().getTime());
        } finally {
            // Restored in finally so later tests keep the phone's locale even if the assertion
            // fails.
            Locale.setDefault(phone);
        }
        // Taken before the objects are built, so a date set to the current time is at least this
        // value.
        long before = System.currentTimeMillis();
        assertTrue(new Article().getDate().getTime() >= before);
        assertTrue(new NewsItem(App.xml("<item><title>No end</title></item>")).getEndDate().getTime() >= before);
        assertTrue(new Base("{}").getDate().getTime() >= before);
    }
}
