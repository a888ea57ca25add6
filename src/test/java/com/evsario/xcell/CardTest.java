/*
 * Robolectric tests open Tariff A's card from the home feed and check its blocks and its commands:
 * USSD as ACTION_CALL intents, SMS through the shadow SmsManager, calls and links as started
 * activities. They also check field range checks in the USSD dialog and the card's SMS field, a
 * phone field filled from a picked contact, and a priced server command that a logged-in user
 * confirms with the password. openTariffA makes the shadow device report telephony and SMS before
 * the card is opened. Started activities are taken from the application shadow's queue in the
 * order the clicks produced them.
 */
package com.evsario.xcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evsario.App;
import com.evsario.ServerRule;
import com.evsario.odp.sync.SyncProvider;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.CommandGroupItem;
import com.evsario.ussdmenu.data.FieldItem;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    /** The phone's contacts, as the contact picker hands one back (the rest of a provider is the app's empty one). */
    public static class Contacts extends SyncProvider {
        /**
         * Ignores the URI, selection and order and returns one mobile-number row; the row has two
         * values, so the projection must name exactly two columns or MatrixCursor.addRow throws.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"+998 90 111-22-33", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
            return cursor;
        }
    }

    private ODPMainScreen openTariffA() throws Exception {
        ODPMainScreen main = App.readyMain();
        // Set before the card is opened, so the card is built on a device that reports telephony
        // and SMS support.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(main.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        App.click(App.shown(main).getView(), "Tariff A");
        return main;
    }

    private static View page(ODPMainScreen main) {
        return App.currentPage((ViewPager) App.shown(main).getView().findViewById(R.id.pager));
    }

    private static Intent started() {
        // Each call removes one intent from the queue, so the calls must follow the order of the
        // clicks that started activities.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** J5: a card shows its blocks, and its USSD, SMS, call and link commands reach the device. */
    @Test
    public void cardShowsBlocksAndRunsCommands() throws Exception {
        ODPMainScreen main = openTariffA();
        View card = page(main);
        List<String> texts = App.texts(card);
        assertTrue(texts.toString(), texts.contains("Tariff A") && texts.contains("About")
                && texts.contains("Unlimited calls inside the network and 5 GB of internet every month.")
                && texts.contains("Switch to tariff"));

        App.click(card, "Activate");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(android.R.id.button1).performClick();
        dialog.findViewById(android.R.id.button1).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The expected URI is built with Uri.encode, so the # of the USSD code is escaped exactly
        // as the code under test escapes it.
        assertEquals("tel:" + Uri.encode("*100*1#"), dial.getData().toString());

        App.click(card, "Send SMS");
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        App.idle();
        // The SMS goes out only after the alert's positive button, and its destination and body
        // come from the card's command.
        assertEquals("1234", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("PAY 1000", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));

        App.click(card, "Call");
        // The + of the number is escaped as %2B in the tel URI.
        assertEquals("tel:%2B998900000000", started().getData().toString());
        App.click(card, "Open");
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8431/tariff-a", link.getData().toString());
    }

    /** Fields out of range are refused (USSD dialog, SMS field), a picked contact fills a phone field, and a priced httpapi command asks for the password. */
    @Test
    public void fieldRangesAndPriceConfirmation() throws Exception {
        ODPMainScreen main = openTariffA();
        View card = page(main);

        App.click(card, "Send");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The USSD dialog's fields live in the custom panel: child 0 is the amount EditText, child
        // 1 a phone field with its own text and icon views.
        ViewGroup fields = (ViewGroup) dialog.findViewById(android.R.id.custom);
        assertTrue(App.texts(fields).toString(), App.texts(fields).stream().anyMatch(t -> t.contains("*123*100*#")));
        ((EditText) fields.getChildAt(1).findViewById(R.id.text)).setText("901234567");
        ((EditText) fields.getChildAt(0)).setText("0");
        // An amount of 0 falls outside the field's range, so OK stays disabled until a value such
        // as 500 is accepted.
        assertFalse(dialog.findViewById(android.R.id.button1).isEnabled());
        ((EditText) fields.getChildAt(0)).setText("500");
        assertTrue(dialog.findViewById(android.R.id.button1).isEnabled());

        // Registers the test provider under the contacts authority before the pick, so resolving
        // the returned data URI reads its single row.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        fields.getChildAt(1).findViewById(R.id.icon).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Hands the picker's result back to the activity as if a contact had been chosen.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        App.idle();
        // The picked "+998 90 111-22-33" ends up as digits only, with the plus, spaces and dashes
        // dropped.
        assertEquals("998901112233", ((EditText) fields.getChildAt(1).findViewById(R.id.text)).getText().toString());
        dialog.dismiss();

        EditText amount = (EditText) card.findViewById(R.id.value);
        amount.setText("0");
        FieldItem decimal = new FieldItem();
        // A decimal field bounded from 0 to 10 rejects -0.5 because it is below the minimum.
        decimal.parse(App.xml("<field key=\"sum\" type=\"D\" min=\"0\" max=\"10\" decimals=\"2\"/>"));
        assertFalse(decimal.isValid("-0.5"));
        CommandGroupItem unpriced = new CommandGroupItem();
        unpriced.parse(App.xml("<commandgroup price=\"free\"/>"));
        // A price of "free" parses to 0.
        assertEquals(0, unpriced.getPrice(), 0);
        App.click(card, "Send SMS");
        assertEquals(main.getString(R.string.check_parameters),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The out-of-range amount stops the command: the alert appears and no SMS is sent.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        amount.setText("250");
        App.click(card, "Send SMS");
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals("PAY 250", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));

        // The priced server command needs a logged-in user, so after login the card is opened
        // again from home.
        App.login(main, "901234567", "secret");
        main.findViewById(R.id.ab_home).performClick();
        App.click(App.shown(main).getView(), "Tariff A");
        card = page(main);
        App.click(card, "Order");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Dialog price = ShadowDialog.getLatestDialog();
        // After the first confirmation a second dialog shows the price and asks for the password.
        assertTrue(((TextView) price.findViewById(R.id.message)).getText().toString().contains("5000"));
        ((EditText) price.findViewById(R.id.confirmation_code)).setText("secret");
        price.findViewById(R.id.confirm).performClick();
        // The command's reply comes back as a toast once the server answers, hence the wait.
        AndroidHost.waitFor(() -> "Request *111*5# is accepted".equals(ShadowToast.getTextOfLatestToast()));
    }
}
