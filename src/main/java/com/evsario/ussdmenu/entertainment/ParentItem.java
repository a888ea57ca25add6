/*
 * Holds the base fields of a parent element nested inside another item.
 */
package com.evsario.ussdmenu.entertainment;

public class ParentItem extends BaseItem {
	public static final String XML_TAG = "PARENT";
	
	@Override
	protected String getXMLTag() {		
		return XML_TAG;
	}
}
