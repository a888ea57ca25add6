/*
 * Parsed like a category, with paging and nested items. It also keeps the value of its query
 * attribute, which getQueryString returns.
 */
package com.evsario.ussdmenu.entertainment;

public class SearchResult extends Category {
    public static final String XML_TAG = "search";
    private static final String XML_ATTR_QUERY = "query";

    private String query;

    @Override
    protected String getXMLTag() {
        return XML_TAG;
    }

    @Override
    protected void parseAttribute(String name, String value) {
        super.parseAttribute(name, value);

        if (XML_ATTR_QUERY.equalsIgnoreCase(name)) {
            query = value;
        }
    }

    public String getQueryString() {
        return query;
    }
}
