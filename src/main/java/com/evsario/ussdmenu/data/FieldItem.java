/*
 * Describes one user input field of a menu, filled from XML attributes: its key, input kind,
 * bounds, default and number of decimals. parseAttribute fills these as the parser reports each
 * attribute. The UI side can then ask for the keyboard input type, layout and hint, check typed
 * text with isValid, keep it with setCurrentValue and persist it with saveCurrentValue. Saved
 * values live in the app's default shared preferences under an entry derived from the key, and
 * getLastValue reads them back, falling back to the default.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;

import com.evsario.ussdmenu.R;
import com.evsario.xcell.XCellApplication;

import java.util.Locale;

public class FieldItem extends MenuItem
{
    public static final String XML_TAG = "field";
    private static final String XML_ATTR_KEY = "key";
    /**
     * Identifies the field; fields with equal keys read and write the same stored preference
     * entry.
     */
    private CharSequence key;

    private static final String XML_ATTR_TYPE = "type";
    public final static int FIELD_TYPE_UNKNOWN = -1;
    public final static int FIELD_TYPE_INTEGER = 1;
    public final static int FIELD_TYPE_PHONE = 2;
    public final static int FIELD_TYPE_DECIMAL = 3;
    public final static int FIELD_TYPE_SYMBOL = 4;
    /**
     * Set only by the type attribute; without one it stays 0, which matches none of the FIELD_TYPE
     * constants, so the switches below treat it as unknown.
     */
    private int fieldType;

    private static final String XML_ATTR_MIN = "min";
    /**
     * For integer and decimal fields min and max bound the whole-number value; for phone fields
     * they bound the number of characters. Both are 0 when their attribute is absent.
     */
    private long min;
    private static final String XML_ATTR_MAX = "max";
    private long max;
    private static final String XML_ATTR_DEFAULT = "default";
    private CharSequence def;
    private static final String XML_ATTR_DECIMALS = "decimals";
    /**
     * Largest count of digits allowed after the point; when absent it is 0, so "5." still passes
     * the length test but "5.0" does not.
     */
    private int decimals;
    /**
     * Sentinel held until a valid value is set, and put back whenever an invalid one is given;
     * isValid() tests for this exact object.
     */
    private CharSequence currentValue = INVALID_CURRENT_VALUE;
    private final static String INVALID_CURRENT_VALUE = "???";

    @Override
    protected void parseAttribute(CharSequence attrName, CharSequence attrValue)
    {
        super.parseAttribute(attrName, attrValue);

        if (XML_ATTR_KEY.contentEquals(attrName)) {
            key = attrValue;
        } else if (XML_ATTR_MIN.contentEquals(attrName)) {
            min = getLong(attrValue);
        } else if (XML_ATTR_MAX.contentEquals(attrName)) {
            max = getLong(attrValue);
        } else if (XML_ATTR_DEFAULT.contentEquals(attrName)) {
            def = attrValue;
        } else if (XML_ATTR_DECIMALS.contentEquals(attrName)) {
            decimals = (int)getLong(attrValue);
        } else if (XML_ATTR_TYPE.contentEquals(attrName)) {
            // Maps the one-letter codes N, I, D and A to phone, integer, decimal and symbol;
            // lowercase letters and any other text give FIELD_TYPE_UNKNOWN.
            fieldType = "N".contentEquals(attrValue) ? FIELD_TYPE_PHONE : "I".contentEquals(attrValue) ? FIELD_TYPE_INTEGER
                       : "D".contentEquals(attrValue) ? FIELD_TYPE_DECIMAL : "A".contentEquals(attrValue) ? FIELD_TYPE_SYMBOL : FIELD_TYPE_UNKNOWN;
        }
    }

    public FieldItem() {
    }

    /**
     * Returns 0 for null, empty, non-numeric or out-of-range text, so a malformed min, max or
     * decimals attribute reads as 0.
     */
    private long getLong(CharSequence value)
    {
        long result = 0;
        try {
            result = Long.parseLong(value.toString());
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * The value last saved for this field's key, or the field's default before any was saved.
     */
    public String getLastValue()
    {
        // With nothing saved and no default attribute the result is the empty string.
        return PreferenceManager.getDefaultSharedPreferences(XCellApplication.getInstance())
                .getString(getPreferenceKey(), def == null ? "" : def.toString());
    }

    private String getPreferenceKey()
    {
        return XCellApplication.getInstance().getString(com.evsario.odp.data.R.string.preferences_field_value, key);
    }

    public CharSequence getKey()
    {
        return key;
    }

    public int getType()
    {
        return fieldType;
    }

    public long getMin()
    {
        return min;
    }

    public long getMax()
    {
        return max;
    }

    public CharSequence getDefault()
    {
        return def;
    }

    public int getDecimals()
    {
        return decimals;
    }

    public int getInputType()
    {
        final int result;
        // Symbol fields fall through to plain text input, the same as unknown ones.
        switch (getType()) {
            case FIELD_TYPE_INTEGER:
                result = InputType.TYPE_CLASS_NUMBER;
                break;
            case FIELD_TYPE_PHONE:
                result = InputType.TYPE_CLASS_PHONE;
                break;
            case FIELD_TYPE_DECIMAL:
                result = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case FIELD_TYPE_UNKNOWN:
            default:
                result = InputType.TYPE_CLASS_TEXT;
                break;
        }
        return result;
    }

    public boolean isValid(CharSequence value)
    {
        final boolean result;
        // Symbol and unknown fields accept any text; only numeric and phone fields are checked.
        switch (getType()) {
            case FIELD_TYPE_INTEGER:
            case FIELD_TYPE_DECIMAL:
                result = checkNumber(value);
                break;
            case FIELD_TYPE_PHONE:
                result = checkPhone(value);
                break;
            case FIELD_TYPE_UNKNOWN:
            default:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Reduces the text to a whole number and tests it against min and max inclusive. With decimals
     * 2, min 1 and max 10, "9.25" passes the length test (4 - 1 = 3, not above 3), and its
     * fraction 25 is above 0, so 9 becomes 10 and passes. "10.5" becomes 11 and fails, and "9.255"
     * fails on length. Text that is not a number reads as 0 and is judged like 0.
     */
    private boolean checkNumber(CharSequence value)
    {
        boolean result = false;

        final String val = value.toString();
        final int pointPosition = val.indexOf('.');
        long longVal;

        if (pointPosition > -1) { // if there a decimal point

            longVal = getLong(value.subSequence(0, pointPosition)); // get a whole number

            // if a decimals number greater than allowed then get out
            if ((val.length() - pointPosition) > getDecimals() + 1) return false;

            // if decimals are not empty
            if (getLong(value.subSequence(pointPosition + 1, value.length())) > 0) {
                // round away from zero; the sign comes from the text, as "-0" reads as 0
                longVal += val.startsWith("-") ? -1 : 1;
            }
        } else {
            longVal = getLong(value);
        }

        if (longVal >= getMin() && longVal <= getMax()) {
            result = true;
        }

        return result;
    }

    /**
     * Accepts the text only if every character is dialable per PhoneNumberUtils and its length
     * lies within min..max inclusive. With min 3 and max 15, "+380" passes while "12a" fails on
     * the letter; empty text passes only when min is 0 or less.
     */
    private boolean checkPhone(CharSequence value)
    {
        boolean result = false;

        final int length = value.length();
        for (int n = 0; n < length; n++) {
            if (!PhoneNumberUtils.isDialable(value.charAt(n))) {
                return result;
            }
        }

        if (length >= getMin() && length <= getMax()) {
            result = true;
        }

        return result;
    }

    /**
     * Gives R.layout.field for the four known types and -1 otherwise, including a field with no
     * type attribute.
     */
    public int getResourceLayout()
    {
        final int result;

        switch (getType()) {
            case FIELD_TYPE_INTEGER:
            case FIELD_TYPE_PHONE:
            case FIELD_TYPE_DECIMAL:
            case FIELD_TYPE_SYMBOL:
                result = R.layout.field;
                break;
            case FIELD_TYPE_UNKNOWN:
            default:
                result = -1;
        }

        return result;
    }

    /**
     * Stores the value only when isValid accepts it; otherwise the sentinel replaces any earlier
     * valid value.
     */
    public void setCurrentValue(CharSequence value)
    {
        if (isValid(value)) {
            currentValue = value;
        } else {
            currentValue = INVALID_CURRENT_VALUE;
        }
    }

    public boolean isValid()
    {
        // Compares by reference, so this is false until a valid value has been set and after any
        // rejected one.
        return currentValue != INVALID_CURRENT_VALUE;
    }

    public CharSequence getCurrentValue()
    {
        return currentValue;
    }

    public CharSequence getHint()
    {
        // Builds, for example, "Amount (1-100)" for title Amount with min 1 and max 100; numbers
        // follow the default locale.
        return String.format(Locale.getDefault(), "%s (%d-%d)", getTitle(), getMin(), getMax());
    }

    @Override
    public Intent getIntent(Context context)
    {
        return null;
    }

    public void saveCurrentValue()
    {
        // Writes under the same entry getLastValue reads; commit writes to storage before
        // returning.
        PreferenceManager.getDefaultSharedPreferences(XCellApplication.getInstance()).edit()
                .putString(getPreferenceKey(), currentValue.toString()).commit();
    }

    public String getHumanReadable()
    {
        // Appends this field's attributes, one name = value per line, after the text from the base
        // class.
        StringBuilder sb = new StringBuilder(super.getHumanReadable());

        sb.append("key = ").append(key).append("\n");
        sb.append("fieldType = ").append(fieldType).append("\n");
        sb.append("min = ").append(min).append("\n");
        sb.append("max = ").append(max).append("\n");
        sb.append("def = ").append(def).append("\n");
        sb.append("decimals = ").append(decimals).append("\n");
        sb.append("currentValue = ").append(currentValue).append("\n");

        return sb.toString();
    }
}
