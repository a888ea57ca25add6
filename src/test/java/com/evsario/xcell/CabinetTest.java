/*
 * Robolectric tests drive the personal cabinet against the local server held by ServerRule: login,
 * the cabinet's lists, the drawer balance, switching services, deleting a black-list entry, the
 * request history, ordering a detalization, and the login and e-mail error replies. All tests
 * start from App.readyMain and find views by their visible text through App helpers. Server
 * replies arrive asynchronously, so the tests poll with AndroidHost.waitFor instead of asserting
 * at once. What the server did is checked by reading files in its state directory, such as the
 * request log and the mail and SMS it wrote.
 */
package com.evsario.xcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.evsario.App;
import com.evsario.ServerRule;
import com.evsario.sa.ucell.R;
import com.evsario.ui.widget.OtpConfirmationDialog;
import com.evsario.xcell.fragments.BalanceDetalizationFragment;
import com.evsario.xcell.fragments.CardFragment;
import com.evsario.xcell.fragments.ServiceLogFragment;

import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class CabinetTest {

    /**
     * The server behind this rule answers the app's requests, and its stateDir() exposes the
     * request log, mail and SMS files that the assertions read.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    /** Waits for an alert with this text and presses its OK button. */
    static void acknowledge(String message) throws Exception {
        // Matching the message as well as isShowing keeps an earlier alert with other text from
        // ending the wait, and String.valueOf turns a null message into text that simply fails
        // equals instead of throwing.
        AndroidHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the main-thread work queued by the click run before the caller's next step.
        App.idle();
    }

    private static View cabinet(ODPMainScreen main) {
        // Looks up the shown fragment on every call, so after a click or reload callers get the
        // screen that is on display rather than a stale view.
        return App.shown(main).getView();
    }

    private static CompoundButton serviceSwitch(View cabinet, String title) {
        // The title's TextView sits two levels below the row that holds the switch, so the row is
        // reached through two getParent() calls and the switch found as its button1; a title not
        // on screen makes withText return null and this throws.
        return (CompoundButton) ((ViewGroup) App.withText(cabinet, title).getParent().getParent()).findViewById(android.R.id.button1);
    }

    /** J11: a subscriber logs in, sees the cabinet's lists and the current tariff's card. */
    @Test
    public void loginShowsSubscriberLists() throws Exception {
        ODPMainScreen main = App.readyMain();
        App.login(main, "901234567", "secret");
        assertTrue(XCellApplication.isAuthorized());
        List<String> texts = App.texts(cabinet(main));
        // The list is passed as the message so a failure prints every text; entries such as
        // "Tariff \nTariff A" must match a label and value held in one TextView, trailing spaces
        // included.
        assertTrue(texts.toString(), texts.contains("Tariff \nTariff A") && texts.contains("Services ")
                && texts.contains("Balance") && texts.contains("Main 12345.67") && texts.contains("Try Tariff B with 20 GB"));

        App.click(cabinet(main), "Services ");
        assertTrue(serviceSwitch(cabinet(main), "Caller tune").isChecked());
        // Back leaves the services list so that the tariff row of the cabinet is on screen again.
        main.onBackPressed();
        App.click(cabinet(main), "Tariff \nTariff A");
        assertTrue(App.shown(main) instanceof CardFragment);
    }

    /** J12: the drawer's balance row refreshes through the server and shows number, balance and date. */
    @Test
    public void drawerBalanceRefreshes() throws Exception {
        ODPMainScreen main = App.readyMain();
        App.login(main, "901234567", "secret");
        main.findViewById(R.id.ab_menu).performClick();
        App.idle();
        View navigation = main.findViewById(R.id.navigation);
        // The drawer shows the number with the 998 prefix although the login used nine digits.
        assertTrue(App.texts(navigation).toString(), App.texts(navigation).contains("998901234567"));
        navigation.findViewById(R.id.refresh).performClick();
        // Waits until the log holds exactly two authorization requests, the login's and the
        // refresh's; until the refresh reaches the server the count stays at one.
        AndroidHost.waitFor(() -> Files.readAllLines(serverRule.server.stateDir().resolve("requests.txt")).stream()
                .filter(l -> l.equals("GET /lkAuthorize.aspx")).count() == 2);
        // Only the start is fixed, the amount followed by a line break and a bracket, so the date
        // that follows need not be known.
        AndroidHost.waitFor(() -> App.texts(navigation).stream().anyMatch(t -> t.startsWith("12345.67\n(")));
    }

    /** J13, J14: a service switch and an entry's title run their commands after confirmation, the cabinet reloads, the history lists them. */
    @Test
    public void serviceSwitchAndHistory() throws Exception {
        ODPMainScreen main = App.readyMain();
        App.login(main, "901234567", "secret");
        App.click(cabinet(main), "Services ");
        // Checking the switch starts the command, which first asks for confirmation; button1 is
        // the dialog's positive button.
        serviceSwitch(cabinet(main), "Roaming").setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        acknowledge("Roaming is on");
        // After the acknowledgement the cabinet reloads, so the services row is awaited before it
        // is tapped again.
        AndroidHost.waitFor(() -> App.withText(cabinet(main), "Services ") != null);
        App.click(cabinet(main), "Services ");
        assertTrue(serviceSwitch(cabinet(main), "Roaming").isChecked());

        App.click(cabinet(main), "Black list");
        // Tapping the number runs its delete command, again behind a confirmation dialog.
        App.withText(cabinet(main), "+998901111111").performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        acknowledge("+998901111111 is deleted");
        AndroidHost.waitFor(() -> App.withText(cabinet(main), "Services ") != null);
        App.click(cabinet(main), "Services ");
        App.click(cabinet(main), "Black list");
        // After the reload the deleted number no longer appears in the black list.
        assertNull(App.withText(cabinet(main), "+998901111111"));

        main.onBackPressed();
        App.click(cabinet(main), "Request history ");
        // The history loads through the server, hence the wait instead of a direct check.
        AndroidHost.waitFor(() -> App.shown(main) instanceof ServiceLogFragment);
        assertTrue(App.texts(cabinet(main)).contains("*111*2#"));
    }

    /** J15: the bill for the chosen period is ordered by e-mail. */
    @Test
    public void detalizationIsOrdered() throws Exception {
        ODPMainScreen main = App.readyMain();
        App.login(main, "901234567", "secret");
        App.click(cabinet(main), "Detalization ");
        assertTrue(App.shown(main) instanceof BalanceDetalizationFragment);
        cabinet(main).findViewById(R.id.balance_detalization).performClick();
        acknowledge("The detalization is sent to user@example.com");
        assertTrue(Files.readString(serverRule.server.stateDir().resolve("mail.txt")).contains("DETALIZATION"));
    }

    /** Error paths: 6 shows the invalid login, 16 asks for the OTP and goes on, 15 confirms the e-mail and retries. */
    @Test
    public void loginAndDetalizationErrors() throws Exception {
        ODPMainScreen main = App.readyMain();
        // Opening the cabinet without a login shows the login form; the same form reference is
        // filled again after logout below.
        App.menu(main, "Personal cabinet");
        View form = cabinet(main);
        ((EditText) form.findViewById(R.id.username)).setText("901234567");
        ((EditText) form.findViewById(R.id.password)).setText("wrong");
        form.findViewById(R.id.enter).performClick();
        acknowledge("Invalid number or password");

        ((EditText) form.findViewById(R.id.username)).setText("907654321");
        ((EditText) form.findViewById(R.id.password)).setText("otp-pass");
        form.findViewById(R.id.enter).performClick();
        acknowledge("Enter the one-time password sent by SMS");
        // The OTP dialog is picked by type among all shown dialogs, because the latest dialog may
        // be the alert just acknowledged.
        Dialog otp = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof OtpConfirmationDialog).findFirst().get();
        ((EditText) otp.findViewById(R.id.confirmation_code)).setText(serverRule.lastWord("sms.txt"));
        otp.findViewById(R.id.confirm).performClick();
        // Waits until the subscriber data has loaded and reports success, which marks the OTP
        // login as complete.
        AndroidHost.waitFor(() -> XCellApplication.subscriberData != null && XCellApplication.subscriberData.isSuccess());
        assertEquals("998907654321", XCellApplication.subscriberShortData.ctn.toString());

        cabinet(main).findViewById(R.id.logout).performClick();
        // Logout asks for confirmation before it clears the session.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        App.idle();
        ((EditText) form.findViewById(R.id.username)).setText("905550000");
        ((EditText) form.findViewById(R.id.password)).setText("mail-pass");
        form.findViewById(R.id.enter).performClick();
        AndroidHost.waitFor(() -> App.withText(cabinet(main), "Detalization ") != null);
        App.click(cabinet(main), "Detalization ");
        cabinet(main).findViewById(R.id.balance_detalization).performClick();
        // The e-mail dialog is told apart from other dialogs by its get_code button, which only it
        // has.
        AndroidHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.get_code) != null);
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.email)).setText("new@example.com");
        email.findViewById(R.id.get_code).performClick();
        // The server writes mail.txt when it sends the code, so the wait ensures lastWord below
        // reads a file that exists.
        AndroidHost.waitFor(() -> Files.exists(serverRule.server.stateDir().resolve("mail.txt")));
        acknowledge(main.getString(R.string.change_email_result_code));
        ((EditText) email.findViewById(R.id.code)).setText(serverRule.lastWord("mail.txt"));
        email.findViewById(R.id.change).performClick();
        // After the e-mail change the order is retried and goes to the new address.
        acknowledge("The detalization is sent to new@example.com");
    }
}
