/*
 * A Category is a container item whose body can hold nested items of any recognized kind, kept in
 * document order. Its page and pages attributes give its position in a paged listing.
 */
package com.evsario.ussdmenu.entertainment;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Category extends BaseItem {
	
	public static final String XML_TAG = "CATEGORY";
	
	private static final String XML_ATTR_PAGES = "pages";
	private static final String XML_ATTR_PAGE = "page";
	
	/**
	 * Both default to 1 when the attribute is absent.
	 */
	private int page = 1;
	private int pageCount = 1;
	
	private List<BaseItem> items = new ArrayList<BaseItem>();
		
	@Override
	protected String getXMLTag() {		
		return XML_TAG;
	}

	
	@Override
	protected void parseAttribute(String name, String value) {
		super.parseAttribute(name, value);
		
		if (XML_ATTR_PAGE.equalsIgnoreCase(name)) {
			try {
				this.page = Integer.parseInt(value);	
			} catch (NumberFormatException e) {
				// A non-numeric value such as page="x" falls back to 1 and is logged.
				this.page = 1;
				Log.e(XML_TAG, Log.getStackTraceString(e));
			}    		
    	} else if(XML_ATTR_PAGES.equalsIgnoreCase(name)) {
    		try {
    			pageCount = Integer.parseInt(value);	
			} catch (NumberFormatException e) {
				pageCount = 1;
				Log.e(XML_TAG, Log.getStackTraceString(e));
			}			
    	} 		
	} 

	@Override
	protected void parseTag(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		super.parseTag(parser);
		// super.parseTag may already have consumed the element and moved off its start tag. Only a
		// tag that is still open is tried as a child item, and unknown names give null and are
		// dropped.
		if(parser.getEventType() == XmlPullParser.START_TAG) {
        	BaseItem item = parseItem(parser);
        	if(item != null) {
        		getItemsList().add(item);
        	}
        }
    	
	}
	
	private List<BaseItem> getItemsList() {
		if(items == null) {
			items = new ArrayList<BaseItem>();
		}
		return items;
	}	
	
	public int getItemsCount(){
		return items != null ? items.size() : 0;
	}
	
	public BaseItem getItem(int index) {
		BaseItem item = null;
		
		if(items != null && index < items.size() && index >= 0) {
			item = items.get(index);
		}
		return item;
	}
	
	/**
	 * Returns the first match in document order. Items without an id attribute have id 0, so
	 * getItemById(0) can return one of them.
	 */
	public BaseItem getItemById(int id) {		
		if(items != null) {
			for(BaseItem item : items) {
				if(item.getId() == id) {
					return item;
				}
			}
		}
		return null;
	}
	
	public int getPage()
    {
    	return page;    	
    }
    
    public int getPageCount()
    {
    	return pageCount;    	
    }
    
}
