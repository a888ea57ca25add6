package com.evsario;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.ODPMainScreen;
import com.evsario.xcell.XCellApplication;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.robolectric.RuntimeEnvironment;

import host.AndroidHost;

/** Brings the app to where setup leaves it, through the app's own account and sync, and reads screens. */
public final class App {

    private App() {}

    /** Language en, region N1, the account added and its first sync run (which registers the device). */
    public static ODPMainScreen readyMain() throws Exception {
        Storage storage = Storage.getInstance();
        // Language and region are set and the account is added before the first sync and before
        // the activity is built, so both start from the set-up state.
        storage.setSelectedLanguage("en");
        storage.setSelectedRegionCode("N1");
        storage.addAccount(RuntimeEnvironment.getApplication().getString(R.string.account_name));
        sync();
        ODPMainScreen main = Robolectric.buildActivity(ODPMainScreen.class).setup().get();
        idle();
        return main;
    }

    /** Opens the drawer and taps one of its items. */
    public static void menu(ODPMainScreen main, String item) {
        main.findViewById(R.id.ab_menu).performClick();
        // withText skips views that are not visible, so the drawer is given time to open before
        // its items are searched.
        idle();
        click(main.findViewById(R.id.navigation), item);
    }

    /** Logs in to the personal cabinet from the drawer, as a user does. */
    public static void login(ODPMainScreen main, String ctn, String password) throws Exception {
        menu(main, "Personal cabinet");
        View cabinet = shown(main).getView();
        ((EditText) cabinet.findViewById(R.id.username)).setText(ctn);
        ((EditText) cabinet.findViewById(R.id.password)).setText(password);
        cabinet.findViewById(R.id.enter).performClick();
        // The login request finishes off the main thread. Only a successful subscriber record ends
        // this wait.
        AndroidHost.waitFor(() -> XCellApplication.subscriberData != null && XCellApplication.subscriberData.isSuccess());
    }

    /** The page of a pager that is on screen. */
    public static View currentPage(ViewPager pager) {
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one on screen; when
            // no page lines up, the result is null.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    public static int sync() throws Exception {
        return AndroidHost.runRequestedSyncs(RuntimeEnvironment.getApplication().getString(R.string.account_type),
                RuntimeEnvironment.getApplication().getString(R.string.content_authority));
    }

    /** A parser standing on the first start tag of this XML, as the app's parsers expect. */
    public static XmlPullParser xml(String text) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(text));
        // nextTag skips the prolog and white space, and throws if the first content is not a start
        // tag.
        parser.nextTag();
        return parser;
    }

    /** Runs what the main thread has due, including the next frame's layout. */
    public static void idle() {
        // idleFor advances the main looper's clock 50 ms and runs what falls due in that time,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public static Fragment shown(FragmentActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    /** The texts of all shown text views below a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view hides its whole subtree, and empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the text like a finger: the nearest view from the text up that handles clicks gets it. */
    public static void click(View root, String text) {
        View view = withText(root, text);
        // The text must be shown and some view above it must have a click listener, or this walk
        // fails.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** The first shown text view below a view with exactly this text. */
    public static TextView withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Exact comparison, so trailing spaces in a label must be given too. The search is depth
        // first, in child order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
