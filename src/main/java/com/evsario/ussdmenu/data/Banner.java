/*
 * Article variant that also carries an image reference and an always-show flag, both taken from
 * XML attributes.
 */
package com.evsario.ussdmenu.data;

public class Banner extends Article {
    public static final String XML_TAG = "banner";

    private static final String XML_ATTR_ALWAYSSHOW = "alwaysshow";
    private static final String XML_ATTR_IMAGE = "image";

    private int alwaysshow;
    private CharSequence image;

    @Override
    protected void parseAttribute(CharSequence localName, CharSequence value) {
        super.parseAttribute(localName, value);

        if (XML_ATTR_ALWAYSSHOW.contentEquals(localName)) {
            try {
                // Any parse failure, including non-numeric text, stores 0. For example, "1" or "2"
                // make isAlwaysShow true, while "0" or "yes" make it false.
                alwaysshow = Integer.parseInt(value.toString());
            } catch (Exception e) {
                alwaysshow = 0;
            }
        } else if (XML_ATTR_IMAGE.contentEquals(localName)) {
            image = value;
        }
    }

    public boolean isAlwaysShow() {
        return alwaysshow != 0;
    }

    @Override
    public String getHumanReadable() {
        StringBuilder sb = new StringBuilder(super.getHumanReadable());
        sb.append("alwaysshow = ").append(alwaysshow).append("\n");
        return sb.toString();
    }

    @Override
    public CharSequence getImage() {
        return image;
    }
}
