/*
 * Turns navigation broadcasts into screen changes inside the main activity. onReceive compares the
 * intent action, ignoring case, with the ACTION_ constants, reads the extras that action uses and
 * calls one show method. Most show methods build a fragment, copy those values into its arguments
 * Bundle under the same EXTRA_ keys, and replace the R.id.main container in a transaction added to
 * the back stack. Home and back pop the back stack instead, the share entry starts another
 * activity, and one menu id requests a sync. The filter from getIntentFilter and the dispatch
 * chain list the same fifteen actions, so a new action must be added to both.
 */
package com.evsario.xcell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evsario.odp.cabinet.Service;
import com.evsario.odp.cabinet.ServiceLog;
import com.evsario.odp.data.FileCache;
import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.CardItem;
import com.evsario.ussdmenu.data.GroupItem;
import com.evsario.ussdmenu.data.MenuItem;
import com.evsario.ussdmenu.data.StaticMenuItem;
import com.evsario.xcell.fragments.AboutFragment;
import com.evsario.xcell.fragments.BalanceDetalizationFragment;
import com.evsario.xcell.fragments.CabinetFragment;
import com.evsario.xcell.fragments.CardFragment;
import com.evsario.xcell.fragments.CardsPagerFragment;
import com.evsario.xcell.fragments.ChangeEmailFragment;
import com.evsario.xcell.fragments.ChangePasswordFragment;
import com.evsario.xcell.fragments.ConditionsFragment;
import com.evsario.xcell.fragments.HomeFragment;
import com.evsario.xcell.fragments.NewsListFragment;
import com.evsario.xcell.fragments.NewsPagerFragment;
import com.evsario.xcell.fragments.OneLevelListFragment;
import com.evsario.xcell.fragments.PersonalCabinetSettingsFragment;
import com.evsario.xcell.fragments.RegistrationFragment;
import com.evsario.xcell.fragments.RepairPasswordFragment;
import com.evsario.xcell.fragments.SendQuestionToSupportFragment;
import com.evsario.xcell.fragments.ServiceLogFragment;
import com.evsario.xcell.fragments.SettingsFragment;
import com.evsario.xcell.fragments.TutorialFragment;
import com.evsario.xcell.fragments.TwoLevelListFragment;

/**
 * Holds no navigation state of its own: every screen change goes through the fragment manager of
 * the activity passed to the constructor.
 */
public class NavigationController extends BroadcastReceiver {

    /**
     * Action strings that onReceive compares without regard to case; each one must also be added
     * to sFilter in the static block below.
     */
    public static final String ACTION_CONDITIONS = "com.evsario.odp.ACTION_CONDITIONS";
    public static final String ACTION_INSTRUCTIONS = "com.evsario.odp.ACTION_INSTRUCTIONS";
    public static final String ACTION_SHOW_ITEM = "com.evsario.odp.ACTION_SHOW_ITEM";
    public static final String ACTION_SHOW_NEWS_ITEM = "com.evsario.odp.ACTION_SHOW_NEWS_ITEM";
    public static final String ACTION_SHOW_CHANGE_PASSWORD = "com.evsario.odp.ACTION_SHOW_CHANGE_PASSWORD";
    public static final String ACTION_SHOW_CHANGE_EMAIL = "com.evsario.odp.ACTION_SHOW_CHANGE_EMAIL";
    public static final String ACTION_SHOW_LK_ACCESS_SETTINGS = "com.evsario.odp.ACTION_SHOW_LK_ACCESS_SETTINGS";
    public static final String ACTION_SHOW_CABINET = "com.evsario.odp.ACTION_SHOW_CABINET";
    public static final String ACTION_SHOW_REGISTRATION_FORM = "com.evsario.odp.ACTION_SHOW_REGISTRATION_FORM";
    public static final String ACTION_HOME = "com.evsario.odp.ACTION_HOME";
    public static final String ACTION_FEEDBACK = "com.evsario.odp.ACTION_FEEDBACK";
    public static final String ACTION_BACK = "com.evsario.odp.ACTION_BACK";
    public static final String ACTION_EVENT_LOG = "com.evsario.odp.ACTION_EVENT_LOG";
    public static final String ACTION_EVENT_BALANCE_DETALIZATION = "com.evsario.odp.ACTION_EVENT_BALANCE_DETALIZATION";
    public static final String ACTION_REPAIR_PASSWORD = "com.evsario.odp.ACTION_REPAIR_PASSWORD";

    /**
     * Built once per class in the static block and shared by every instance, so all controllers
     * answer the same set of actions.
     */
    private static final IntentFilter sFilter = new IntentFilter();

