/*
 * Shows a dialog that turns a USSD or HTTP API menu command into a request the user can run.
 * setItem or setService stores the command and builds the content. Each [{...}] placeholder in the
 * command becomes a typed input field with an IndexTextWatcher, which rewrites the live
 * confirmation text and enables the accept buttons only when every field validates. The
 * mExecuteCommand listener puts the field values back into the command, then either dials a USSD
 * code through a call intent or runs an ExecuteCommandTask. Before running the task it asks for
 * the stored password when the group price exceeds the limit. Phone fields can be filled from the
 * contacts picker through a receiver registered on the owning activity.
 */
package com.evsario.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evsario.C;
import com.evsario.odp.cabinet.ExecuteCommandTask;
import com.evsario.odp.cabinet.Service;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.CommandGroupItem;
import com.evsario.ussdmenu.data.HTTPAPIItem;
import com.evsario.ussdmenu.data.MenuItem;
import com.evsario.ussdmenu.data.USSDItem;
import com.evsario.xcell.ODPMainScreen;
import com.evsario.xcell.UIUtils;
import com.evsario.xcell.XCellApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Fields and messages are appended to the content container on each setItem or setService call, so
 * a second call adds to the views left by the first.
 */
public class ExecuteCommandDialog extends Dialog {

    /**
     * Set by the show methods and left at 0 when an item has no command; a click then only
     * dismisses the dialog.
     */
    private int mAction;
    private static final int ACTION_SEND_USSD = 1;
    private static final int ACTION_SEND_HTTP_API = 2;
    /**
     * Log path given to setItem; it is passed to LogDB for USSD sends and reused as the task
     * description for HTTP API items.
     */
    private String mLogPath;
    private String mCommand;
    /**
     * Description handed to ExecuteCommandTask: the service description from setService, or the
     * log path for HTTP API items.
     */
    private String mDesc;
    private LinearLayout mContent;
    private Button mConfirmationButton;
    private ImageButton mImageButton;
    private Button mCancelButton;
    private ExecuteCommandTask.onEndListener mEndListener;
    /**
     * Confirmation text for USSD commands. Its tag holds the alternating literal/value array that
     * IndexTextWatcher edits. It is null in HTTP API flows, which use a local TextView.
     */
    private TextView message;
    /**
     * One Field per placeholder, in command order; substituteParameters relies on that order to
     * rebuild the command. Null until parseParameters runs.
     */
    private ArrayList<Field> mFields;
    /**
     * Set whenever mExecuteCommand runs, including the first USSD click, which only swaps in the
     * confirmation prompt.
     */
    private boolean mAcceptButtonClicked;
    private Activity activity;

    private View.OnClickListener mExecuteCommand = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mAcceptButtonClicked = true;
            String command = mCommand;
            // Placeholders are replaced with the current field text in a copy, leaving mCommand
            // unchanged so it can be rebuilt again.
            if (hasParameters())
                command = substituteParameters();
            switch (mAction) {
                case ACTION_SEND_USSD:
                    // USSD needs two clicks. The first replaces the message with the confirmation
                    // string and returns without dismissing. Only a click while that string is
                    // shown dials.
                    String s = getContext().getString(R.string.ussd_action_confirmation);
                    if (!message.getText().toString().equals(s)) {
                        message.setText(s);
                        return;
                    }
                    sendUSSD(command);
                    break;
                case ACTION_SEND_HTTP_API:
                    // The tag is the HTTPAPIItem that showHttpApiItem put on the text button. The
                    // image button carries no tag, so a click there passes null and skips the
                    // price check.
                    HTTPAPIItem item = (HTTPAPIItem) v.getTag();
                    sendHTTPAPIRequest(command, item);
                    break;
            }

