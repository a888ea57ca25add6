/*
 * Tree node that owns an ordered child list and provides the recursive walks over it: search by
 * id, by service or SOC, card collection, icon and image gathering, and debug text. Children
 * attached with add or insert are linked back to their node as parent, and the service and SOC
 * searches use that link to return the card above a matching command group. getCards keeps the
 * last collected list together with the mask used, so repeated calls with the same mask reuse it.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Menu node holding an ordered list of children; any child whose isLeaf() is false must be a
 * ParentItem, because the searches cast it to one.
 */
public class ParentItem extends MenuItem {
	private static final String TAG = "ParentItem";
	
	/**
	 * Child order decides which match the searches return first.
	 */
	protected List<MenuItem> items = new ArrayList<MenuItem>();
	private int lastSelectedPosition;
	/**
	 * Cache for getCards, tied to the mask in cardsVisibility; null until the first call.
	 */
	private List<CardItem> cards = null;
	private int cardsVisibility;
	
	/**
	 * An existing parent is kept, so an item added to a second node stays linked to the first one.
	 */
	protected void add(MenuItem subItem) {
		if (subItem.getParent() == null) {
			subItem.setParent(this);
		}
		items.add(subItem);
	}
	
	/**
	 * Unlike add, always makes this node the parent; index must lie between 0 and the child count
	 * or List.add throws IndexOutOfBoundsException.
	 */
	public void insert(int index, MenuItem subItem) {
		subItem.setParent(this);
		items.add(index, subItem);
	}
	
	public int getItemsCount() {
		return items.size();
	}

	
	/**
	 * Out-of-range positions, negative ones included, give null instead of an exception.
	 */
	public MenuItem getItemByPosition(int position) {
		MenuItem item = null;
		int size = getItemsCount();
		
		if ((position >= 0) && (position < size)) {
			item = items.get(position);
		}
		
		return item;
	}

	@Override
	public boolean isLeaf() {
		// Groups are not leaves
		return false;
	}
	
	/**
	 * Depth-first in child order: each child is tested before its descendants, and this node's own
	 * id only after all children, so a child sharing the parent's id wins. Returns null when
	 * nothing matches.
	 */
	public MenuItem findById(int id) {
		MenuItem item = null;
		
		Iterator<MenuItem> iterator = items.iterator();
		while (iterator.hasNext()) {
			item = iterator.next();
			if (item.getId() == id) {
				// We have item
				break;
			} else if (!item.isLeaf()) {
				// Throws ClassCastException if a non-leaf child is not a ParentItem.
				item = ((ParentItem)item).findById(id);
				if (item != null) {
					break;
				}
			}
			
			// Cleared so that a fully scanned list ends with null rather than the last child.
			item = null;
		}
		
		if ((item == null) && (getId() == id)) {
			// Not found among children, but this item matches
			item = this;
		}
		
		return item;
	}
	
	/**
	 * Find card from item list of current card
	 * @param serviceName
	 * @param soc
	 * @return
	 */
	public CardItem findByService(CharSequence serviceName, CharSequence soc) {
		// Returns null unless serviceName or soc is non-empty. A command group matches when its
		// service is set and equals serviceName, or its SOC equals soc; nulls become empty strings
		// so equals can be called. The match's parent is returned and must be a CardItem, or the
		// cast throws.
		CardItem card = null;
		
		if (!TextUtils.isEmpty(serviceName) || !TextUtils.isEmpty(soc)) {
			if (serviceName == null) {
				serviceName = "";
			}
			if (soc == null) {
				soc = "";
			}
			
			Iterator<MenuItem> iterator = items.iterator();
			while (iterator.hasNext()) {
				MenuItem item = iterator.next();
				if (item instanceof CommandGroupItem) {
					CommandGroupItem group = (CommandGroupItem)item;
					if ((group.getService() != null) && (serviceName.equals(group.getService()) || soc.equals(group.getSOC()))) {
						card = (CardItem)item.getParent();
						break;
					}
				}
				// Every ParentItem child is searched recursively, so matches at any depth are
				// found, the first in depth-first child order winning.
				if (item instanceof ParentItem) {
					card = ((ParentItem)item).findByService(serviceName, soc);
					if (card != null) {
						break;
					}
				}
			}
		}
		
		return card;
	}
	
