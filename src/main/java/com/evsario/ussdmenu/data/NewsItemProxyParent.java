/*
 * Stands in as the parent of a news item. Its title is prefixed with "offer:/" when the item
 * carries an offer and with "news:/" otherwise, so "Promo" with an offer reads "offer:/Promo". The
 * title must be non-null when getTitle is called.
 */
package com.evsario.ussdmenu.data;

public class NewsItemProxyParent extends ParentItem {
	private CharSequence title;
	private boolean hasOffer;

	@Override
	public CharSequence getTitle() {
		return new StringBuilder(hasOffer ? "offer:/" : "news:/")
				.append(title.toString()).toString();
	}

	public NewsItemProxyParent(
            final CharSequence title,
            final boolean hasOffer) {
		this.title = title;
		this.hasOffer = hasOffer;
	}
}
