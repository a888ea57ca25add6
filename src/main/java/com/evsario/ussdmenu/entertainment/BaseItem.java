/*
 * Builds a tree of menu items from an XML stream with a pull parser. parseContent moves the parser
 * to the first element and hands it to parseItem, which picks a subclass by tag name and runs that
 * instance's parse. parse reads attributes through parseAttribute, then walks the element body and
 * passes each start tag to parseTag, which subclasses extend; container subclasses call parseItem
 * from there, so nested elements are parsed recursively on the one shared parser. A parse call
 * must start on its element's start tag and returns with the parser on that element's end tag.
 */
package com.evsario.ussdmenu.entertainment;

import android.text.TextUtils;
import android.util.Log;

import com.evsario.utils.ParseUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base class of the XML nodes
 * 
 */
public abstract class BaseItem {
	
	protected abstract String getXMLTag();
	
	private static final String TAG = BaseItem.class.getName();
	
	private String name;
	private String description;
	private String icon;
	private ParentItem parent;
	private String background;
	private int id;
	private boolean highLight;
	
	private static final String XML_ATTR_ID = "id";
	private static final String XML_ATTR_HIGHLIGHT = "highlight";
	private static final String XML_TAG_NAME = "name";
	private static final String XML_TAG_DESCRIPTION = "description";
	private static final String XML_TAG_ICON = "icon";
	private static final String XML_TAG_BACKGROUND = "background";

	
	
	/**
	 * Returns null when the stream holds no element, or when an exception is caught and logged;
	 * callers never see the exception.
	 */
	public static BaseItem parseContent(InputStream inputStream) {
    	BaseItem content = null;
        try {
        	XmlPullParserFactory parserFactory;
			parserFactory = XmlPullParserFactory.newInstance();
	        XmlPullParser parser = parserFactory.newPullParser();
	        parser.setInput(inputStream, "utf-8");
	         
	        int eventType = parser.getEventType();
	        
	        // Skips the document-start event and anything else before the root element, because
	        // parseItem needs the parser on a start tag.
	        while (eventType != XmlPullParser.START_TAG) {//move to first tag
	         
	            if(eventType == XmlPullParser.END_DOCUMENT) {
	                return content;
	            } else {
	            	eventType = parser.next();
	            }
	        }
	        
	        content = parseItem(parser);
	
				
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return content;
    }

	/**
	 * Tag names are compared ignoring case, so "category" and "CATEGORY" both give a Category. An
	 * unknown name returns null without moving the parser.
	 */
	public static BaseItem parseItem(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		BaseItem content = null;
		String type = parser.getName();
		
		if (Category.XML_TAG.equalsIgnoreCase(type)) {
			content = new Category();
		} else if (Music.XML_TAG.equalsIgnoreCase(type)) {
			content = new Music();
		} else if (Video.XML_TAG.equalsIgnoreCase(type)) {
			content = new Video();
		} else if (Game.XML_TAG.equalsIgnoreCase(type)) {
			content = new Game();
		} else if (Other.XML_TAG.equalsIgnoreCase(type)) {
			content = new Other();
		} else if (SearchResult.XML_TAG.equalsIgnoreCase(type)) {
			content = new SearchResult();
		}else {
			return null;
		}
		
		return content.parse(parser);
	}
	
	
	public BaseItem parse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		
		String xmlTag = getXMLTag();
			    
	    
	    parser.require(XmlPullParser.START_TAG, null, null);
	    
	   //parse attributes
	   int N = parser.getAttributeCount();    	    	
	     for (int i = 0; i < N; i++)
	     {
	         parseAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
	     }
	    
	    // Steps past the start tag so the loop sees only the body. For an empty element the next
	    // event is already its end tag, and the loop does not run.
	    parser.next();
	    // go through the entry and parse it
	    int eventType = parser.getEventType();
	    // Stops only at an end tag whose name matches this item's tag, ignoring case, so end tags
	    // of unrecognized children pass through. It also stops at document end on truncated input.
	    while ((eventType != XmlPullParser.END_TAG || !xmlTag.equalsIgnoreCase(parser.getName()))
	               && eventType != XmlPullParser.END_DOCUMENT) {
	        
	                
	        if(eventType != XmlPullParser.START_TAG) {
	        	eventType = parser.next();
	            continue;
	        }
	        
	        parseTag(parser);
	        
	        
	        // Advances past whatever event parseTag left the parser on, such as a nested item's
	        // end tag.
	        eventType = parser.next();
	    }
	    
	    return this;
	}

	protected void parseTag(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String name = parser.getName();
		if (XML_TAG_NAME.equalsIgnoreCase(name)) {
			this.name = ParseUtils.simpleElementNullIsEmpty(parser);
		} else if (XML_TAG_DESCRIPTION.equalsIgnoreCase(name)) {
			this.description = ParseUtils.simpleElementNullIsEmpty(parser);
		} else if (XML_TAG_ICON.equalsIgnoreCase(name)) {
			this.icon = ParseUtils.simpleElementNullIsEmpty(parser);					    	
		} else if( XML_TAG_BACKGROUND.equalsIgnoreCase(name)) {
			this.background = ParseUtils.simpleElementNullIsEmpty(parser);
		} else if (ParentItem.XML_TAG.equalsIgnoreCase(name)) {
			// The parent element is parsed as a full item, so it can carry its own id, name and
			// other base fields.
			this.parent = (ParentItem)new ParentItem().parse(parser);
		}
	}

	protected void parseAttribute(String name, String value) {
		if (XML_ATTR_ID.equalsIgnoreCase(name)) {
	    	try {
	    		// A missing or non-numeric id leaves id at its default of 0.
	    		id = Integer.parseInt(value);
	    	} catch (Exception e) {
				
			}
		} else if( XML_ATTR_HIGHLIGHT.equalsIgnoreCase(name)) {
			// Any value other than "true" in some letter case, such as "1" or "yes", gives false.
			highLight = "TRUE".equalsIgnoreCase(value);
		}
	}
	
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}
	
	public boolean hasIcon() {
		return !TextUtils.isEmpty(icon);
	}
	
	public boolean hasBackground() {
		return !TextUtils.isEmpty(background);
	}
	
	public String getBackground() {
		return background;
	}

	public ParentItem getParent() {
		return parent;
	}
	
	
	public boolean isHighLight() {
		return highLight;
	}
}
