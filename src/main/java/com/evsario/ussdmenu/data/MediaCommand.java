/*
 * A leaf menu item for a media link: a file link, a command title and a media type code, read from
 * attributes or given to the constructor. Its XML_TAG is "link", the same tag name Link uses.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class MediaCommand extends MenuItem
{
    /**
     * Media type codes; values outside 0 to 4 read from XML are kept as they are.
     */
    public static final int MEDIA_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TYPE_OTHER = 1;
    public static final int MEDIA_TYPE_MUSIC = 2;
    public static final int MEDIA_TYPE_VIDEO = 3;
    public static final int MEDIA_TYPE_PICTURE = 4;
    public static final String XML_TAG = "link";
    private static final String XML_ATTR_LINK = "link";
    private static final String XML_ATTR_COMMAND_TITLE = "commandtitle";
    private static final String XML_ATTR_MEDIA_TYPE = "mediatype";
    private CharSequence link;
    private CharSequence commandTitle;
    private int mediaType;

    public MediaCommand() {
    }

    /**
     * Fills the fields directly without attribute parsing; fileUrl becomes the link.
     */
    public MediaCommand(CharSequence commandTitle, CharSequence fileUrl, int mediaType)
    {
        this.link = fileUrl;
        this.commandTitle = commandTitle;
        this.mediaType = mediaType;
    }

    @Override
    public Intent getIntent(Context context)
    {
        return null;
    }

    @Override
    protected void parseAttribute(CharSequence attrName, CharSequence attrValue)
    {
        super.parseAttribute(attrName, attrValue);

        if (XML_ATTR_LINK.contentEquals(attrName)) {
            link = attrValue;
        } else if (XML_ATTR_COMMAND_TITLE.contentEquals(attrName)) {
            commandTitle = attrValue;
        } else if (XML_ATTR_MEDIA_TYPE.contentEquals(attrName)) {
            // Digit-only text is parsed, and anything with a sign, space or letter gives
            // MEDIA_TYPE_UNKNOWN. The catch covers text isDigitsOnly accepts but parseInt rejects:
            // the empty string, and digit strings too large for an int such as "99999999999".
            try {
                if (TextUtils.isDigitsOnly(attrValue)) {
                    mediaType = Integer.parseInt(attrValue.toString());
                } else {
                    mediaType = MEDIA_TYPE_UNKNOWN;
                }
            } catch (NumberFormatException nfe) {
                mediaType = MEDIA_TYPE_UNKNOWN;
            }
        }
    }

    @Override
    public boolean isLeaf()
    {
        return true;
    }

    public CharSequence getLink()
    {
        return link;
    }

    public CharSequence getCommandTitle()
    {
        return commandTitle;
    }

    public int getMediaType()
    {
        return mediaType;
    }

    public String getHumanReadable()
    {
        StringBuilder sb = new StringBuilder(super.getHumanReadable());

        // Appends link, commandTitle and mediaType after the base class text.
        sb.append("link = ").append(link).append("\n");
        sb.append("commandTitle = ").append(commandTitle).append("\n");
        sb.append("mediaType = ").append(mediaType).append("\n");

        return sb.toString();
    }

    @Override
    public boolean isMatch(CharSequence filterString)
    {
        return false;
    }
}