            // Dismisses after either send; a price dialog opened by the HTTP path is shown
            // separately and stays up.
            dismiss();
        }
    };

    public boolean getIsAcceptButtonClicked()
    {
        return mAcceptButtonClicked;
    }

    public ExecuteCommandDialog(Activity act) {
        super(act);
        activity = act;
        // Views are built in the constructor, so setItem or setService can be called before
        // show().
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Centres the dialog; init has already stretched it to the full width.
        getWindow().getAttributes().gravity = Gravity.CENTER;
    }

    private void init() {
        // Must come before setContentView, because requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.execute_command_dialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        // The layout reuses framework ids: custom is the container that fields and messages are
        // added to, button1 is the text accept button, and button2 is the icon accept button.
        mContent = (LinearLayout) findViewById(android.R.id.custom);
        mConfirmationButton = (Button) findViewById(android.R.id.button1);
        mConfirmationButton.setTypeface(Storage.getInstance().getNormalTypeface());
        mCancelButton = (Button) findViewById(R.id.btnCancel);
        mCancelButton.setTypeface(Storage.getInstance().getNormalTypeface());
        // Cancel and the close icon both just dismiss, leaving mAcceptButtonClicked false so
        // callers can tell cancelling from accepting.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButtonCliecked();
            }
        });
        mImageButton = (ImageButton) findViewById(android.R.id.button2);
        ImageButton closeButton = (ImageButton) findViewById(android.R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButtonCliecked();
            }
        });
    }

    private void cancelButtonCliecked() {
        dismiss();
    }

    public void setEndListener(ExecuteCommandTask.onEndListener listener) {
        mEndListener = listener;
    }

    /**
     * The log path is stored first because showHttpApiItem copies it into mDesc. A MenuItem that
     * is neither USSDItem nor HTTPAPIItem leaves the content empty.
     */
    public void setItem(MenuItem ussdItem, String logPath) {
        mLogPath = logPath;
        if (ussdItem instanceof USSDItem) {
            showUssdItem((USSDItem) ussdItem);
        } else if (ussdItem instanceof HTTPAPIItem) {
            showHttpApiItem((HTTPAPIItem) ussdItem);
        }
    }

    /**
     * Always configures an HTTP API action for a cabinet service.
     */
    public void setService(Service service) {

        // An empty command title falls back to OK. A title starting with icon_ swaps the text
        // button for the matching icon. Any other title is used as the button text.
        if (TextUtils.isEmpty(service.getCmdTitle())) {
            mConfirmationButton.setText(R.string.ok_button);
        } else if (service.getCmdTitle().toString().startsWith("icon_")) {
            mImageButton.setImageResource(XCellApplication.getIconByCmdTitle(service.getCmdTitle().toString()));
            mImageButton.setOnClickListener(mExecuteCommand);
            mImageButton.setVisibility(View.VISIBLE);
            mConfirmationButton.setVisibility(View.GONE);
        } else
            mConfirmationButton.setText(service.getCmdTitle());

        // Both buttons start disabled. Here they are enabled only when there is nothing to fill
        // in; otherwise IndexTextWatcher enables them once every field validates.
        mConfirmationButton.setEnabled(false);
        mImageButton.setEnabled(false);
        mConfirmationButton.setOnClickListener(mExecuteCommand);
        mCommand = service.getCmd().toString();
        mAction = ACTION_SEND_HTTP_API;
        mDesc = service.getDesc(getContext().getString(R.string.deletePhoneNumber));
        // With parameters, no confirmation text is added and defaults are not reapplied. The
        // buttons therefore stay disabled until the user edits a field and all fields pass
        // isValid.
        if (hasParameters()) {
            parseParameters();
        } else {
            addHTTPApiConfirmationText();
            mConfirmationButton.setText(R.string.yes);
            mConfirmationButton.setEnabled(true);
            // Hides Cancel when the text button is hidden in favour of the icon, so only the icon
            // button remains.
            mCancelButton.setVisibility(mConfirmationButton.getVisibility());
            mImageButton.setEnabled(true);
        }
    }

    private void showUssdItem(USSDItem ussdItem) {
        // The title comes from the item, else from a CommandGroupItem parent's command title, else
        // a default. Here it only decides whether the icon button replaces the text button.
        CharSequence title = getContext().getText(R.string.default_command_title);
        if (!TextUtils.isEmpty(ussdItem.getTitle()))
            title = ussdItem.getTitle();
        else if (ussdItem.getParent() != null && ussdItem.getParent() instanceof CommandGroupItem && !TextUtils.isEmpty(((CommandGroupItem) ussdItem.getParent()).getCommandTitle()))
            title = ((CommandGroupItem) ussdItem.getParent()).getCommandTitle();
        if (!TextUtils.isEmpty(title) && title.toString().startsWith("icon_")) {
            mImageButton.setImageResource(XCellApplication.getIconByCmdTitle(title.toString()));
            mImageButton.setOnClickListener(mExecuteCommand);
            mImageButton.setVisibility(View.VISIBLE);
            mConfirmationButton.setVisibility(View.GONE);
        }
        // The text button always reads CONTINUE for USSD, even when hidden. Passing null drops any
        // text transformation, such as all-caps, so the string shows as written.
        mConfirmationButton.setText(R.string.CONTINUE);
        mConfirmationButton.setTransformationMethod(null);
        mConfirmationButton.setEnabled(false);
        mImageButton.setEnabled(false);
        mConfirmationButton.setOnClickListener(mExecuteCommand);
        // Without a USSD string no command, action or message is set up, and both buttons stay
        // disabled.
        if (!TextUtils.isEmpty(ussdItem.getUSSD())) {
            mCommand = ussdItem.getUSSD().toString();
            mAction = ACTION_SEND_USSD;

            if (hasParameters()) {
                parseParameters();
            } else {
                mConfirmationButton.setEnabled(true);
                mImageButton.setEnabled(true);
            }
            // Order matters. Fields and their watchers exist first, then the message the watchers
            // update, then defaults are set again so each watcher fills its slot and validation
            // runs.
            addConfirmationText();
            applyDefaultValues();
        }
    }

    private void showHttpApiItem(HTTPAPIItem ussdItem) {
        CharSequence title = getContext().getText(R.string.default_command_title);
        if (!TextUtils.isEmpty(ussdItem.getTitle()))
            title = ussdItem.getTitle();
        else if (ussdItem.getParent() != null && ussdItem.getParent() instanceof CommandGroupItem && !TextUtils.isEmpty(((CommandGroupItem) ussdItem.getParent()).getCommandTitle()))
            title = ((CommandGroupItem) ussdItem.getParent()).getCommandTitle();

        // Unlike the USSD case, the text button shows the title itself, and there is no icon
        // branch.
        mConfirmationButton.setText(title);
        mConfirmationButton.setEnabled(false);
        mConfirmationButton.setOnClickListener(mExecuteCommand);
        // The tag lets mExecuteCommand recover the item for the price check.
        mConfirmationButton.setTag(ussdItem);
        // HTTP API requests use the log path as their task description.
        mDesc = mLogPath;

        if (!TextUtils.isEmpty(ussdItem.getUSSD())) {
            mCommand = ussdItem.getUSSD().toString();
            mAction = ACTION_SEND_HTTP_API;
            // Parameterised requests get no confirmation message. Reapplying defaults fires the
            // watchers, so the button is enabled at once when the defaults are valid.
            if (hasParameters()) {
                parseParameters();
                applyDefaultValues();
            } else {
                addHTTPApiConfirmationText();
                mConfirmationButton.setText(R.string.yes);
                mConfirmationButton.setEnabled(true);
                mCancelButton.setVisibility(mConfirmationButton.getVisibility());
            }
        }
    }

    /**
     * Scans mCommand left to right for [{...}] placeholders and creates a Field for each, holding
     * the inner text and the span it covers. An unmatched [{ or }] ends the scan, and the rest
     * stays literal. For *100*[{a}]# the field gets params a, start 5 and end 10, the index just
     * past }].
     */
    private void parseParameters() {
        mFields = new ArrayList<Field>();
        int searchFrom = 0;
        int index = 1;
        while (searchFrom < mCommand.length()) {
            int startIdx = mCommand.indexOf("[{", searchFrom);
            if (startIdx == -1)
                break;
            int endIdx = mCommand.indexOf("}]", startIdx);
            if (endIdx == -1)
                break;
            endIdx += 2;
            Field f = new Field(mCommand.substring(startIdx + 2, endIdx - 2), startIdx, endIdx);
            f.getEditText().addTextChangedListener(new IndexTextWatcher(index));
            f.getEditText().setTag(index);
            mContent.addView(f.getEditor());
            mFields.add(f);
            searchFrom = endIdx;
            // Watcher indices run 1, 3, 5 because addConfirmationText's array keeps literal pieces
            // at even slots and parameter values at odd slots.
            index += 2;
        }

    }

    /**
     * Builds the USSD confirmation message. Each placeholder becomes %s, and the message first
     * shows all parameters empty. The literal pieces are stored in a tag array interleaved with
     * empty value slots. For *100*[{a}]*[{b}]# the format is *100*%s*%s#, the pieces are *100*, *
     * and #, and the tag becomes [*100*, , *, , #], whose slots 1 and 3 the watchers fill.
     */
    private void addConfirmationText() {
        message = (TextView)getLayoutInflater().inflate(R.layout.execute_command_dialog_text, mContent, false);
        message.setTypeface(Storage.getInstance().getNormalTypeface());
        String formattedCommand = mCommand;
        int countParameters = 0;
        while (formattedCommand.contains("[{")) {
            formattedCommand = formattedCommand.substring(0, formattedCommand.indexOf("[{"))
                    + "%s" + formattedCommand.substring(formattedCommand.indexOf("}]") + 2);
            countParameters++;
        }
        String[] emptyParams = new String[countParameters];
        Arrays.fill(emptyParams, "");
        message.setText(getContext().getString(R.string.dialog_send_ussd_confirmation_message,
                String.format(formattedCommand, emptyParams)));
        Queue<String> splittedCommand = new LinkedList<String>(Arrays.asList(formattedCommand.split("%s")));
        String[] paramsArray = new String[splittedCommand.size() + countParameters];
        for (int i = 0; i < paramsArray.length; i++) {
            if (i%2 == 0)
                paramsArray[i] = splittedCommand.poll();
            else
                paramsArray[i] = "";
        }
        // A null tag marks a command without placeholders, and IndexTextWatcher then leaves the
        // message alone.
        if (!formattedCommand.equals(mCommand)) message.setTag(paramsArray);
        else message.setTag(null);

        mContent.addView(message);
    }

    /**
     * The view is held only locally, so IndexTextWatcher never rewrites it.
     */
    private void addHTTPApiConfirmationText() {
        TextView message = (TextView)getLayoutInflater().inflate(R.layout.execute_command_dialog_text, mContent, false);
        message.setTypeface(Storage.getInstance().getNormalTypeface());
        message.setText(getContext().getString(R.string.dialog_confirm_send_request));
        mContent.addView(message);
    }

    /** Sets each field's default again now that its watcher and the confirmation text exist. */
    private void applyDefaultValues() {
        // Null when the command had no placeholders.
        if (mFields == null)
            return;
        for (Field f : mFields)
            f.getEditText().setText(f.getDefaultValue());
    }

    /**
     * Looks only for the opening marker; parseParameters also needs a matching }] before it
     * creates a field.
     */
    private boolean hasParameters() {
        return !TextUtils.isEmpty(mCommand) && mCommand.contains("[{");
    }

    /**
     * Copies the literal text between field spans and puts each field's current text in place of
     * its span. For *100*[{a}]# with span 5 to 10 and input 123, the result is *100*123#. Relies
     * on mFields being in ascending position order, as parseParameters builds it.
     */
    private String substituteParameters() {
        StringBuilder sb = new StringBuilder();
        int lastEnd = 0;
        for (Field f : mFields) {
            sb.append(mCommand.substring(lastEnd, f.getStartPosition()));
            sb.append(f.getEditText().getText());
            lastEnd = f.endPosition;
        }
        if (lastEnd < mCommand.length())
            sb.append(mCommand.substring(lastEnd));
        return sb.toString();
    }

    /**
     * Dials the code through ACTION_CALL; Uri.encode escapes characters such as # that a tel URI
     * would otherwise read as syntax. The log entry is written only after the activity starts. Any
     * failure, including a missing call permission, is caught and shown as a toast.
     */
    private void sendUSSD(String cmd) {
        try{
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:"+Uri.encode(cmd)));
            getContext().startActivity(callIntent);
            LogDB.sendUSSD(mLogPath, cmd);
        }
        catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.service_request_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void sendHTTPAPIRequest(final String command, final HTTPAPIItem item) {
        // The price check applies only when the item belongs to a CommandGroupItem and a password
        // is stored. Otherwise, or when the price is within the limit, the task runs at once.
        if (item != null && item.getParent() instanceof CommandGroupItem && !TextUtils.isEmpty(Storage.getInstance().getPassword())) {
            final CommandGroupItem parent = (CommandGroupItem) item.getParent();
            if (parent.getPrice() > Storage.getInstance().getPriceLimit()) {
                PriceConfirmationDialog dialog = new PriceConfirmationDialog(getContext());
                dialog.setMessageText(getContext().getResources().getString(R.string.price_confirm_message, parent.getTitle(), parent.getPrice()));
                dialog.setListener(new PriceConfirmationDialog.OnActionsListener() {
                    @Override
                    public void onAccept(String password) {
                        // A wrong password shows a failure toast and calls this method again,
                        // which opens a fresh price dialog for another attempt.
                        if (password.equals(Storage.getInstance().getPassword())) {
                            new ExecuteCommandTask(getContext(), command, mDesc, mEndListener).execute();
                        } else {
                            UIUtils.toast(getContext(), R.string.change_password_result_fail);
                            sendHTTPAPIRequest(command, item);
                        }
                    }
                });
                dialog.show();
                return;
            }
        }

        new ExecuteCommandTask(getContext(), command, mDesc, mEndListener).execute();
    }

    private class Field {
        public static final int TYPE_PHONE = 1;
        public static final int TYPE_DECIMAL = 2;
        public static final int TYPE_INTEGER = 3;
        public static final int TYPE_CHARACTER = 4;

        private int startPosition;
        private int endPosition;
        private String key;
        private String hint;
        private String defaultValue;
        private int type = TYPE_CHARACTER;
        private View editor;

        /**
         * Bounds default to the full int range, so a missing limit never rejects input. For phone
         * and text fields they limit the length; for numbers, the value.
         */
        private int min = Integer.MIN_VALUE;
        private int max = Integer.MAX_VALUE;

        Field(String params, int start, int end) {
            startPosition = start;
            endPosition = end;
            // Java's split drops trailing empty strings, so a spec ending in an empty default
            // simply has fewer parts.
            String[] fields = params.split("\\|");
            if (fields.length > 0)
                key = fields[0];
            if (fields.length > 1)
                hint = fields[1];
            if (fields.length > 2) {
                if ("N".equals(fields[2]))
                    type = TYPE_PHONE;
                else if ("D".equals(fields[2]))
                    type = TYPE_DECIMAL;
                else if ("I".equals(fields[2]))
                    type = TYPE_INTEGER;
                else if ("A".equals(fields[2]))
                    type = TYPE_CHARACTER;
                else type = TYPE_CHARACTER;
            }
            // isDigitsOnly rejects signs, so negative bounds cannot be set. An empty part passes
            // isDigitsOnly but fails parseInt, as does a number beyond int range, and the catch
            // keeps the default bound. amount|Amount|I|1|500|10 gives an integer field from 1 to
            // 500 with default 10.
            if (fields.length > 3 && TextUtils.isDigitsOnly(fields[3])) {
                try {
                    min = Integer.parseInt(fields[3]);
                } catch (NumberFormatException e) {
                }
            }
            if (fields.length > 4 && TextUtils.isDigitsOnly(fields[4])) {
                try {
                    max = Integer.parseInt(fields[4]);
                } catch (NumberFormatException e) {
                }
            }
            if (fields.length > 5) {
                defaultValue = fields[5];
            }
            // Called last because the editor reads the hint, type and default.
            createEditor();
        }

        private void createEditor() {
            EditText et;
            // Phone fields use a layout with an address-book button beside the text box; other
            // types inflate a bare EditText.
            if (getType() != TYPE_PHONE) {
                editor = getLayoutInflater().inflate(R.layout.execute_command_dialog_editor, mContent, false);
                et = (EditText) editor;
            } else {
                editor = getLayoutInflater().inflate(R.layout.execute_command_dialog_editor_with_action, mContent, false);
                et = (EditText)editor.findViewById(R.id.text);
                ImageButton icon = (ImageButton)editor.findViewById(com.evsario.odp.sync.R.id.icon);
                icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_addressbook));
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The receiver is registered on each click after the picker launches, and
                        // it unregisters itself once a pick broadcast arrives. On API 33 and later
                        // it is registered as not exported, so other apps cannot deliver to it.
                        pickContact();
                        IntentFilter filter = new IntentFilter(C.ACTION_CONTACT_PICKED);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            activity.registerReceiver(contactsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            activity.registerReceiver(contactsReceiver, filter);
                        }
                    }
                });
            }
            // The default is set before any watcher is attached, so it triggers no validation;
            // applyDefaultValues sets it again later.
            et.setText(getDefaultValue());
            et.setHint(getHint());
            et.setTypeface(Storage.getInstance().getNormalTypeface());

            // Input type only picks the keyboard; acceptance is decided by isValid.
            switch (getType()) {
                case TYPE_PHONE:
                    et.setInputType(InputType.TYPE_CLASS_PHONE);
                    break;
                case TYPE_DECIMAL:
                    et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    break;
                case TYPE_INTEGER:
                    et.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case TYPE_CHARACTER:
                    et.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
            }
        }

        private void pickContact() {
            Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            // The result goes to the owning activity under ODPMainScreen.ACTIVITY_CONTACT. The
            // dialog gets the number only through the C.ACTION_CONTACT_PICKED broadcast.
            activity.startActivityForResult(i, ODPMainScreen.ACTIVITY_CONTACT);
        }

        public int getStartPosition() {
            return startPosition;
        }

        public int getEndPosition() {
            return endPosition;
        }

        public String getKey() {
            return key;
        }

        public String getHint() {
            return hint;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public int getType() {
            return type;
        }

        public View getEditor() {
            return editor;
        }

        /**
         * A plain editor is the EditText itself; the phone layout wraps it, so it is found by id.
         */
        public EditText getEditText() {
            if (editor instanceof EditText)
                return (EditText) editor;
            return (EditText)editor.findViewById(R.id.text);
        }

        /**
         * Reads the field's current text, not its default.
         */
        public boolean isValid() {
            switch (getType()) {
                case TYPE_CHARACTER:
                    return checkCharacters();
                case TYPE_DECIMAL:
                    return checkDecimal();
                case TYPE_INTEGER:
                    return checkInteger();
                case TYPE_PHONE:
                    return checkPhone();
            }
            return true;
        }

        /**
         * Empty input is always invalid for numbers. The parsed double is compared with the int
         * bounds, so with bounds 1 and 500 the text 0.5 fails and 12.75 passes.
         */
        private boolean checkDecimal() {
            if (!TextUtils.isEmpty(getEditText().getText())) {
                double value;
                try {
                    value = Double.parseDouble(getEditText().getText().toString());
                } catch (NumberFormatException e) {
                    return false;
                }
                return value >= min && value <= max;
            }

            return false;
        }

        private boolean checkInteger() {
            if (!TextUtils.isEmpty(getEditText().getText())) {
                int value;
                try {
                    value = Integer.parseInt(getEditText().getText().toString());
                } catch (NumberFormatException e) {
                    return false;
                }
                return value >= min && value <= max;
            }
            return false;
        }

        /**
         * Every character must pass PhoneNumberUtils.isDialable, and min and max bound the length,
         * not the value: with 9 and 12, an 8-digit entry fails. Empty input is valid only when no
         * minimum was given, leaving min at Integer.MIN_VALUE.
         */
        private boolean checkPhone() {
            CharSequence s = getEditText().getText();
            if (!TextUtils.isEmpty(s)) {
                for (int i = 0; i < s.length(); i++) {
                    if (!PhoneNumberUtils.isDialable(s.charAt(i)))
                        return false;
                }
                return s.length() >= min && s.length() <= max;
            }
            return min < 0;
        }

        /**
         * Same length rule as phone numbers, without the character check.
         */
        private boolean checkCharacters() {
            CharSequence s = getEditText().getText();
            if (!TextUtils.isEmpty(s))
                return s.length() >= min && s.length() <= max;
            return min < 0;
        }
    }

    /**
     * Links one field's edits to its odd slot in the confirmation tag array and revalidates every
     * field after each change.
     */
    private class IndexTextWatcher implements TextWatcher {
        private final int index;

        public IndexTextWatcher(int index) {
            this.index = index;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Skipped in HTTP API flows and for commands without placeholders, where there is no
            // message or no tag array.
            if (message != null && message.getTag() != null) {
                String[] paramsArray = (String[])(String[])message.getTag();
                paramsArray[index] = s.toString();
                message.setTag(paramsArray);
                // Joining the array rebuilds the command with the current values: [*100*, 12, *,
                // 3, #] reads *100*12*3#.
                String messageText = TextUtils.join("", paramsArray);
                message.setText(getContext().getString(R.string.dialog_send_ussd_confirmation_message,
                        messageText));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both buttons are disabled first, so a single invalid field keeps them off; only a
            // full pass over mFields turns them back on.
            mConfirmationButton.setEnabled(false);
            mImageButton.setEnabled(false);
            for (Field f : mFields) {
                if (!f.isValid())
                    return;
            }
            mConfirmationButton.setEnabled(true);
            mImageButton.setEnabled(true);
        }
    }

    /**
     * Strips everything but digits from the picked number, so +12 345-67 becomes 1234567. It
     * writes the result into every phone field, not just the one whose icon was tapped.
     */
    private final BroadcastReceiver contactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (C.ACTION_CONTACT_PICKED.equals(intent.getAction())) {
                String number = intent.getStringExtra(C.DATA);
                if (number != null && mFields != null) {
                    number = number.replaceAll("[^\\d]", "");
                    for (Field f : mFields) {
                        if (f.getType() == Field.TYPE_PHONE) {
                            f.getEditText().setText(number);
                        }
                    }
                }

                // Unregistered after the first matching broadcast, so each picker launch registers
                // it again.
                activity.unregisterReceiver(this);
            }
        }
    };
    /**
     * Also unregisters when the dialog leaves the window. Unregistering a receiver that is not
     * registered throws IllegalArgumentException, which the empty catch absorbs. That happens when
     * the picker was never used or the receiver already removed itself.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (activity != null) {
            try {
                activity.unregisterReceiver(contactsReceiver);
            } catch (Exception e) {}
        }
    }
}
