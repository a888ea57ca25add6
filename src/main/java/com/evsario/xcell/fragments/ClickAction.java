/*
 * Describes what a tap on a menu item should do. Each static factory returns a new instance with
 * one of its seven fields set, and the matching has-method reports which one by checking for null.
 * Callers test the has-methods to choose how to handle the action. ussd and sms share the
 * UssdSmsItem type, so only the factory used tells them apart. If a factory is given null, every
 * has-method returns false.
 */
package com.evsario.xcell.fragments;

import com.evsario.ussdmenu.data.HTTPAPIItem;
import com.evsario.ussdmenu.data.Link;
import com.evsario.ussdmenu.data.Phone;
import com.evsario.ussdmenu.data.SMSItem;
import com.evsario.ussdmenu.data.USSDItem;
import com.evsario.ussdmenu.data.UssdSmsItem;

public class ClickAction {
	public boolean hasUSSD() { return ussd != null; }
	public boolean hasUSSD1() { return ussd1 != null; }
	public boolean hasHTTPAPi() { return httpApi != null; }
	public boolean hasSMS() { return sms != null; }
	public boolean hasSMS1() { return sms1 != null; }
	public boolean hasLink() { return link != null; }
	public boolean hasPhone() { return phone != null; }
	
	/**
	 * The fields are protected, so code in this package or in subclasses can set more than one of
	 * them; only the factories set exactly one.
	 */
	protected UssdSmsItem ussd;
	protected USSDItem ussd1;
	protected HTTPAPIItem httpApi;
	protected UssdSmsItem sms;
	protected SMSItem sms1;
	protected Link link;
	protected Phone phone;
	
	public static ClickAction USSD(UssdSmsItem ussd) {
		ClickAction action = new ClickAction();
		action.ussd = ussd;
		return action;
	}
	
	public static ClickAction USSD1(USSDItem ussd) {
		ClickAction action = new ClickAction();
		action.ussd1 = ussd;
		return action;
	}	

	public static ClickAction HTTPAPI(HTTPAPIItem api) {
		ClickAction action = new ClickAction();
		action.httpApi = api;
		return action;
	}
	
	public static ClickAction SMS1(SMSItem sms) {
		ClickAction action = new ClickAction();
		action.sms1 = sms;
		return action;
	}
	
	public static ClickAction SMS(UssdSmsItem sms) {
		ClickAction action = new ClickAction();
		action.sms = sms;
		return action;
	}
	
	public static ClickAction LINK(Link link) {
		ClickAction action = new ClickAction();
		action.link = link;
		return action;
	}
	
	
	public static ClickAction PHONE(Phone phone) {
		ClickAction action = new ClickAction();
		action.phone = phone;
		return action;
	}
}