    static {
        sFilter.addAction(ACTION_HOME);
        sFilter.addAction(ACTION_BACK);
        sFilter.addAction(ACTION_CONDITIONS);
        sFilter.addAction(ACTION_INSTRUCTIONS);
        sFilter.addAction(ACTION_SHOW_ITEM);
        sFilter.addAction(ACTION_SHOW_NEWS_ITEM);
        sFilter.addAction(ACTION_SHOW_CHANGE_PASSWORD);
        sFilter.addAction(ACTION_SHOW_CHANGE_EMAIL);
        sFilter.addAction(ACTION_EVENT_LOG);
        sFilter.addAction(ACTION_EVENT_BALANCE_DETALIZATION);
        sFilter.addAction(ACTION_SHOW_REGISTRATION_FORM);
        sFilter.addAction(ACTION_SHOW_CABINET);
        sFilter.addAction(ACTION_FEEDBACK);
        sFilter.addAction(ACTION_SHOW_LK_ACCESS_SETTINGS);
        sFilter.addAction(ACTION_REPAIR_PASSWORD);
    }

    /**
     * Keys used both for incoming intent extras and for the fragment arguments built below.
     * EXTRA_MENU_ID carries an int id for menu items, a String GUID for news, and a CharSequence
     * title for the service log and balance screens, so the type read depends on the action.
     */
    public static final String EXTRA_MENU_ID = "extra_menu_id";
    public static final String EXTRA_HTTPAPI = "extra_http_api";
    public static final String EXTRA_CURRENT_TP = "extra_current_tp";
    public static final String EXTRA_SERVICE = "extra_service";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_DESCRIPTION = "extra_description";
    public static final String EXTRA_SERVICE_LOG = "extra_service_log";

    /**
     * Every transaction, string lookup and activity start in this class goes through this
     * reference.
     */
    private ODPMainScreen mActivity;

    public NavigationController(ODPMainScreen activity) {
        mActivity = activity;
    }

