/*
 * A content card read from an item element, adding no fields.
 */
package com.evsario.ussdmenu.entertainment;

public class Other extends ContentCard {	
	public static final String XML_TAG = "item";
	
	@Override
	protected String getXMLTag() {		
		return XML_TAG;
	}
	

	
}
