/*
 * Item subtype whose only addition is the promo tag that List matches to build promo entries.
 */
package com.evsario.odp.cabinet;

public class Promo extends Item {
	public static String XML_TAG = "promo";	
}
