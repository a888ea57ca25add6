/*
 * Static helpers that add rows to screens and show dialogs and toasts from any thread. showMessage
 * and toast check isUIThread and, off the main thread, post the same call to a main-looper Handler
 * so the dialog or toast is always created on the UI thread. The add* methods inflate one row
 * layout, style it with typefaces from the Storage singleton, attach the caller's listeners
 * through view tags and append it to the given ViewGroup. addNewsFeed builds a news container and
 * fills it through updateNews, which can be called again on the same view to rebuild the list from
 * Storage's current news.
 */
package com.evsario.xcell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsario.odp.cabinet.Item;
import com.evsario.odp.cabinet.Promo;
import com.evsario.odp.cabinet.Service;
import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.ui.widget.Switch;
import com.evsario.ussdmenu.data.CardItem;
import com.evsario.ussdmenu.data.MenuItem;
import com.evsario.ussdmenu.data.NewsFeed;
import com.evsario.ussdmenu.data.NewsItem;
import com.evsario.ussdmenu.data.NewsItems;
import com.evsario.ussdmenu.data.OperatorItem;

public final class UIUtils {
	private UIUtils() {}
	
	/**
	 * Bound to the main looper, so runnables posted here from background threads run on the UI
	 * thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	
	public static void showMessage(final Context context, int messageRC) {
		showMessage(context, context.getString(messageRC));
	}
	
	/**
	 * Off the main thread this reposts itself, and the second call takes the UI branch because
	 * isUIThread is then true, so it cannot loop.
	 */
	public static void showMessage(final Context context, final String message) {
		if (isUIThread()) {
			new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			}).create().show();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showMessage(context, message);
				}
			});
		}
	}
	
	/**
	 * Waits for delay so layout has given the views their sizes, then scrolls only the nearest
	 * ScrollView ancestor just enough to bring the view's bottom into sight plus 10dp. Example:
	 * the scroll view's top is at screen y 100 with height 500, and the view's top is at 550 with
	 * height 100; y = 100 - (100 + 500 - 550) = 50, so it scrolls 50px plus 10dp. A negative or
	 * zero y means the bottom is already visible and nothing scrolls.
	 */
	public static void ensureVisible(final View view, final long delay) {
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				ViewGroup v = (ViewGroup)view.getParent();
				while (v != null) {
					if (v instanceof ScrollView) {
						ScrollView sv = (ScrollView)v;
						int[] liv = new int[] {0, 0};
						view.getLocationOnScreen(liv);
						int[] lsv = new int[] {0, 0};
						sv.getLocationOnScreen(lsv);
						int y = view.getHeight() - (lsv[1] + sv.getHeight() - liv[1]);
						// A view taller than the scroll view cannot fit, so the scroll instead
						// brings the view's top to the viewport's top.
						if (view.getHeight() > sv.getHeight()) {
							y = liv[1] - lsv[1];
						}
						if (y > 0) {
							sv.smoothScrollBy(0, y + Storage.getInstance().convertDipToPixels(10));
						}
						break;
					}
					// The walk ends at the first parent that is not a ViewGroup, so without a
					// ScrollView ancestor nothing happens.
					v = (v.getParent() instanceof ViewGroup) ? (ViewGroup)v.getParent() : null;
				}
			}
		}, delay);
	}
	
	/**
	 * Returns true and adds a row only when the promo has a service id and the operator has a
	 * matching card; otherwise nothing is added. Tapping the row sends a local ACTION_SHOW_ITEM
	 * broadcast carrying the card id and EXTRA_HTTPAPI set to true.
	 */
	public static boolean addPromo(ViewGroup v, Promo mi, LayoutInflater inflater) {
		if (!TextUtils.isEmpty(mi.getServId())) {
			final CardItem ci = Storage.getInstance().getOperator().findByService(mi.getServId(), mi.getServId());
			if (ci != null) {
				final int cardId = ci.getId();
				final View view = inflater.inflate(R.layout.cabinet_item, v, false);
				final TextView tv1 = (TextView)view.findViewById(android.R.id.title);
				tv1.setTypeface(Storage.getInstance().getNormalTypeface());
				// An empty promo title falls back to the card's own title.
				CharSequence title = TextUtils.isEmpty(mi.getTitle()) ? ci.getTitle() : mi.getTitle();
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				ssb.append(title);
				ssb.append(" ");
				if (!TextUtils.isEmpty(mi.getContent())) {
					// The colour span starts after the title and its trailing space, so only the
					// content is tinted; for title "Abc", origLen is 4.
					int origLen = ssb.length();
					ssb.append(mi.getContent());
					ssb.setSpan(new ForegroundColorSpan(
							inflater.getContext().getResources().getColor(R.color.violent)
						), origLen, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE
					);
				}
				tv1.setText(ssb);
				
				// setCompoundDrawables uses the drawable's current bounds, so they are set to the
				// intrinsic size first, and the existing left, top and bottom drawables are kept.
				final Drawable rd = inflater.getContext().getResources().getDrawable(R.drawable.ic_right_arrow);
			    rd.setBounds(0, 0, rd.getIntrinsicWidth(), rd.getIntrinsicHeight());
			    Drawable[] drawables = tv1.getCompoundDrawables();
				tv1.setCompoundDrawables(drawables[0], drawables[1], rd, drawables[3]);
				tv1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent i = new Intent(NavigationController.ACTION_SHOW_ITEM);
						i.putExtra(NavigationController.EXTRA_MENU_ID, cardId);
						i.putExtra(NavigationController.EXTRA_HTTPAPI, true);
						LocalBroadcastManager.getInstance(inflater.getContext()).sendBroadcast(i);
					}
				});
				v.addView(view);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Items whose id matches ITEM_SERVICE_LOG_MESSAGE are skipped and add no row.
	 */
	public static void addItem(ViewGroup v, Item mi, LayoutInflater inflater, View.OnClickListener listener) {
		if (!TextUtils.isEmpty(mi.getId()) && Item.ITEM_SERVICE_LOG_MESSAGE.equalsIgnoreCase(mi.getId().toString())) {
			return;
		}
		final View view = inflater.inflate(R.layout.cabinet_item, v, false);
		final TextView tv1 = (TextView)view.findViewById(android.R.id.title);
		tv1.setTypeface(Storage.getInstance().getNormalTypeface());
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if (!TextUtils.isEmpty(mi.getTitle())) {
			ssb.append(mi.getTitle());
			ssb.append(" ");
		}
		if (!TextUtils.isEmpty(mi.getContent())) {
			int origLen = ssb.length();
			// For an item with an id, the content goes on its own line under the title and the
			// text gets 8dp padding on every side.
			if (!TextUtils.isEmpty(mi.getId())) {
				ssb.append("\n");
				int padding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 8f, inflater.getContext().getResources().getDisplayMetrics()
				);
				tv1.setPadding(padding, padding, padding, padding);
			}
			ssb.append(mi.getContent());
			ssb.setSpan(new ForegroundColorSpan(
					inflater.getContext().getResources().getColor(R.color.violent)
				), origLen, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE
			);

		}
		tv1.setText(ssb);
		final ImageView iv  = (ImageView)view.findViewById(android.R.id.icon);
		// A row without an id, or a service-log row that has content, shows no icon and gets no
		// click listener. Every other row gets the arrow and carries the item in its tag, so one
		// shared listener can tell rows apart.
		if (TextUtils.isEmpty(mi.getId())
				|| (Item.ITEM_SERVICE_LOG.equalsIgnoreCase(mi.getId().toString()) && !TextUtils.isEmpty(mi.getContent()))
		) {
			iv.setVisibility(View.GONE);
		} else {
			final Drawable rd = inflater.getContext().getResources().getDrawable(R.drawable.ic_right_arrow);
		    rd.setBounds(0, 0, rd.getIntrinsicWidth(), rd.getIntrinsicHeight());
		    Drawable[] drawables = tv1.getCompoundDrawables();
			tv1.setCompoundDrawables(drawables[0], drawables[1], rd, drawables[3]);
			tv1.setTag(mi);
			tv1.setOnClickListener(listener);
		}
		v.addView(view);
	}
	
	/**
	 * cmdTitle picks one of three row variants. Empty gives a Switch that mirrors the service
	 * state, a value starting with "icon_" gives an image button, and any other value gives a text
	 * Button labelled with it. The service object is stored as a tag on the views that receive
	 * listeners.
	 */
	public static void addSimpleService(ViewGroup v, LayoutInflater inflater, Service service, View.OnClickListener listener, CompoundButton.OnCheckedChangeListener checkedListener) {
		final View view = inflater.inflate(R.layout.cabinet_simple_service, v, false);
		final TextView tv1 = (TextView)view.findViewById(android.R.id.text1);
		tv1.setTypeface(Storage.getInstance().getNormalTypeface());
		tv1.setText(service.getTitle());
		TextView tv2 = (TextView)view.findViewById(android.R.id.text2);
		if (!TextUtils.isEmpty(service.getDetails())) {
			tv2.setTypeface(Storage.getInstance().getNormalTypeface());
			tv2.setVisibility(View.VISIBLE);
			tv2.setText(service.getDetails());
		}
		tv1.setTag(service);
		tv1.setOnClickListener(listener);
		if (TextUtils.isEmpty(service.getCmdTitle())) {
			Switch toggle = (Switch) view.findViewById(android.R.id.button1);
			toggle.setVisibility(View.VISIBLE);
			// With no command to send, the switch is shown but cannot be toggled.
			if (TextUtils.isEmpty(service.getCmd())) {
				toggle.setEnabled(false);
			}
			// A blocked service shows a lock thumb and is checked. A state that matches none of
			// the three constants leaves the switch in its layout default.
			if (Service.STATE_BLOCKED.equals(service.getState())) {
				toggle.setThumbResource(R.drawable.switch_thumb_lock);
				toggle.setChecked(true);
			} else if (Service.STATE_DISABLED.equals(service.getState())) {
				toggle.setChecked(false);
			} else if (Service.STATE_ACTIVE.equals(service.getState())) {
				toggle.setChecked(true);
			}
			toggle.setTag(service);
			// The listener is attached after the initial setChecked calls, so setting the starting
			// state does not fire checkedListener.
			toggle.setOnCheckedChangeListener(checkedListener);
		} else if (service.getCmdTitle().toString().startsWith("icon_")) {
			final ImageView btn2 = (ImageView)view.findViewById(android.R.id.icon);
			// The delete-contact and set-off actions get an orange background.
			if (service.getCmdTitle().toString().equalsIgnoreCase(Service.ICON_DELETE_CONTACT) ||
			    service.getCmdTitle().toString().equalsIgnoreCase(Service.ICON_SET_OFF)) {
				btn2.setBackgroundResource(R.drawable.btn_orange);
			}
			btn2.setTag(service);
			// getIconByCmdTitle returns 0 for an unknown "icon_" title.
			btn2.setImageResource(XCellApplication.getIconByCmdTitle(service.getCmdTitle().toString()));
			btn2.setVisibility(View.VISIBLE);
			btn2.setOnClickListener(listener);
		} else {
			Button btn2 = (Button)view.findViewById(android.R.id.button2);
			btn2.setTypeface(Storage.getInstance().getNormalTypeface());
			btn2.setText(service.getCmdTitle());
			btn2.setVisibility(View.VISIBLE);
		}
		v.addView(view);
	}
	
	/**
	 * Uses the same repost-to-main-thread pattern as showMessage.
	 */
	public static void toast(final Context context, final String message) {
		if (isUIThread()) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					toast(context, message);
				}
			});
		}	
	}
	
	public static void toast(Context context, int rc) {
		toast(context, context.getString(rc));
	}
	
	/**
	 * Compares the calling thread with the main looper's thread.
	 */
	public static boolean isUIThread() {
		return Thread.currentThread().equals(Looper.getMainLooper().getThread());
	}

    /**
     * The title line is hidden when the feed has no title. The touch listener goes on the
     * container here and on each item in updateNews.
     */
    public static void addNewsFeed(final LayoutInflater inflater, final ViewGroup v, NewsFeed mi, View.OnTouchListener touchListener, View.OnClickListener clickListener) {
        final View view = inflater.inflate(R.layout.news_feed, v, false);
        final TextView tv = (TextView)view.findViewById(com.evsario.odp.sync.R.id.title);
        tv.setTypeface(Storage.getInstance().getBoldTypeface());
        if (TextUtils.isEmpty(mi.getTitle())) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(mi.getTitle());
        }
        view.setOnTouchListener(touchListener);
        updateNews(inflater, view, touchListener, clickListener);
        v.addView(view);
    }

    /**
     * Clears the news_feed2 container and refills it, so repeated calls refresh rather than
     * duplicate rows. It shows min(feed item count, stored news size) items; a feed count of 3
     * with 10 stored items shows the first 3. It does nothing if the view has no such container,
     * and leaves it empty if the feed or the news list is null. Each row's tag is the item's guid,
     * so clickListener can tell which item was tapped.
     */
    public static void updateNews(final LayoutInflater inflater, final View view,  final View.OnTouchListener touchListener, final View.OnClickListener clickListener) {
        final ViewGroup vg = (ViewGroup)view.findViewById(R.id.news_feed2);
        if (vg != null) {
            vg.removeAllViews();
            NewsFeed feed = getNewsFeed();
            NewsItems items = Storage.getInstance().getNews();
            if ((feed != null) && (items != null)) {
                int count = Math.min(feed.getFeedItemsCount(), items.size());
                for (int i=0; i<count; i++) {
                    NewsItem item = items.get(i);
                    View vi = inflater.inflate(R.layout.news_feed_item, vg, false);
                    final TextView tvDate = (TextView)vi.findViewById(R.id.news_date);
                    tvDate.setTypeface(Storage.getInstance().getNormalTypeface());
                    tvDate.setText(item.getFormattedPubDate());

                    final TextView tvTitle = (TextView)vi.findViewById(R.id.news_title);
                    tvTitle.setText(item.getTitle());
                    tvTitle.setTypeface(Storage.getInstance().getBoldTypeface());

                    final TextView tvDesc = (TextView)vi.findViewById(R.id.news_description);
                    tvDesc.setText(item.getDescription());
                    tvDesc.setTypeface(Storage.getInstance().getNormalTypeface());
                    vi.setTag(item.getGuid());
                    vi.setOnClickListener(clickListener);
                    vi.setOnTouchListener(touchListener);
                    vg.addView(vi);
                }
            }
        }
    }

    /**
     * Returns the first NewsFeed among the operator's feeds, or null when there is no operator or
     * no such feed.
     */
    private static NewsFeed getNewsFeed() {
        OperatorItem op = Storage.getInstance().getOperator();
        if (op != null) {
            for (MenuItem item : op.getFeeds()) {
                if (item instanceof NewsFeed) {
                    return (NewsFeed) item;
                }
            }
        }
        return null;
    }
}