	public CardItem findCardBySOC(String soc) {
		CardItem card = null;
		
		// A null or empty soc returns null; the SOC comparison is exact, and every command group
		// checked is logged at debug level.
		if (!TextUtils.isEmpty(soc)) {
			Iterator<MenuItem> iterator = items.iterator();
			while (iterator.hasNext()) {
				MenuItem item = iterator.next();
				if (item instanceof CommandGroupItem) {
					CommandGroupItem group = (CommandGroupItem)item;
					Log.d(TAG, String.format("Search soc: %s: %s << %s", soc, group.getSOC(), group.getCommandTitle()));
					if ((group.getSOC() != null) && soc.contentEquals(group.getSOC())) {
						card = (CardItem)item.getParent();
						break;
					}
				}
				if (item instanceof ParentItem) {
					card = ((ParentItem)item).findCardBySOC(soc);
					if (card != null) {
						break;
					}
				}
			}
		}
		
		return card;
	}
	
	public int getLastSelectedPosition() {
		return lastSelectedPosition;
	}
	
	public void setLastSelectedPosition(int position) {
		lastSelectedPosition = position;
	}
	
	public Intent getIntent(Context context) {
		// Empty item
		return null;
	}
	
	/**
	 * The superclass handles this node first, then the same list is passed to each child in order.
	 */
	protected void storeIconId(List<Integer> icons) {
		super.storeIconId(icons);
		for (MenuItem item : items) {
			item.storeIconId(icons);
		}
	}
	
	/**
	 * This node's image, if set, comes first, then children's images in order; a child that is an
	 * ImageItem is handled as one even if it is also a ParentItem.
	 */
	public void storeImages(ArrayList<String> images) {
		if (!TextUtils.isEmpty(getImage())) {
			images.add(getImage().toString());
		}
		for (MenuItem item : items) {
			if (item instanceof ImageItem) {
				((ImageItem)item).storeImages(images);
			} else if (item instanceof ParentItem) {
				((ParentItem)item).storeImages(images);
			}
		}
	}
	
	public String getHumanReadable() {
		StringBuilder str = new StringBuilder(super.getHumanReadable());
		
		for (MenuItem item : items) {
			str.append(item.getHumanReadable());
		}
		
		return str.toString();
	}
	
	/**
	 * A card is kept when its visibility shares a bit with the mask, e.g. visibility 3 and mask 2
	 * give 2, so it stays; a kept card is not searched inside, while any other ParentItem child is
	 * searched recursively.
	 */
	private void findCards(List<CardItem> array, int visibility) {
		MenuItem item;
		
		int N = getItemsCount();
		for (int i = 0; i < N; ++i) {
			item = getItemByPosition(i);
			if (item instanceof CardItem && (((CardItem)item).getVisibility() & visibility) != 0) {
				array.add((CardItem)item);
			} else if (item instanceof ParentItem) {
				((ParentItem)item).findCards(array, visibility);
			}
		}
	}
	
	/**
	 * The cached list itself is returned; children added after it was built appear only once a
	 * different mask forces a rebuild.
	 */
	public List<CardItem> getCards(int visibility) {
		// Computed once per visibility mask; a call with another mask computes the list again.
		if (cards == null || cardsVisibility != visibility) {
			cards = new ArrayList<CardItem>();
			cardsVisibility = visibility;
			findCards(cards, visibility);
		}
		
		return cards;
	}
	
	/**
	 * Looks at direct children only: true as soon as one is a GroupItem, false for an empty node.
	 */
	public boolean hasSubLevel() {
		boolean result = false;
		
		final int N = getItemsCount();
		for (int i = 0; i < N; ++i) {
			if (getItemByPosition(i) instanceof GroupItem) {
				result = true;
				break;
			}
		}
		
		return result;
	}
}