    /**
     * Returns the shared static filter, not a copy, so changes made through it affect every
     * instance.
     */
    public IntentFilter getIntentFilter() {
        return sFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each test calls equalsIgnoreCase on the constant, so a null action matches no branch and
        // the broadcast is ignored.
        String action = intent.getAction();
        if (ACTION_HOME.equalsIgnoreCase(action)) {
            // Home pops back to the home screen first, and any given menu id then opens on top of
            // it. For example, ACTION_HOME with id 5 leaves home showing and then handles item 5;
            // with no id the default -1 means only home is shown.
            showHome();
            int id = intent.getIntExtra(EXTRA_MENU_ID, -1);
            if (id != -1) {
                showMenuItem(id);
            }
        } else if (ACTION_BACK.equalsIgnoreCase(action)) {
            back();
        } else if (ACTION_CONDITIONS.equalsIgnoreCase(action)) {
            showConditions();
        } else if (ACTION_INSTRUCTIONS.equalsIgnoreCase(action)) {
            showInstructions();
        } else if (ACTION_SHOW_ITEM.equalsIgnoreCase(action)) {
            // Only the presence of the EXTRA_HTTPAPI key decides the branch, not its value. With
            // the key present, the card is built from the Service in the intent. Without it, the
            // id is resolved through the built-in and offline menu, and a missing id reaches
            // showMenuItem as -1.
            if (intent.hasExtra(EXTRA_HTTPAPI)) {
                showCardFromCabinet(intent.getIntExtra(EXTRA_MENU_ID, -1),
                        intent.getBooleanExtra(EXTRA_CURRENT_TP, false),
                        (Service) intent.getSerializableExtra(EXTRA_SERVICE));
            } else {
                showMenuItem(intent.getIntExtra(EXTRA_MENU_ID, -1));
            }
        } else if (ACTION_SHOW_NEWS_ITEM.equalsIgnoreCase(action)) {
            showNewsItem(intent.getStringExtra(EXTRA_MENU_ID));
        } else if (ACTION_SHOW_CHANGE_PASSWORD.equalsIgnoreCase(action)) {
            showChangePassword(intent.getStringExtra(EXTRA_TITLE));
        } else if (ACTION_SHOW_CHANGE_EMAIL.equalsIgnoreCase(action)) {
            showChangeEmail(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_DESCRIPTION));
        } else if (ACTION_EVENT_LOG.equalsIgnoreCase(action)) {
            // The title is read from the EXTRA_MENU_ID key, not EXTRA_TITLE, and is passed on
            // under that same key.
            ServiceLog serviceLog = (ServiceLog) intent.getExtras().getSerializable(EXTRA_SERVICE_LOG);
            CharSequence title = intent.getCharSequenceExtra(EXTRA_MENU_ID);
            showServiceLog(serviceLog, title);
        } else if (ACTION_EVENT_BALANCE_DETALIZATION.equalsIgnoreCase(action)) {
            // Title and description travel as CharSequence; the title again uses the EXTRA_MENU_ID
            // key.
            CharSequence title = intent.getCharSequenceExtra(EXTRA_MENU_ID);
            CharSequence description = intent.getCharSequenceExtra(EXTRA_DESCRIPTION);
            showBalanceDetalization(title, description);
        } else if (ACTION_SHOW_REGISTRATION_FORM.equalsIgnoreCase(action)) {
            showRegistrationForm();
        } else if (ACTION_FEEDBACK.equalsIgnoreCase(action)) {
            showFeedbackForm();
        } else if (ACTION_SHOW_CABINET.equalsIgnoreCase(action)) {
           showCabinet();
        } else if (ACTION_SHOW_LK_ACCESS_SETTINGS.equalsIgnoreCase(action)) {
            showLkAccessSettings(intent.getCharSequenceExtra(EXTRA_TITLE));
        } else if (ACTION_REPAIR_PASSWORD.equalsIgnoreCase(action)){
            showRepairPasswordForm();
        }
    }

    private void back() {
        // popBackStack only queues the pop, so the previous screen reappears after the current
        // message is handled, not before this method returns.
        mActivity.getSupportFragmentManager().popBackStack();
    }

    private void showInstructions() {
        // commitAllowingStateLoss lets the transaction go through even after the activity has
        // saved its state, where commit would throw; the price is that this change can be missing
        // if the activity is later restored. Every transaction in this class commits this way.
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, new TutorialFragment()).commitAllowingStateLoss();
    }

    private void showConditions() {
        ConditionsFragment f = new ConditionsFragment();
        Bundle args = new Bundle();
        // The license text for the currently selected language is fetched here and handed over
        // ready-made, so the fragment does not look it up itself.
        args.putString(ConditionsFragment.ARG_LICENCE, FileCache.getLicense(Storage.getInstance().getSelectedLanguage()));
        f.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }

    private void showNewsItem(String itemGUID) {
        NewsPagerFragment f = new NewsPagerFragment();
        Bundle args = new Bundle();
        // The news GUID is stored as a String under EXTRA_MENU_ID, the same key that holds int ids
        // for menu screens.
        args.putString(NavigationController.EXTRA_MENU_ID, itemGUID);
        f.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }

    private void showHome() {
        // With flags 0 the pop is not inclusive: entries above the one named HomeFragment.TAG are
        // removed and that entry stays, so home shows without being recreated.
        mActivity.getSupportFragmentManager().popBackStack(HomeFragment.TAG, 0);
    }

    // Negative ids are built-in entries; any other id is looked up in the offline menu.
    private void showMenuItem(int id) {
        // Both MENU_CABINET and MENU_CABINET_BALANCE lead to the same cabinet screen.
        if (id == StaticMenuItem.MENU_LENTA) {
            showHome();
        } else if (id == StaticMenuItem.MENU_NEWS) {
            showNews();
        } else if (id == StaticMenuItem.MENU_LAST_UPDATE) {
            // This entry opens no screen; it only asks Storage for a manual sync and leaves the
            // current screen in place.
            Storage.getInstance().requestManualSync();
        } else if (id == StaticMenuItem.MENU_ABOUT) {
            showAbout();
        } else if (id == StaticMenuItem.MENU_SHARE) {
            showShare();
        } else if (id == StaticMenuItem.MENU_SETTINGS) {
            showSettings();
        } else if (id == StaticMenuItem.MENU_CABINET || id == StaticMenuItem.MENU_CABINET_BALANCE) {
            showCabinet();
        } else {
            // Any id that matches no built-in constant is treated as an offline menu id.
            showOfflineMenuItem(id);
        }
    }

    public void showSettings() {
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, new SettingsFragment()).commitAllowingStateLoss();
    }

    public void showCabinet() {
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, new CabinetFragment()).commitAllowingStateLoss();
    }

    public void showChangePassword(String menuTitle) {
        Fragment f = new ChangePasswordFragment();
        Bundle args = new Bundle();
        args.putString(NavigationController.EXTRA_TITLE, menuTitle);
        f.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }

    public void showChangeEmail(String menuTitle, String email) {
        Fragment f = new ChangeEmailFragment();
        Bundle args = new Bundle();
        args.putString(NavigationController.EXTRA_TITLE, menuTitle);
        args.putString(NavigationController.EXTRA_DESCRIPTION, email);
        f.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }

    private void showShare() {
        // Implicit plain-text send: the system picks the receiving app, and the text comes from
        // the share_text string resource of the activity.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mActivity.getString(R.string.share_text));
        sendIntent.setType("text/plain");
        mActivity.startActivity(sendIntent);
    }

    private void showAbout() {
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, new AboutFragment()).commitAllowingStateLoss();
    }

    private void showNews() {
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, new NewsListFragment()).commitAllowingStateLoss();
    }

    private void showOfflineMenuItem(int id) {
        // Does nothing when no operator is loaded, when the id is not found, or when the item is
        // neither a CardItem nor a GroupItem, so an unknown id leaves the current screen as it is.
        if (Storage.getInstance().getOperator() != null) {
            MenuItem item = Storage.getInstance().getOperator().findById(id);
            if (item != null) {
                if (item instanceof CardItem) {
                    showCard(id);
                } else if (item instanceof GroupItem) {
                    GroupItem group = (GroupItem) item;
                    // Groups that have a sub-level get the two-level list; other groups get a flat
                    // one-level list. Both receive only the id and load the group themselves.
                    if (group.hasSubLevel()) {
                        showTwoLevelList(id);
                    } else {
                        showOneLevelList(id);
                    }
                }
            }
        }
    }

    private void showCard(int id) {
        // Offline cards open in a pager keyed by id, unlike cabinet cards, which open as a single
        // CardFragment.
        CardsPagerFragment f = new CardsPagerFragment();
        Bundle args = new Bundle();
        args.putInt(NavigationController.EXTRA_MENU_ID, id);
        f.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }

    private void showCardFromCabinet(int id, boolean isCurrentTP, Service service) {
        CardFragment f = new CardFragment();
        Bundle args = new Bundle();
        args.putInt(NavigationController.EXTRA_MENU_ID, id);
        // The fragment receives EXTRA_HTTPAPI as a boolean true, while the intent was only checked
        // for the key being present.
        args.putBoolean(NavigationController.EXTRA_HTTPAPI, true);
        args.putBoolean(NavigationController.EXTRA_CURRENT_TP, isCurrentTP);
        // The Service object from the intent is passed through unchanged, so the card can show
        // cabinet data without a menu lookup.
        args.putSerializable(NavigationController.EXTRA_SERVICE, service);
        f.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }

    private void showOneLevelList(int id) {
        OneLevelListFragment f = new OneLevelListFragment();
        Bundle args = new Bundle();
        args.putInt(NavigationController.EXTRA_MENU_ID, id);
        f.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }

    private void showTwoLevelList(int id) {
        TwoLevelListFragment f = new TwoLevelListFragment();
        Bundle args = new Bundle();
        args.putInt(NavigationController.EXTRA_MENU_ID, id);
        f.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }

    private void showServiceLog(ServiceLog log, CharSequence title) {
        ServiceLogFragment f = new ServiceLogFragment();
        Bundle args = new Bundle();
        args.putSerializable(NavigationController.EXTRA_SERVICE_LOG, log);
        // The title keeps the EXTRA_MENU_ID key it arrived under, so the fragment must read it
        // from there rather than from EXTRA_TITLE.
        args.putCharSequence(NavigationController.EXTRA_MENU_ID, title);
        f.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }

    private void showBalanceDetalization(CharSequence menuTitle, CharSequence description) {
        BalanceDetalizationFragment f = new BalanceDetalizationFragment();
        Bundle args = new Bundle();
        // Both values stay CharSequence; the title again uses EXTRA_MENU_ID, and the description
        // uses EXTRA_DESCRIPTION.
        args.putCharSequence(NavigationController.EXTRA_MENU_ID, menuTitle);
        args.putCharSequence(NavigationController.EXTRA_DESCRIPTION, description);
        f.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }

    private void showRegistrationForm() {
        // Opens with no arguments; the form needs nothing from the broadcast.
        RegistrationFragment f = new RegistrationFragment();
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }

    private void showFeedbackForm() {
        // Opens the support question form with no arguments.
        SendQuestionToSupportFragment f = new SendQuestionToSupportFragment();
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }

    private void showLkAccessSettings(CharSequence menuTitle) {
        PersonalCabinetSettingsFragment f = new PersonalCabinetSettingsFragment();
        Bundle args = new Bundle();
        // The title is stored as a CharSequence under EXTRA_TITLE, while the password and email
        // screens store it as a String under the same key.
        args.putCharSequence(NavigationController.EXTRA_TITLE, menuTitle);
        f.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }

    private void showRepairPasswordForm() {
        // Opens with no arguments, like the registration form, and is added to the back stack so
        // back returns to the previous screen.
        RepairPasswordFragment f = new RepairPasswordFragment();
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();
    }
}
