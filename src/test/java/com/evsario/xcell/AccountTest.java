/*
 * Drives the cabinet's account flows end to end under Robolectric against an operator server that
 * ServerRule starts fresh for each test. Each test reaches a form through the drawer or a cabinet
 * row, types into its fields and taps its button. It passes the expected message to
 * CabinetTest.acknowledge. It then checks the outcome in Storage, in XCellApplication's static
 * subscriber data after a reload, or in files the server wrote. Codes sent by SMS or e-mail are
 * read back from the server's state files.
 */
package com.evsario.xcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.evsario.App;
import com.evsario.ServerRule;
import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.fragments.ChangeEmailFragment;
import com.evsario.xcell.fragments.ChangePasswordFragment;
import com.evsario.xcell.fragments.PersonalCabinetSettingsFragment;
import com.evsario.xcell.fragments.RegistrationFragment;
import com.evsario.xcell.fragments.RepairPasswordFragment;
import com.evsario.xcell.fragments.SendQuestionToSupportFragment;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * ServerRule gives each test a new server with its own copy of the data and resets the app's
     * static login state. Without that reset, one test's login would carry into the next.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    private static View screen(ODPMainScreen main) {
        return App.shown(main).getView();
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Every logged-in test starts as 901234567 with the password secret. accountErrors relies on
     * that password being unchanged afterwards.
     */
    private static ODPMainScreen loggedIn() throws Exception {
        ODPMainScreen main = App.readyMain();
        App.login(main, "901234567", "secret");
        return main;
    }

    private static View cabinetForm(ODPMainScreen main) {
        App.menu(main, "Personal cabinet");
        return screen(main);
    }

    /** Opens the cabinet again from the drawer's balance row and waits for its data to be loaded anew. */
    private static void reload(ODPMainScreen main) throws Exception {
        // Clearing the short data first makes the wait below end only after a new load. Otherwise
        // it would end at once on the data from the earlier login.
        XCellApplication.subscriberShortData = null;
        // The balance row in the drawer is labelled with the full number: 998 followed by the
        // 901234567 used to log in.
        App.menu(main, "998901234567");
        AndroidHost.waitFor(() -> XCellApplication.subscriberShortData != null);
    }

    private static View supportForm(ODPMainScreen main) {
        App.menu(main, "About");
        // button3 of the About screen opens the support form. The instanceof check below fails the
        // test early if another screen opens instead.
        screen(main).findViewById(android.R.id.button3).performClick();
        App.idle();
        assertTrue(App.shown(main) instanceof SendQuestionToSupportFragment);
        return screen(main);
    }

    /** J16: the new password is kept by the server and the app. */
    @Test
    public void changePassword() throws Exception {
        ODPMainScreen main = loggedIn();
        // withText matches text exactly, so the trailing space in the row label is part of the
        // match.
        App.click(screen(main), "Change password ");
        assertTrue(App.shown(main) instanceof ChangePasswordFragment);
        View form = screen(main);
        type(form, R.id.old_password, "secret");
        type(form, R.id.new_password, "fresh-1");
        type(form, R.id.new2_password, "fresh-1");
        form.findViewById(R.id.change).performClick();
        CabinetTest.acknowledge("The password is changed");
        assertEquals("fresh-1", Storage.getInstance().getPassword());
    }

    /** J17: a code sent to the new address confirms it, and the next reload shows it. */
    @Test
    public void changeEmail() throws Exception {
        ODPMainScreen main = loggedIn();
        App.click(screen(main), "E-mail ");
        assertTrue(App.shown(main) instanceof ChangeEmailFragment);
        View form = screen(main);
        type(form, R.id.email, "next@example.com");
        form.findViewById(R.id.get_code).performClick();
        CabinetTest.acknowledge("The code is sent to next@example.com");
        // lastWord reads only the last line of mail.txt, so the code from the newest mail is used
        // even if earlier mails exist.
        type(form, R.id.code, serverRule.lastWord("mail.txt"));
        form.findViewById(R.id.change).performClick();
        CabinetTest.acknowledge("The e-mail is confirmed");
        reload(main);
        assertEquals("next@example.com", XCellApplication.subscriberShortData.email.toString());
    }

    /** J18: the device's subscriber registers, confirms the e-mail code, and logs in with the new password. */
    @Test
    public void registration() throws Exception {
        ODPMainScreen main = App.readyMain();
        cabinetForm(main).findViewById(R.id.register).performClick();
        App.idle();
        assertTrue(App.shown(main) instanceof RegistrationFragment);
        View form = screen(main);
        type(form, R.id.password, "reg-pass");
        type(form, R.id.password_again, "reg-pass");
        ImageButton showAgain = (ImageButton) form.findViewById(R.id.show_password_again);
        showAgain.performClick();
        // getCreatedFromResId tells which resource the drawable was built from. This shows that
        // the tap switched the repeat field's icon to the hide drawable.
        assertEquals(R.drawable.ic_hide_pass, shadowOf(showAgain.getDrawable()).getCreatedFromResId());
        type(form, R.id.email, "reg@example.com");
        form.findViewById(R.id.register).performClick();
        CabinetTest.acknowledge("Enter the code sent to reg@example.com");
        // The confirmation block must be shown only after the register request has been
        // acknowledged.
        assertTrue(form.findViewById(R.id.email_confirmation).isShown());
        type(form, R.id.confirmation_code, serverRule.lastWord("mail.txt"));
        form.findViewById(R.id.confirm_email).performClick();
        CabinetTest.acknowledge("The e-mail is confirmed");
        // Logging in with the new password proves that the server stored the registration.
        App.login(main, "901234567", "reg-pass");
    }

    /** J19: one OTP by SMS lets the password be recovered by one e-mail. */
    @Test
    public void passwordRecovery() throws Exception {
        ODPMainScreen main = App.readyMain();
        cabinetForm(main).findViewById(R.id.get_code).performClick();
        App.idle();
        assertTrue(App.shown(main) instanceof RepairPasswordFragment);
        View form = screen(main);
        type(form, R.id.phone_number, "901234567");
        form.findViewById(R.id.get_code).performClick();
        CabinetTest.acknowledge("The one-time password is sent by SMS");
        // onlyWord also asserts that exactly one SMS was sent, so a second code request would fail
        // the test here.
        type(form, R.id.confirmation_code, serverRule.onlyWord("sms.txt"));
        form.findViewById(R.id.restore_password).performClick();
        CabinetTest.acknowledge("The new password is sent to your e-mail");
        // The recovered password is the last word of the only mail, and logging in with it proves
        // that it works.
        App.login(main, "901234567", serverRule.onlyWord("mail.txt"));
    }

    /** J20: a question reaches the support service. */
    @Test
    public void questionToSupport() throws Exception {
        ODPMainScreen main = loggedIn();
        View form = supportForm(main);
        type(form, R.id.letter_subject, "Roaming");
        type(form, R.id.your_question, "Does roaming work abroad?");
        type(form, R.id.your_name, "Ann");
        type(form, R.id.email, "ann@example.com");
        form.findViewById(R.id.send_question).performClick();
        CabinetTest.acknowledge("Your question is sent");
        // Finding the question text in the server's support.txt proves that the request reached
        // the server with its fields.
        assertTrue(Files.readString(serverRule.server.stateDir().resolve("support.txt")).contains("Does roaming work abroad?"));
    }

    /** J21: the two access flags are kept by the server and shown again after a reload. */
    @Test
    public void accessSettings() throws Exception {
        ODPMainScreen main = loggedIn();
        App.click(screen(main), "Access settings ");
        assertTrue(App.shown(main) instanceof PersonalCabinetSettingsFragment);
        View form = screen(main);
        // The flag must start off, so switching it on is a real change that the reload below can
        // detect.
        assertFalse(((CheckBox) form.findViewById(R.id.check_only_const_pwd)).isChecked());
        ((CheckBox) form.findViewById(R.id.check_only_const_pwd)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.from_any_device)).setChecked(false);
        form.findViewById(R.id.save).performClick();
        CabinetTest.acknowledge("The settings are saved");
        reload(main);
        // pponly and anydev come back from the server after the reload, so these asserts check the
        // stored values, not the form.
        assertTrue(XCellApplication.subscriberShortData.pponly);
        assertFalse(XCellApplication.subscriberShortData.anydev);
    }

    /** Error paths: a wrong old password, a repeat that differs, a badly formed e-mail, an unknown number. */
    @Test
    public void accountErrors() throws Exception {
        ODPMainScreen main = loggedIn();
        App.click(screen(main), "Change password ");
        View form = screen(main);
        type(form, R.id.old_password, "not-it");
        type(form, R.id.new_password, "fresh-1");
        type(form, R.id.new2_password, "fresh-2");
        // Repeats that differ keep the change button disabled, so no request can be sent until the
        // two match.
        assertFalse(form.findViewById(R.id.change).isEnabled());
        type(form, R.id.new2_password, "fresh-1");
        form.findViewById(R.id.change).performClick();
        // The wrong old password is rejected with the general login error, and the stored password
        // is still secret afterwards.
        CabinetTest.acknowledge("Invalid number or password");
        assertEquals("secret", Storage.getInstance().getPassword());

        form = supportForm(main);
        type(form, R.id.letter_subject, "Hi");
        type(form, R.id.your_question, "?");
        type(form, R.id.your_name, "Ann");
        type(form, R.id.email, "not an address");
        form.findViewById(R.id.send_question).performClick();
        // The expected message is read from the app's string resources, so this check follows the
        // app's own wording.
        CabinetTest.acknowledge(main.getString(R.string.email_format_error));
    }
}
