/*
 * Builds the home screen from the operator feeds held in Storage: group feeds become horizontal
 * pagers or vertical menus, the news feed becomes a news block, and a social-network footer is
 * added last. The whole content is rebuilt on each resume and on each operator, news or sync
 * broadcast. Two handlers run idle animation: one slowly scrolls the list back and forth, and the
 * other flips a random horizontal pager one page at a time. Every touch on the scroller cancels
 * both and starts them again after a quiet period. The same touch listener turns a short tap into
 * a click on any child whose tag holds an OnClickListener.
 */
package com.evsario.xcell.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evsario.odp.data.FileCache;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.odp.sync.SyncAdapter;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.CardItem;
import com.evsario.ussdmenu.data.GroupFeed;
import com.evsario.ussdmenu.data.GroupItem;
import com.evsario.ussdmenu.data.MediaFeed;
import com.evsario.ussdmenu.data.MenuItem;
import com.evsario.ussdmenu.data.NewsFeed;
import com.evsario.ussdmenu.data.RBTFeed;
import com.evsario.xcell.NavigationController;
import com.evsario.xcell.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HomeFragment extends Fragment {

	public static final String	TAG	= HomeFragment.class.getName();
	/**
	 * Base pause between pager flips; each flip adds a random extra of up to the same amount, so
	 * gaps fall between 5 and 10 seconds.
	 */
	private static final long	SWITCH_DELAY	= 5000;	// 5 sec

	/**
	 * Filled in onCreateView from the device's scaled touch slop; a finger moving farther than
	 * this counts as a drag, not a tap.
	 */
	private float mTouchSlop = 0f;

	private ScrollView mListScroller;
	private LinearLayout mContent;

	private Activity activity = null;

	/**
	 * Created in onCreateView, so update, scheduleScroll and endScroll depend on onCreateView
	 * having run first.
	 */
	private SwitchHandler		mSwitchHandler;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so that onDetach can unregister the receiver and so HorizontalHomeGroup gets a
		// context while the fragment is attached.
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogDB.lentaView("");

		mTouchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();

		mListScroller = (ScrollView) inflater.inflate(R.layout.fragment_home, container, false);
		// Every touch on the scroller restarts the idle timers and may fire a tag-held click; see
		// mFragmentTouchListener.
		mListScroller.setOnTouchListener(mFragmentTouchListener);
		mContent = (LinearLayout) mListScroller.findViewById(R.id.content);

		mSwitchHandler = new SwitchHandler();

		return mListScroller;
	}

	/**
	 * Cancels pending scroll and switch messages, then drops the registered pagers before the
	 * views are rebuilt, so no old pager is flipped. Nothing is rescheduled here; the timers start
	 * again only on the next touch or resume.
	 */
	private void update() {
		endScroll();
		mSwitchHandler.clear();
		// With no operator loaded, the content is simply left empty.
		if (Storage.getInstance().getOperator() == null) {
			showEmptyData();
		} else {
			showRoot();
		}
	}

	private void showEmptyData() {
		mContent.removeAllViews();
	}

	private void showRoot() {
		mContent.removeAllViews();

		// Feeds are laid out in list order, each appending its own block to mContent; the social
		// footer always goes last.
		List<MenuItem> list = Storage.getInstance().getOperator().getFeeds();
		for (int i = 0, N = list.size(); i < N; i++) {
			final MenuItem item = (MenuItem) list.get(i);

			if (item instanceof GroupFeed) {

				GroupFeed gf = (GroupFeed) item;
				// States 0, 3, 5 and 7 build a pager, 1 builds random cards, 4 and 6 build a menu;
				// any other state adds nothing.
				switch (gf.getState()) {
					case 0:
					case 3:
					case 5:
					case 7: // Horizontal cards
						showHorizontalGroup(gf);
						break;
					case 1: // Cards (rnd)
						showVerticalCards(gf);
						break;
					case 4:
					case 6: // Menu
						showVerticalMenu(gf);
						break;
					default:
						break;
				}

			} else if (item instanceof NewsFeed) {
				NewsFeed news = (NewsFeed) item;
				// News is shown only when the feed has items, its state is not 2 and Storage
				// already holds at least one news entry.
				if (news.getFeedItemsCount() > 0 && news.getState() != 2 && Storage.getInstance().getNews() != null
						&& Storage.getInstance().getNews().size() > 0) {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					UIUtils.addNewsFeed(inflater, mContent, (NewsFeed) item, new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return false;
						}
					}, new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Each news view carries its id as a String tag, which becomes the
							// menu id in the local broadcast.
							String id = (String) v.getTag();
							Intent intent = new Intent(NavigationController.ACTION_SHOW_NEWS_ITEM);
							intent.putExtra(NavigationController.EXTRA_MENU_ID, id);
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
						}
					});
				}

			} else if (item instanceof MediaFeed) {

			} else if (item instanceof RBTFeed) {
			}
		}

		addSocialNetworks();
	}

	private void addSocialNetworks() {
		// Inflated against mContent for its layout params but not attached until the loop has
		// wired every link.
		View view = getActivity().getLayoutInflater().inflate(R.layout.social_network, mContent, false);

		final TextView title = (TextView) view.findViewById(android.R.id.title);
		title.setTypeface(Storage.getInstance().getNormalTypeface());

		// Each of these five views is optional in the layout; a missing one is skipped, and each
		// present one opens the URL stored as its tag.
		final int[] is = { R.id.fb, R.id.tw, R.id.vk, R.id.ok, R.id.yt };

		for (int id : is) {

			final TextView tv = (TextView) view.findViewById(id);
			if (tv != null) {
				tv.setTypeface(Storage.getInstance().getNormalTypeface());
				tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Any exception from parsing the tag or starting the viewer, such as
							// no app handling the URL, is logged and the tap is ignored.
							intent.setData(Uri.parse((String) tv.getTag()));
							v.getContext().startActivity(intent);
						} catch (Exception e) {
							Log.e(TAG, Log.getStackTraceString(e));
						}
					}
				});
			}
		}
		mContent.addView(view);
	}

	private void showVerticalCards(GroupFeed gf) {
		rotateGroupItems(gf);
	}

	private void showHorizontalGroup(GroupFeed gf) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		HorizontalHomeGroup horizontalGroup = new HorizontalHomeGroup(activity, gf);
		// The pager is held weakly; when the group had no cards the pager is null and
		// SwitchHandler skips it.
		mSwitchHandler.addPager(horizontalGroup.getPager());
		mContent.addView(horizontalGroup.getView(), lp);
	}

	private void showVerticalMenu(GroupFeed gf) {
		// State 6 picks the second menu style: its own row layout and divider, and no icons.
		final int layout = gf.getState() == 6 ? R.layout.home_menu2_item : R.layout.home_menu_item;
		final int delimiter = gf.getState() == 6 ? R.drawable.home_menu2_delimiter
				: R.drawable.list_delimiter;

		LinearLayout container = new LinearLayout(getActivity());
		container.setOrientation(LinearLayout.VERTICAL);
		// Divider drawables on LinearLayout need API 11, so older devices get the menu without
		// dividers.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			Drawable d = getResources().getDrawable(delimiter);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			container.setDividerDrawable(d);
			container.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING | LinearLayout.SHOW_DIVIDER_MIDDLE
					| LinearLayout.SHOW_DIVIDER_END);
		}

		// Rows come from the card items for the current service type, not from the group's raw
		// item list.
		final List<MenuItem> cardItems = Storage
				.getInstance()
				.getOperator()
				.getFeedCardItems(Storage.getInstance().getSelectedTypeOfService(), gf);
		for (int j = 0; j < cardItems.size(); j++) {

			final MenuItem item = cardItems.get(j);
			if (item == null) {
				continue;
			}
			if (item instanceof GroupItem) {
				// A group row is shown only if it has at least one card for the selected service
				// type; null items are also skipped.
				List<CardItem> cards = ((GroupItem) item).getCards(Storage.getInstance().getSelectedTypeOfService());
				if (cards == null || cards.size() == 0) {
					continue;
				}
			}
			View view = getActivity().getLayoutInflater().inflate(layout, container, false);
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			tv.setText(item.getTitle());
			tv.setTypeface(Storage.getInstance().getNormalTypeface());

			if (gf.getState() != 6) {
				Drawable[] d = tv.getCompoundDrawables();
				// Keeps the right-hand drawable from the layout and replaces the left one with the
				// item's icon.
				tv.setCompoundDrawables(getMenuItemDrawable(item), null, d[2], null);
			}

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(NavigationController.ACTION_SHOW_ITEM);
					intent.putExtra(NavigationController.EXTRA_MENU_ID, ((MenuItem) item).getId());
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				}
			});

			container.addView(tv, lp);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mContent.addView(container, lp);
	}

	/**
	 * Builds a left icon from up to two cached bitmaps: icon2 is shown while pressed and icon in
	 * every other state. An id of zero or less, a cache miss or a failed decode leaves that
	 * state's drawable null.
	 */
	private Drawable getMenuItemDrawable(MenuItem item) {

		Drawable d = null;
		Drawable d2 = null;

		if (item.getIcon() > 0) {
			byte[] data = FileCache.getPermanentFile(FileCache.getIconKey(item.getIcon()));
			if (data != null) {
				try {
					d = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				} catch (Throwable e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
		}

		if (item.getIcon2() > 0) {
			byte[] data = FileCache.getPermanentFile(FileCache.getIconKey(item.getIcon2()));
			if (data != null) {
				try {
					d2 = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
					d2.setBounds(0, 0, d2.getIntrinsicWidth(), d2.getIntrinsicHeight());
				} catch (Throwable e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
		}

		StateListDrawable sd = new StateListDrawable();
		// Order matters: StateListDrawable picks the first matching state, so the pressed entry
		// must come before the wildcard.
		sd.addState(new int[] { android.R.attr.state_pressed }, d2);
		sd.addState(StateSet.WILD_CARD, d);
		sd.setBounds(0, 0, sd.getIntrinsicWidth(), sd.getIntrinsicHeight());
		return sd;
	}

	@Override
	public void onPause() {
		// Pending auto-scroll and pager switches must not run while the fragment is paused, nor
		// broadcasts rebuild its views; onResume registers again and updates.
		endScroll();
		getActivity().unregisterReceiver(mReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter f = new IntentFilter();
		f.addAction(Storage.ACTION_OPERATOR_LOADED);
		f.addAction(SyncAdapter.ACTION_SYNC_COMPLETE);
		f.addAction(Storage.ACTION_NEWS_LOADED);
		// Registered on every resume and unregistered on pause; the exception in onDetach, where
		// it is already unregistered, is ignored so the release path cannot crash.
		getActivity().registerReceiver(mReceiver, f);
		update();
		scheduleScroll();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			activity.unregisterReceiver(mReceiver);
		} catch (Exception e) {
		} finally {
			activity = null;
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// All three actions trigger the same full rebuild; other actions are ignored.
			if (Storage.ACTION_OPERATOR_LOADED.equals(intent.getAction())) {
				update();
			} else if (Storage.ACTION_NEWS_LOADED.equals(intent.getAction())) {
				update();
			} else if (SyncAdapter.ACTION_SYNC_COMPLETE.equals(intent.getAction())) {
				update();
			}
		}
	};

	/**
	 * Returns a weighted random pick of the group's items when it asks for a fixed number and has
	 * enough of them, else all items in their original order. For example, 5 items with a feed
	 * count of 3 gives 3 distinct items; 2 items with a feed count of 3 gives both items
	 * unshuffled.
	 */
	public static List<MenuItem> rotateGroupItems(GroupFeed group) {
		List<MenuItem> temp = new ArrayList<MenuItem>();

		for (int i = 0, N = group.getItemsCount(); i < N; i++) {
			MenuItem item = group.getItemByPosition(i);
			temp.add(item);
		}

		List<MenuItem> result = temp;
		if (group.getFeedItemsCount() > 0 && group.getItemsCount() >= group.getFeedItemsCount()) {
			int count = group.getFeedItemsCount();
			result = new ArrayList<MenuItem>();
			// Seeded from the clock, so each rebuild can give a different pick.
			Random rnd = new Random(System.currentTimeMillis());
			for (int i = 0; i < count; i++) {
				int nextItem = getNextItemIndex(temp, rnd);
				result.add(temp.get(nextItem));
				// Removing each chosen item keeps later draws from returning it again and shrinks
				// the weight total.
				temp.remove(nextItem);
			}
		}

		return result;
	}

	/**
	 * The random range and the walk both use CardItem priorities, or 1, over the remaining items
	 * only. For example, with priorities 2 and 3, a draw of 0-1 returns index 0 and 2-4 index 1.
	 * A total of 0 makes nextInt throw.
	 */
	private static int getNextItemIndex(List<MenuItem> items, Random rand) {
		int sum = 0;
		for (int i = 0, l = items.size(); i < l; i++) {
			MenuItem item = items.get(i);
			sum += (item instanceof CardItem) ? ((CardItem) item).getPriority() : 1;
		}

		final int nextItemWeighted = rand.nextInt(sum); // 0 includes, sum
														// excludes
		sum = 0;
		for (int i = 0, l = items.size(); i < l; i++) {
			MenuItem item = items.get(i);
			if (item instanceof CardItem) {
				sum += ((CardItem) item).getPriority();
			} else {
				sum += 1;
			}
			if (nextItemWeighted < sum) {
				return i;
			}
		}

		return items.size() - 1;
	}

	private OnTouchListener	mFragmentTouchListener	= new OnTouchListener() {

														private float	downX	= -10;
														private float	downY	= -10;

														@Override
														public boolean onTouch(View v, MotionEvent event) {
															// Any touch, including a scroll by the user, cancels
															// the idle scroll and pager flip and restarts their
															// 15-second wait.
															scheduleScroll();

															// Down coordinates are in the scroller's own space;
															// findTargetView later uses raw screen coordinates.
															if (event.getAction() == MotionEvent.ACTION_DOWN) {
																downX = event.getX();
																downY = event.getY();
															} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
																// We don't want
																// to handle
																// clicks on card
																// if drags
																// happened
																if (Math.abs(downX - event.getX()) > mTouchSlop
																		|| Math.abs(downY - event.getY()) > mTouchSlop) {
																	// Moving the start far off makes the up event count
																	// as a drag, so the gesture gives no click.
																	downX = -mTouchSlop;
																	downY = -mTouchSlop;
																}
															} else if (event.getAction() == MotionEvent.ACTION_UP) {
																if (Math.abs(downX - event.getX()) > mTouchSlop
																		|| Math.abs(downY - event.getY()) > mTouchSlop) {
																	downX = -mTouchSlop;
																	downY = -mTouchSlop;
																} else {
																	// Only a tap within the slop on both axes looks for
																	// a target; returning true consumes the event.
																	View view = findTargetView(v, event.getRawX(),
																			event.getRawY());
																	if (view != null) {
																		if (view.getTag() != null
																				&& view.getTag() instanceof OnClickListener) {
																			((OnClickListener) view.getTag())
																					.onClick(view);
																			return true;
																		}
																	}
																}
															}

															return false;
														}

														// Depth-first search for the first visible child
														// under the screen point whose tag is an
														// OnClickListener. It descends into only the first
														// matching child group, and returns null if that
														// branch has no target.
														private View findTargetView(View parent, float x, float y) {
															if (parent instanceof ViewGroup) {
																Rect r = new Rect();
																for (int N = ((ViewGroup) parent).getChildCount(), i = 0; i < N; i++) {
																	View view = ((ViewGroup) parent).getChildAt(i);
																	// getGlobalVisibleRect is false for a child that is
																	// scrolled fully out of sight, so hidden views
																	// cannot be hit.
																	if (view.getGlobalVisibleRect(r)
																			&& r.contains((int) x, (int) y)) {
																		if (view.getTag() != null
																				&& view.getTag() instanceof OnClickListener) {
																			return view;
																		}
																		if (view instanceof ViewGroup) {
																			return findTargetView(view, x, y);
																		}
																	}
																}
															}
															return null;
														}
													};

	// Slow auto-scroll back and forth

	private static final int					MESSAGE_SCROLL						= 1001;
	private static final int					MESSAGE_SWITCH						= 1002;
	/**
	 * Idle time in milliseconds before both the auto-scroll and the pager switching start.
	 */
	private static final int					SCROLL_DELAY						= 15000;
	@SuppressLint("HandlerLeak")
	private Handler								mHandler							= new Handler() {
																						// Scroll step in pixels; its sign is the current
																						// direction and it survives between ticks.
																						private int	dy	= 1;

																						@Override
																						public void handleMessage(
																								Message msg) {
																							if (msg.what == MESSAGE_SCROLL) {
																								mListScroller
																										.scrollBy(
																												0, dy);
																								// Reversing at the bottom edge and at the top turns
																								// the motion into a back-and-forth sweep; when
																								// content fits the screen the scroll stays at 0 and
																								// the sign flips on every tick.
																								if (mListScroller
																										.getScrollY()
																										+ mListScroller
																												.getHeight() >= mContent
																										.getHeight()
																										|| mListScroller
																												.getScrollY() == 0) {
																									dy *= -1;
																								}
																								// Clearing first keeps only one tick pending, so the
																								// scroll runs at one pixel every 80 ms until
																								// endScroll cancels it.
																								removeMessages(MESSAGE_SCROLL);
																								sendEmptyMessageDelayed(
																										MESSAGE_SCROLL,
																										80);
																							}
																						};
																					};

	/**
	 * Flips one randomly chosen pager every few seconds, and keeps rescheduling itself once it
	 * receives a switch message.
	 */
	private class SwitchHandler extends Handler {

		private Random random = new Random();
		private ArrayList<WeakReference<ViewPager>> pagers = new ArrayList<WeakReference<ViewPager>>();

		public void addPager(ViewPager pager) {
			pagers.add(new WeakReference<ViewPager>(pager));
		}

		@Override
		public void handleMessage(Message msg) {
			// With no pagers registered, the message is dropped and the cycle stops until
			// scheduleScroll sends another.
			if (msg.what == MESSAGE_SWITCH && pagers.size() > 0) {
				WeakReference<ViewPager> ref = pagers.get(random.nextInt(pagers.size()));
				final ViewPager pager = ref.get();
				if (pager != null) {
					int direction = getRandomDirection() ? 1 : -1;
					// A pager on its last page always goes back, and one on its first page always
					// goes forward; for a one-page pager the first check wins and the move to -1
					// is out of range.
					if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
						direction = -1;
					} else if (pager.getCurrentItem() == 0) {
						direction = 1;
					}

					pager.setCurrentItem(pager.getCurrentItem() + direction);
				}

				removeMessages(MESSAGE_SWITCH);
				// For example, a nextFloat of 0.5 gives 5000 + 2500, so the next flip comes after
				// 7.5 seconds.
				sendEmptyMessageDelayed(MESSAGE_SWITCH, SWITCH_DELAY + getRandomDelay());
			}
		}

		private long getRandomDelay() {
			return (long) (SWITCH_DELAY * random.nextFloat());
		}

		private boolean getRandomDirection() {
			return random.nextBoolean();
		}

		private void clear() {
			pagers.clear();
		}
	}

	/**
	 * Clears any pending messages first so that repeated touches never stack several timers.
	 */
	private void scheduleScroll() {
		endScroll();
		mHandler.sendEmptyMessageDelayed(MESSAGE_SCROLL, SCROLL_DELAY);
		mSwitchHandler.sendEmptyMessageDelayed(MESSAGE_SWITCH, SCROLL_DELAY);
	}

	private void endScroll() {
		mHandler.removeMessages(MESSAGE_SCROLL);
		mSwitchHandler.removeMessages(MESSAGE_SWITCH);
	}
}
