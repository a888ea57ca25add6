/*
 * Builds the screen for one menu card, found by the id in the fragment arguments, and rebuilds its
 * content on every start. The content is made of text, image, table and command blocks, plus
 * either the subscriber's current tariff list or a single service block when the arguments ask for
 * one. Foldable blocks share one scheme: a title view whose right compound drawable shows the open
 * or close icon, and whose click toggles the views under it. Command buttons carry their
 * CommandGroupItem and their field editors as keyed view tags. A click sends the command through
 * an HTTP API dialog, a USSD dialog, a confirmed SMS, a phone call or a link, and records it
 * through LogDB.
 */
package com.evsario.xcell.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsario.odp.TableItemAdapter;
import com.evsario.odp.cabinet.Group;
import com.evsario.odp.cabinet.Item;
import com.evsario.odp.cabinet.List;
import com.evsario.odp.cabinet.Lists;
import com.evsario.odp.cabinet.ManageServiceTask;
import com.evsario.odp.cabinet.Promo;
import com.evsario.odp.cabinet.Service;
import com.evsario.odp.cabinet.ExecuteCommandTask;
import com.evsario.odp.data.FileCache;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;
import com.evsario.ui.widget.AsyncImageView;
import com.evsario.ui.widget.ExecuteCommandDialog;
import com.evsario.ui.widget.TableView;
import com.evsario.ussdmenu.data.CardItem;
import com.evsario.ussdmenu.data.CommandGroupItem;
import com.evsario.ussdmenu.data.FieldItem;
import com.evsario.ussdmenu.data.ImageItem;
import com.evsario.ussdmenu.data.MenuItem;
import com.evsario.ussdmenu.data.ParentItem;
import com.evsario.ussdmenu.data.Phone;
import com.evsario.ussdmenu.data.SMSItem;
import com.evsario.ussdmenu.data.TableItem;
import com.evsario.ussdmenu.data.TextItem;
import com.evsario.ussdmenu.data.USSDItem;
import com.evsario.ussdmenu.data.UssdSmsItem;
import com.evsario.xcell.NavigationController;
import com.evsario.xcell.ODPMainScreen;
import com.evsario.xcell.PhotoViewActivity;
import com.evsario.xcell.UIUtils;
import com.evsario.xcell.XCellApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CardFragment extends Fragment {
	/**
	 * These action strings are set on the per-part broadcasts that sendSms gives to SmsManager,
	 * and the address extra carries the destination number.
	 */
	public static final String DELIVER_INTENT_ACTION = "com.evsario.ussdmenu.SMS_DELIVERED"; //$NON-NLS-1$
	public static final String SENT_INTENT_ACTION = "com.evsario.ussdmenu.SMS_SENT"; //$NON-NLS-1$
	public static final String SENT_INTENT_ADDRESS = "address"; //$NON-NLS-1$

	/**
	 * Layout resource ids are reused as keys for View.setTag(int, Object), which accepts only
	 * resource ids. TAG_ACTION keys a button's CommandGroupItem and TAG_EDITORS keys its list of
	 * field editors.
	 */
	public static final int TAG_ACTION = R.layout.command;
	private static final int TAG_EDITORS = com.evsario.odp.data.R.layout.field;

	public static final String TAG = CardFragment.class.getName();

	/**
	 * Click handler for cabinet group titles. The title's tag holds the Boolean to apply next,
	 * written by closeGroup. An untagged title is closed on its first click.
	 */
	private static View.OnClickListener groupTitleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean close = true;
			if (v.getTag() != null) {
				close = (Boolean)v.getTag();
			}
			closeGroup(v, close);
		}
	};

	/**
	 * Click handler for command group titles. The tag holds the next collapsed state written by
	 * closeCommandGroup. With no tag it passes 2, which shows the content and leaves the icon
	 * alone.
	 */
	private static View.OnClickListener commandGroupTitleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int collapsedState = 2;
			if (v.getTag() != null) {
				collapsedState = (Integer)v.getTag();
			}
			closeCommandGroup(v, collapsedState);
		}
	};

	/**
	 * Shares a command group as plain text through the system chooser. Nothing happens when the
	 * view has no tag, and any exception while building or launching the intent is ignored.
	 */
	private static View.OnClickListener shareAsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (v.getTag() != null) {
					CommandGroupItem commandGroup = (CommandGroupItem)v.getTag();
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain"); //$NON-NLS-1$
					shareIntent.putExtra(Intent.EXTRA_TEXT, commandGroup.getShareAsText(v.getContext(), Storage.getInstance().getOperator()));
					v.getContext().startActivity(Intent.createChooser(shareIntent, v.getContext().getString(R.string.share_command_title)));
				}
			} catch (Exception e) {
			}
		}
	};

	private TextView mCardTitle;
	private TextView mParentTitle;
	private TextView mTitle;
	private AsyncImageView mImage;
	private ViewGroup mContent;
	/**
	 * Height of the header image: half the screen width after both side margins are taken off,
	 * computed in updateUI.
	 */
	private int mImageHeight;

	/**
	 * Opens the card linked to a clicked cabinet item by sending a local broadcast to the
	 * navigation controller. An item with no matching card does nothing.
	 */
	private final View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Item item = (Item)v.getTag();
			CardItem card = Storage.getInstance().getOperator().findByService(item.getServId(), item.getServId());

			if (card != null) {
				Intent intent = new Intent(NavigationController.ACTION_SHOW_ITEM);
				intent.putExtra(NavigationController.EXTRA_MENU_ID, card.getId());
				intent.putExtra(NavigationController.EXTRA_HTTPAPI, true);
				// This flag is true only when the item's id equals the current tariff list id, so
				// the opened card appends that list.
				intent.putExtra(NavigationController.EXTRA_CURRENT_TP, (item.getId() != null && item.getId().equals(Lists.LIST_CURRENT_TP)));
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
		}
	};

	/**
	 * Each toggle of a service switch runs the service command through a dialog. A switch whose
	 * service has no command simply keeps its new state.
	 */
	private CompoundButton.OnCheckedChangeListener mSwitchChecked = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			final Service service = (Service)buttonView.getTag();
			if (service != null && !TextUtils.isEmpty(service.getCmd())) {
				ExecuteCommandDialog dialog = new ExecuteCommandDialog(getActivity());
				dialog.setService(service);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// When the dialog closes, the switch goes back to its prior state. The
						// listener is detached first so this programmatic change does not open
						// another dialog, then reattached.
						buttonView.setOnCheckedChangeListener(null);
						buttonView.setChecked(!isChecked);
						buttonView.setOnCheckedChangeListener(mSwitchChecked);
					}
				});
				dialog.show();
			}
		}
	};
	/**
	 * Handles a command button click by the first matching kind, in this order: HTTP API, USSD,
	 * SMS, phone call, link. The HTTP API path needs loaded subscriber data, a stored login and
	 * password, and an available network; without them, a group that also has a USSD item uses the
	 * USSD dialog. The SMS and call paths also need Storage to report a phone device. A group
	 * matching no branch does nothing.
	 */
	private View.OnClickListener commandClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final CommandGroupItem command = (CommandGroupItem)v.getTag(TAG_ACTION);
			Context context = v.getContext();
			if (command.getHttpAPIItem() != null && XCellApplication.subscriberShortData != null &&
					!TextUtils.isEmpty(Storage.getInstance().getLogin()) && !TextUtils.isEmpty(Storage.getInstance().getPassword()) && Storage.getInstance().isNetworkAvailable()) {
				ExecuteCommandDialog dialog = new ExecuteCommandDialog(getActivity());
				dialog.setItem(command.getHttpAPIItem(), command.getGAPath());
				dialog.setEndListener(new ExecuteCommandTask.onEndListener() {
					@Override
					public void onEnd(boolean success, String message) {
						UIUtils.toast(getActivity(), message);
					}
				});
				dialog.show();
			} else if (command.getUSSDItem() != null) {
				ExecuteCommandDialog dialog = new ExecuteCommandDialog(getActivity());
				dialog.setItem(command.getUSSDItem(), command.getGAPath());
				dialog.show();
			} else if (command.getSMSItem() != null && Storage.getInstance().isPhone()) {
				// Only SMS items with parameters are validated. If any field fails, nothing is
				// sent and a notice is shown instead.
				if (command.getSMSItem().isSMSHasParameters() && !isParametersValid(v)) {
					showCheckParametersDialog();
				} else {
					String number = command.getSMSItem().getNumber().toString();
					String text = command.getSMSItem().getFormattedSmsText(Storage.getInstance().getOperator()).toString();
					sendSMSwithDialog(number, text);
					// LogDB records the SMS here, before the confirmation dialog opened just above
					// has been answered.
					LogDB.sendSMS(command.getGAPath(), number, text);
				}
			} else if (command.getPhone() != null && Storage.getInstance().isPhone()) {
				placeCall(context, command.getPhone().getNumber().toString(), command.getGAPath());
			} else if (command.getLinkItem() != null) {
				String uri = command.getLinkItem().getLink().toString();
				openLink(uri);
				LogDB.openLink(command.getGAPath(), uri);
			}
		}
	};

	/**
	 * Only finds the views here; updateUI fills them from onStart. When the arguments flag the
	 * current tariff, a cabinet view is logged with the card's path each time the view is created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		boolean isCurrentTP = getArguments().getBoolean(NavigationController.EXTRA_CURRENT_TP, false);
		if (isCurrentTP) {
			int id = getArguments().getInt(NavigationController.EXTRA_MENU_ID);
			ParentItem card = (ParentItem)Storage.getInstance().getOperator().findById(id);
			if (card != null) {
				LogDB.cabinetView(card.getGAPath(""));
			}
		}
		View root = inflater.inflate(R.layout.fragment_card, container, false);
		mContent = (ViewGroup)root.findViewById(R.id.content);
		mTitle = (TextView)root.findViewById(android.R.id.title);
		mParentTitle = (TextView)root.findViewById(android.R.id.text1);
		mCardTitle = (TextView)root.findViewById(android.R.id.text2);
		mImage = (AsyncImageView)root.findViewById(android.R.id.icon);

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Because the rebuild runs in onStart, the card shows Storage's current data each time the
		// fragment becomes visible again.
		updateUI();
	}

	/**
	 * Clears and refills the content container. Clearing first keeps repeated starts from stacking
	 * duplicate blocks. Nothing is shown when there is no operator or no card with the argument
	 * id.
	 */
	private void updateUI() {
		mContent.removeAllViews();

		if (Storage.getInstance().getOperator() != null) {
			final int id = getArguments().getInt(NavigationController.EXTRA_MENU_ID);
			boolean isCurrentTP = getArguments().getBoolean(NavigationController.EXTRA_CURRENT_TP, false);
			Service service = (Service)getArguments().getSerializable(NavigationController.EXTRA_SERVICE);

			ParentItem card = (ParentItem)Storage.getInstance().getOperator().findById(id);
			if (card != null) {
				if (mParentTitle != null) {
					mParentTitle.setTypeface(Storage.getInstance().getNormalTypeface());
					mParentTitle.setText(card.getParent().getTitle());
				}
				if (mCardTitle != null) {
					mCardTitle.setTypeface(Storage.getInstance().getNormalTypeface());
					mCardTitle.setText(card.getTitle());
				}
				
				// Example: a 1080 px screen with a 16 px margin gives (1080 - 32) / 2 = 524 px.
				// Only the layout params' height is changed, so the new value takes effect at the
				// next layout pass.
				mImageHeight = (XCellApplication.getScreenWidth() - 2 * getResources().getDimensionPixelSize(com.evsario.odp.data.R.dimen.margin)) / 2;
				ViewGroup.LayoutParams lp = mImage.getLayoutParams();
				lp.height = mImageHeight;
				if (mTitle != null) {
					mTitle.setTypeface(Storage.getInstance().getNormalTypeface());
					mTitle.setText(card.getTitle());
					// Caps the title at a quarter of the image height, which is 131 px in the
					// example above.
					mTitle.setMaxHeight(mImageHeight / 4);
				}

				// The image request width is capped at 800 px. A card without an image hides both
				// the image and mTitle, so its title then shows only in mCardTitle.
				if (card.hasImage()) {
					int width = Math.min(XCellApplication.getScreenWidth(), 800);
					mImage.loadImage(card.getImage().toString(), width, 0);
				} else {
					mImage.setVisibility(View.GONE);
					if (mTitle != null) {
						mTitle.setVisibility(View.GONE);
					}
				}

				int N = card.getItemsCount();
				for (int i = 0; i < N; i++) {
					MenuItem item = card.getItemByPosition(i);
					if (item instanceof TextItem) {
						addTextBlock(getActivity(), (TextItem)item, mContent);
					} else if (item instanceof ImageItem) {
						addImageBlock((ImageItem)item, mContent);
					} else if (item instanceof CommandGroupItem  && !isCurrentTP && service == null) {
						addCommandGroup(getActivity(), (CommandGroupItem)item, mContent, getContactsListener());
					} else if (item instanceof TableItem) {
						addTable(getActivity(), mContent, (TableItem)item);
					}
				}

				// Appends the subscriber's current tariff list. Groups become foldable blocks,
				// promos become promo rows, and any other item becomes a clickable row that opens
				// its card. If the list is missing, the method returns early, which also skips the
				// service block below.
				if (isCurrentTP) {
					List list = XCellApplication.subscriberData.lists.getList(Lists.LIST_CURRENT_TP);
					if (list == null) {
						return;
					}
					int N2 = list.getCount();
					for (int i = 0; i < N2; i++) {
						Item item = list.getItem(i);
						if (item instanceof Group) {
							addGroup(mContent, (Group)item);
						} else if (item instanceof Promo) {
							UIUtils.addPromo(mContent, (Promo)item, getActivity().getLayoutInflater());
						} else {
							UIUtils.addItem(mContent, item, getActivity().getLayoutInflater(), itemClickListener);
						}
					}
				}
				// The service passed in the arguments gets its own block, which starts open.
				if (service != null) {
					addService(mContent, service);
				}
			}
		}
	}

	/**
	 * Builds one cabinet group: a title and a content container filled with a promo row or an item
	 * row for each group item.
	 */
	private void addGroup(ViewGroup parent, Group group) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.cabinet_group, parent, false);
		TextView title = (TextView)view.findViewById(android.R.id.title);
		title.setTypeface(Storage.getInstance().getNormalTypeface());
		title.setText(group.getTitle());

		// Groups that are not always open get a clickable title. EXPANDABLE_CLOSE starts them
		// closed; any other value starts them open.
		if (group.getExpandable() != Group.EXPANDABLE_ALWAYS_OPEN) {
			title.setOnClickListener(groupTitleClickListener);
			closeGroup(title, group.getExpandable() == Group.EXPANDABLE_CLOSE ? true : false);
		}

		ViewGroup content = (ViewGroup)view.findViewById(android.R.id.custom);

		for (int i = 0; i < group.getCount(); i++) {
			Item item = group.getItem(i);
			
			if (item instanceof Promo) {
				UIUtils.addPromo(content, (Promo)item, getActivity().getLayoutInflater());
			} else {
				UIUtils.addItem(content, item, getActivity().getLayoutInflater(), itemClickListener);
			}
		}

		// A group whose items produced no rows is not added at all.
		if (content.getChildCount() > 0) {
			parent.addView(view);
		}
	}

	/**
	 * Wraps a single service in the same group layout, with switch changes sent to mSwitchChecked
	 * and the title starting open. As with groups, nothing is added when no row was produced.
	 */
	private void addService(ViewGroup parent, Service service) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.cabinet_group, parent, false);
		TextView title = (TextView)view.findViewById(android.R.id.title);
		title.setTypeface(Storage.getInstance().getNormalTypeface());
		title.setText(service.getTitle());

		title.setOnClickListener(groupTitleClickListener);
		closeGroup(title, false);

		ViewGroup content = (ViewGroup)view.findViewById(android.R.id.custom);

		UIUtils.addSimpleService(content, getActivity().getLayoutInflater(), service, null, mSwitchChecked);
		if (content.getChildCount() > 0) {
			parent.addView(view);
		}
	}

	/**
	 * Shows or hides every sibling after the first child of v's parent, so the layout must keep
	 * the title as child 0. The title then stores !close as its tag, so the next click flips the
	 * state. Its right drawable becomes ic_open when closed and ic_close when open. Colors are set
	 * only when the view has a parent.
	 */
	public static void closeGroup(View v, boolean close) {
		ViewGroup parent = (ViewGroup)v.getParent();
		TextView tv = (TextView)v;

		if (parent != null) {
			int N = parent.getChildCount();
			for (int i = 1; i < N; i++) {
				parent.getChildAt(i).setVisibility(close ? View.GONE : View.VISIBLE);
			}

			tv.setTextColor(v.getResources().getColor(R.color.white));
			tv.setBackgroundColor(v.getResources().getColor(R.color.violent));
		}
		tv.setTag(!close);

		Drawable[] d = ((TextView)v).getCompoundDrawables();
		// Only the right drawable, index 2, is replaced; the other three are passed back
		// unchanged. setBounds is needed because setCompoundDrawables draws with the bounds
		// exactly as given.
		d[2] = v.getContext().getResources().getDrawable(close ? R.drawable.ic_open : R.drawable.ic_close);
		d[2].setBounds(0, 0, d[2].getIntrinsicWidth(), d[2].getIntrinsicHeight());
		tv.setCompoundDrawables(d[0], d[1], d[2], d[3]);
	}



	/**
	 * Adds an optional title bar and then a TableView, filled by TableItemAdapter, to the
	 * container.
	 */
	public void addTable(Context context, ViewGroup container, TableItem item) {
		int default_margin = (int)context.getResources().getDimensionPixelSize(com.evsario.odp.data.R.dimen.margin);
		TextView title = null;
		if (!TextUtils.isEmpty(item.getTitle())) {
			int margin = (int)context.getResources().getDimensionPixelSize(com.evsario.odp.data.R.dimen.margin_double);
			title = new TextView(context);
			title.setTextAppearance(context, com.evsario.odp.sync.R.style.TextAppearance_AppCompat_Medium);
			title.setTextColor(context.getResources().getColor(R.color.white));
			title.setBackgroundColor(getResources().getColor(R.color.violent));
			title.setTypeface(Storage.getInstance().getNormalTypeface());
			title.setText(item.getTitle());
			title.setPadding(margin, 0, margin, 0);
			title.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					getResources().getDimensionPixelSize(R.dimen.navigation_item_height));
			// The 1 px bottom margin leaves a thin gap between the title bar and the table.
			params.setMargins(0, 0, 0, 1);
			container.addView(title, params);
		}
		TableView tv = new TableView(context);
		tv.setPadding(0, 0, 0, 0);
		tv.setCellPadding((int)context.getResources().getDimensionPixelSize(com.evsario.odp.data.R.dimen.margin));
		TableItemAdapter adapter = new TableItemAdapter(context, item);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(default_margin, 0, default_margin, default_margin);

		// Borders and dividers are drawn only when the first row is a header row.
		if (item.isFirstRowTitle()) {
			tv.setDrawBorders(getResources().getBoolean(R.bool.table_with_borders));
			tv.setDividerColor(getResources().getColor(R.color.delimiter));
			tv.setDividerSize(getResources().getDimensionPixelSize(R.dimen.tableDivider));
		}
		tv.setAdapter(adapter);
		// Uses the same collapsed codes as text blocks. The visibility set here is inverted by
		// setupCollapsableBlock, so 0 ends open with ic_close and 1 ends closed with ic_open. A
		// state of 2, or an empty title, leaves the table always visible with no toggle.
		if (title != null && item.getCollapsed() != 2) {
			title.setVisibility(View.VISIBLE);
			CollapsableViewClickListener listener = new CollapsableViewClickListener(title, tv);
			tv.setVisibility(item.getCollapsed() == 0 ? View.GONE : View.VISIBLE);
			setupCollapsableBlock(title, tv);
			title.setOnClickListener(listener);
		}
		container.addView(tv, params);
	}

	/**
	 * The item type picks the layout: 1 is highlight, 2 is remark, and any other value is normal.
	 */
	public void addTextBlock(Context context, TextItem item, ViewGroup parent) {
		int margin = (int)context.getResources().getDimensionPixelSize(com.evsario.odp.data.R.dimen.margin_double);
		int layoutId = R.layout.text_block_normal;
		switch (item.getType()) {
			case 2:
				layoutId = R.layout.text_block_remark;
				break;
			case 1:
				layoutId = R.layout.text_block_highlight;
				break;
		default:
			break;
		}
		View view = getActivity().getLayoutInflater().inflate(layoutId, parent, false);
		TextView title = (TextView)view.findViewById(com.evsario.odp.sync.R.id.title);
		title.setTypeface(Storage.getInstance().getNormalTypeface());
		title.setText(item.getFormattedTitle());
		title.setPadding(margin, 0, margin, 0);

		// A title whose formatted text is empty is hidden.
		if (TextUtils.isEmpty(title.getText())) {
			title.setVisibility(View.GONE);
		}

		final TextView description = (TextView)view.findViewById(R.id.description);
		description.setTypeface(Storage.getInstance().getNormalTypeface());
		CharSequence text = item.getDescription();
		// An empty description hides the description and sets up no toggle, whatever the collapsed
		// state.
		if (TextUtils.isEmpty(text)) {
			description.setVisibility(View.GONE);
		} else {
			description.setText(text);
			// Web URLs and email addresses in the description become clickable links.
			Linkify.addLinks(description, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			// The visibility chosen below is then inverted by setupCollapsableBlock. Example:
			// collapsed 1 sets VISIBLE, the flip makes it GONE and shows ic_open. Collapsed 0 ends
			// shown with ic_close.
			if (item.getCollapsed() != 2) {
				if (!TextUtils.isEmpty(title.getText())) {
					title.setVisibility(View.VISIBLE);
				}
				description.setVisibility(item.getCollapsed() == 0 ? View.GONE : View.VISIBLE);
				CollapsableViewClickListener listener = new CollapsableViewClickListener(title, description);
				setupCollapsableBlock(title, description);
				title.setOnClickListener(listener);
			}
		}

		parent.addView(view);
	}

	/**
	 * Builds a horizontal row of cached images, each at a fixed 180 dp height. Tapping an image
	 * opens PhotoViewActivity at that image's index, with every GUID of the block passed along.
	 */
	public void addImageBlock(ImageItem item, ViewGroup parent) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.image_block, parent, false);
		TextView title = (TextView)view.findViewById(com.evsario.odp.sync.R.id.title);
		title.setTypeface(Storage.getInstance().getBoldTypeface());

		if (TextUtils.isEmpty(item.getTitle())) {
			title.setVisibility(View.GONE);
		} else {
			title.setText(item.getTitle());
		}

		LinearLayout images = (LinearLayout)view.findViewById(R.id.content);
		
		int padding = (int)Storage.getInstance().convertDipToPixels(2);
		// The GUIDs are collected first, so every click listener in the row shares the same array.
		final String[] imageGUIDs = new String[item.getCount()];
		for (int i = 0, N = item.getCount(); i < N; i++) {
			imageGUIDs[i] = item.getImageGuid(i);
		}

		int height = (int)Storage.getInstance().convertDipToPixels(180);
		int width = 0;
		for (int i = 0, N = item.getCount(); i < N; i++) {
			AsyncImageView imageView = new AsyncImageView(getActivity(),  null);
			try {
				String guid = item.getImageGuid(i);
				Bitmap bm = getImage(guid, 0, height);
				// Keeps the bitmap's aspect ratio at the fixed height. Example: 360 px height and
				// a 400x300 bitmap give floor(360 * 400 / 300) = 480 px. Any exception in this
				// block, such as a null bitmap when nothing is cached, leaves the view without a
				// bitmap or click handler, but it is still added to the row.
				width = (int)Math.floor((float)height * bm.getWidth() / bm.getHeight());
				imageView.setImageBitmap(bm);
				imageView.setClickable(true);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				final int index = i;
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), PhotoViewActivity.class);
						intent.putExtra("images", imageGUIDs);
						intent.putExtra("selected_item", index);
						v.getContext().startActivity(intent);
					}
				});
			} catch (Exception e) {
			}
			imageView.setPadding(padding, padding, padding, padding);
			images.addView(imageView, width, height);
		}

		// Uses the same collapsed codes and starting-state inversion as text blocks.
		if (item.getCollapsed() != 2) {
			CollapsableViewClickListener listener = new CollapsableViewClickListener(title, images);
			images.setVisibility(item.getCollapsed() == 0 ? View.GONE : View.VISIBLE);
			setupCollapsableBlock(title, images);
			title.setOnClickListener(listener);
		}

		parent.addView(view);
	}

	/**
	 * Reads the image for a GUID from the permanent file cache and downsamples it through
	 * scaleImage. Returns null when nothing is cached or decoding fails; errors are logged.
	 */
	public static Bitmap getImage(String guid, int desiredWidth, int desiredHeight) {
		Bitmap result = null;
		try {
			byte[] data = FileCache.getPermanentFile(FileCache.getImageKey(guid));
			if (data != null) {
				result = scaleImage(data, desiredWidth, desiredHeight);
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return result;
	}

	/**
	 * Flips the view's visibility and sets the title's right icon to match: ic_close when the view
	 * is now shown, ic_open when it is hidden. Returns whether the view ended up open. Callers
	 * therefore set the inverse of the starting state they want before calling it.
	 */
	private static boolean setupCollapsableBlock(TextView title, View description) {
		boolean open = description.getVisibility() == View.GONE;
		description.setVisibility(open ? View.VISIBLE : View.GONE);

		Drawable[] d = title.getCompoundDrawables();
		d[2] = title.getContext().getResources().getDrawable(open ? R.drawable.ic_close : R.drawable.ic_open);
		d[2].setBounds(0, 0, d[2].getIntrinsicWidth(), d[2].getIntrinsicHeight());
		title.setCompoundDrawables(d[0], d[1], d[2], d[3]);

		return open;
	}

	/**
	 * Toggle handler for text, image and table blocks. It holds the title and content through weak
	 * references, so the listener alone does not keep those views reachable.
	 */
	private static class CollapsableViewClickListener implements View.OnClickListener {
		private WeakReference<View> title;
		private WeakReference<View> description;

		public CollapsableViewClickListener(View title, View description) {
			this.title = new WeakReference<View>(title);
			this.description = new WeakReference<View>(description);
		}
		@Override
		public void onClick(View view) {
			TextView t = (TextView)title.get();
			View desc = description.get();
			if (t != null || desc != null) {
				// Performs the same flip as setupCollapsableBlock. On opening, it also passes the
				// content to UIUtils.ensureVisible with 500.
				boolean open = desc.getVisibility() == View.GONE;
				desc.setVisibility(open ? View.VISIBLE : View.GONE);

				Drawable[] d = t.getCompoundDrawables();
				d[2] = t.getContext().getResources().getDrawable(open ? R.drawable.ic_close : R.drawable.ic_open);
				d[2].setBounds(0, 0, d[2].getIntrinsicWidth(), d[2].getIntrinsicHeight());
				t.setCompoundDrawables(d[0], d[1], d[2], d[3]);
				if (open) {
					UIUtils.ensureVisible(desc, 500);
				}
			}
		}
	}

	/**
	 * Builds a command group: a title button with an optional cached icon, and one command view
	 * inside the group's content.
	 */
	public void addCommandGroup(Context context, CommandGroupItem item, ViewGroup parent, View.OnClickListener contactsClickListener) {
		int margin = (int)context.getResources().getDimensionPixelSize(com.evsario.odp.data.R.dimen.margin_double);
		boolean isCabinet = getArguments().getBoolean(NavigationController.EXTRA_HTTPAPI);
		item.clearCommandViews();
		View view = getActivity().getLayoutInflater().inflate(R.layout.command_block, parent, false);
		Button title = (Button)view.findViewById(R.id.button);
		title.setTypeface(Storage.getInstance().getNormalTypeface());
		title.setText(item.getTitle());
		title.setPadding(margin, 0, margin, 0);

		title.setOnClickListener(commandGroupTitleClickListener);

		// The icon is drawn left of the title. Missing or undecodable data leaves the title
		// without an icon.
		byte[] data = FileCache.getPermanentFile(FileCache.getIconKey(item.getIcon()));
		if (data != null) {
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bm != null) {
				BitmapDrawable d = new BitmapDrawable(context.getResources(), bm);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				title.setCompoundDrawables(d, null, null, null);
			}
		}


		ViewGroup content = (ViewGroup)view.findViewById(R.id.content);
		View action;
		// The button label is the command title, or the group title when the command title is
		// empty.
		action = addCommand(item, content, contactsClickListener, TextUtils.isEmpty(item.getCommandTitle()) ? item.getTitle() : item.getCommandTitle());
		item.addCommandView(item, action);

		// Applies the group's starting collapsed state without the scroll that a title click would
		// trigger.
		closeCommandGroup(title, item.getCollapsed(), false);

		parent.addView(view);
	}

	/**
	 * Only an ODPMainScreen host supplies a contacts listener. Elsewhere this returns null, so the
	 * contacts buttons get no click handler.
	 */
	private View.OnClickListener getContactsListener() {
		return getActivity() instanceof ODPMainScreen ? ((ODPMainScreen)getActivity()).contactsListener : null;
	}

	/**
	 * With a network and a non-empty service code, asks for confirmation and then runs the command
	 * online. Otherwise it falls back to the offline path.
	 */
	private void executeCommand(CommandGroupItem item) {
		if (Storage.getInstance().isNetworkAvailable() && !TextUtils.isEmpty(item.getService())) {
			showConfirmDialog(item);
		} else {
			executeOfflineCommand(item);
		}
	}

	private void showConfirmDialog(final CommandGroupItem item) {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dialog_confirm_title)
		.setMessage(R.string.service_request_add)
		.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				executeOnlineCommand(item);
			}

		})
		.setCancelable(true)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * The service string goes to the B-number argument when the group has a B number, and to the
	 * USSD argument when it has USSD; each argument is null when its flag is off. On success,
	 * LogDB records the service string, or an empty string when neither flag is set.
	 */
	private void executeOnlineCommand(final CommandGroupItem group) {
		new ManageServiceTask(getActivity(), null,
				group.hasBNumber() ? group.getService().toString() : null,
				group.hasUSSD() ? group.getService().toString() : null,
				new ManageServiceTask.onEndListener() {

					@Override
					public void onEnd(boolean success) {
						if (success) {
							LogDB.executeService(group.getGAPath(), !group.hasBNumber() && !group.hasUSSD() ? "" : group.getService().toString());
						}
					}
				}).
				execute();
	}

	/**
	 * The first match wins: offline USSD, then SMS, then phone, and each needs a phone device. If
	 * a button was registered for the command, clicking it reuses that button's checks and
	 * dialogs. Otherwise USSD asks for confirmation with the formatted code, SMS goes to the send
	 * dialog, and a call starts at once.
	 */
	public void executeOfflineCommand(CommandGroupItem item) {
		if (item.hasOfflineUSSD() && Storage.getInstance().isPhone()) {
			USSDItem command = item.getUSSDItem();
			View commandView = item.getCommandView(command);
			if (commandView != null) {
				commandView.performClick();
			} else {
				final String ussdCommand = command.getFormattedUssd(getActivity(), Storage.getInstance().getOperator()).toString();
				final String path = item.getGAPath();
				showConfirmUSSDDialog(ussdCommand, path);
			}
		} else if (item.hasSMSItem() && Storage.getInstance().isPhone()) {
			SMSItem command = item.getSMSItem();
			View commandView = item.getCommandView(command);
			if (commandView != null) {
				commandView.performClick();
			} else {
				String number = command.getNumber().toString();
				String text = command.getFormattedSmsText(Storage.getInstance().getOperator()).toString();
				sendSMSwithDialog(number, text);
				LogDB.sendSMS(item.getGAPath(), number, text);
			}
		} else if (item.hasPhone() && Storage.getInstance().isPhone()) {
			Phone phone = item.getPhone();
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData( Uri.parse("tel:" + Uri.encode(phone.getNumber().toString()))); //$NON-NLS-1$
			startActivity(intent);
			LogDB.callPhone(item.getGAPath(), phone.getNumber().toString());
		}
	}

	/**
	 * Only the positive button sends and logs the USSD code. Cancel and the back key just dismiss
	 * the dialog.
	 */
	private void showConfirmUSSDDialog(final String ussdCommand, final String path) {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dialog_confirm_title)
		.setMessage(getString(R.string.dialog_send_ussd_confirmation_message, ussdCommand))
		.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				executeUSSD(ussdCommand);
				LogDB.sendUSSD(path, ussdCommand);
			}

		})
		.setCancelable(true)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	private void executeUSSD(String command) {
		try {
			Intent intent = new Intent(Intent.ACTION_CALL);
			// Uri.encode escapes characters such as '#' so they stay part of the dialed string
			// instead of being read as URI syntax. A failure to start the call, such as a
			// SecurityException, is logged and not shown to the user.
			intent.setData( Uri.parse("tel:" + Uri.encode(command))); //$NON-NLS-1$
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	/**
	 * This two-argument form scrolls the content into view when a group opens.
	 */
	public static int closeCommandGroup(View v, int collapsedState) {
		return closeCommandGroup(v, collapsedState, true);
	}

	/**
	 * Collapsed codes: 1 means closed, 0 means open, and 2 means always shown with no icon change.
	 * Returns and tags the next state: 1 becomes 0, 0 becomes 1, and 2 stays 2. Example: starting
	 * at 1 hides every sibling after child 0, shows ic_open and tags 0. A click then passes 0,
	 * which shows the siblings, scrolls them into view when allowed, shows ic_close and tags 1.
	 */
	public static int closeCommandGroup(View v, int collapsedState, boolean ensureVisible) {
		ViewGroup parent = (ViewGroup)v.getParent();
		TextView tv = (TextView)v;

		if (parent != null) {
			int N = parent.getChildCount();
			for (int i = 1; i < N; i++) {
				parent.getChildAt(i).setVisibility(collapsedState == 1 ? View.GONE : View.VISIBLE);
			}

			if (collapsedState != 1) {
				tv.setTextColor(v.getResources().getColor(R.color.white));
				tv.setBackgroundColor(v.getResources().getColor(R.color.violent));
				if (ensureVisible) {
					UIUtils.ensureVisible(parent, 500);
				}
			} else {
				tv.setTextColor(v.getResources().getColor(R.color.white));
				tv.setBackgroundColor(v.getResources().getColor(R.color.violent));
			}
		}

		int nextCollapsedState = 2;
		if (collapsedState == 1) {
			nextCollapsedState = 0;
		} else if (collapsedState == 0) {
			nextCollapsedState = 1;
		}
		tv.setTag(nextCollapsedState);

		if (collapsedState != 2) {
			Drawable[] d = ((TextView)v).getCompoundDrawables();
			d[2] = v.getContext().getResources().getDrawable(collapsedState == 1 ? R.drawable.ic_open : R.drawable.ic_close);
			d[2].setBounds(0, 0, d[2].getIntrinsicWidth(), d[2].getIntrinsicHeight());
			tv.setCompoundDrawables(d[0], d[1], d[2], d[3]);
		}

		return nextCollapsedState;
	}

	/**
	 * A failure to open the link, such as having no app that handles the URI, is logged rather
	 * than reported.
	 */
	private void openLink(String uri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uri));
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}


	/**
	 * Inflates a command button that holds the group under TAG_ACTION. A null transformation
	 * method shows the label exactly as given, without any all-caps transformation from the theme.
	 */
	public View addCommand(final CommandGroupItem command, final ViewGroup parent, final View.OnClickListener contactsClickListener, CharSequence defaultTitle) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.command, parent, false);

		Button btn = (Button)view.findViewById(android.R.id.button1);
		btn.setTypeface(Storage.getInstance().getNormalTypeface());
		btn.setTag(TAG_ACTION, command);
		btn.setTransformationMethod(null);
		btn.setText(defaultTitle);
		btn.setOnClickListener(commandClickListener);
		// The SMS path checks and saves the fields that are tagged on the button.
		if (command.getSMSItem() != null) {
			// The field views are added into the command layout itself, under the button.
			addParameters(command.getSMSItem(), btn, (ViewGroup) view, contactsClickListener);
		}

		parent.addView(view);
		return view;
	}

	/**
	 * Adds one editor per field name and stores the list on the button under TAG_EDITORS, where
	 * isParametersValid reads it.
	 */
	private void addParameters(UssdSmsItem command, View commandView, ViewGroup container, View.OnClickListener contactsClickListener) {
		ArrayList<EditText> editors = new ArrayList<EditText>();
		for (String fieldName : command.getFieldNames()) {
			addField(container, contactsClickListener, editors, fieldName);
		}
		commandView.setTag(TAG_EDITORS, editors);
	}

	private void addParameters(SMSItem command, View commandView, ViewGroup container, View.OnClickListener contactsClickListener) {
		ArrayList<EditText> editors = new ArrayList<EditText>();
		for (String fieldName : command.getFieldNames()) {
			addField(container, contactsClickListener, editors, fieldName);
		}
		commandView.setTag(TAG_EDITORS, editors);
	}

	private void addParameters(USSDItem command, View commandView, ViewGroup container, View.OnClickListener contactsClickListener) {
		ArrayList<EditText> editors = new ArrayList<EditText>();
		for (String fieldName : command.getFieldNames()) {
			addField(container, contactsClickListener, editors, fieldName);
		}
		commandView.setTag(TAG_EDITORS, editors);
	}

	/**
	 * Looks up the field definition by name from the operator. A definition with layout -1 gets no
	 * editor. The editor starts with the field's last value, which is also copied into the current
	 * value. Each text change writes the current value through updateEditorState.
	 */
	private void addField(ViewGroup container, View.OnClickListener contactsClickListener, ArrayList<EditText> editors, String fieldName) {
		FieldItem fld = Storage.getInstance().getOperator().getFieldByName(fieldName);
		if (fld.getResourceLayout() != -1) {
			View field = getActivity().getLayoutInflater().inflate(fld.getResourceLayout(), container, false);
			container.addView(field);

			final EditText e = (EditText)field.findViewById(com.evsario.odp.data.R.id.value);
			e.setTypeface(Storage.getInstance().getNormalTypeface());
			e.setHint(fld.getHint());
			e.setInputType(fld.getInputType());
			e.setText(fld.getLastValue());
			e.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					updateEditorState(e);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			fld.setCurrentValue(fld.getLastValue());
			e.setTag(fld);


			// Fields of type 2 show a contacts button that is tagged with its editor.
			if (fld.getType() == 2) {
				ImageButton contacts = (ImageButton)field.findViewById(com.evsario.odp.data.R.id.contacts);
				contacts.setVisibility(View.VISIBLE);
				contacts.setOnClickListener(contactsClickListener);
				contacts.setTag(e);
			}

			editors.add(e);
		}
	}

	/**
	 * The editor's tag must be its FieldItem, as set in addField.
	 */
	public static void updateEditorState(EditText editor) {
		FieldItem fld = (FieldItem)editor.getTag();
		fld.setCurrentValue(editor.getText().toString());
	}

	@SuppressWarnings("unused")
	private static boolean isPhoneCommand(MenuItem command) {
		return command instanceof USSDItem || command instanceof UssdSmsItem || command instanceof Phone || command instanceof SMSItem;
	}

	/**
	 * Walks the editors in order and saves each valid field's current value before checking the
	 * next one. So a failure stops at the first invalid field, with the earlier fields already
	 * saved. The view must carry a TAG_EDITORS list.
	 */
	private static boolean isParametersValid(View view) {
		@SuppressWarnings("unchecked")
		java.util.List<EditText> editors = (java.util.List<EditText>)view.getTag(TAG_EDITORS);
		for (EditText editor : editors) {
			FieldItem field = (FieldItem)editor.getTag();
			if (!field.isValid(editor.getText().toString())) {
				return false;
			} else {
				field.saveCurrentValue();
			}
		}
		return true;
	}

	/**
	 * divideMessage splits the text into parts that each fit one SMS. Each part gets one sent
	 * broadcast and one delivery broadcast, both carrying the number. Example: a text split into 3
	 * parts builds 3 intents in each list.
	 */
	public void sendSms(String number, String text) {
		SmsManager smsManager = SmsManager.getDefault();

		ArrayList<String> smsText = smsManager.divideMessage(text);
		ArrayList<PendingIntent> sentItents = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliverItents = new ArrayList<PendingIntent>();
		for (int i = 0; i < smsText.size(); i++) {
			Intent intent = new Intent(SENT_INTENT_ACTION);
			intent.putExtra(SENT_INTENT_ADDRESS, number);
			sentItents.add(PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

			Intent di = new Intent(DELIVER_INTENT_ACTION);
			di.putExtra(SENT_INTENT_ADDRESS, number);
			deliverItents.add(PendingIntent.getBroadcast(getActivity(), 0, di, PendingIntent.FLAG_CANCEL_CURRENT));
		}

		smsManager.sendMultipartTextMessage(number, null, smsText, sentItents, deliverItents);
	}

	/**
	 * The dialog shows both the number and the text. Only the positive button sends the message.
	 */
	private void sendSMSwithDialog(final String number, final String text) {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dialog_confirm_title)
		.setMessage(getResources().getString(R.string.dialog_send_sms_confirmation_message, number, text))
		.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendSms(number, text);
			}
		}).create().show();
	}

	/**
	 * Shown when isParametersValid rejects a field.
	 */
	private void showCheckParametersDialog() {
		new AlertDialog.Builder(getActivity())
		.setMessage(R.string.check_parameters)
		.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create().show();
	}

	/**
	 * The call is logged even if it fails to start, because callPhone catches and logs the
	 * failure.
	 */
	private static void placeCall(Context context, String number, String path) {
		callPhone(context, number);
		LogDB.callPhone(path, number);
	}

	private static void callPhone(Context context, String phone) {
		try {
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData( Uri.parse("tel:" + Uri.encode(phone))); //$NON-NLS-1$
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	/**
	 * Decodes in two passes. The first reads only the bounds; the second decodes with a sample
	 * size taken from the larger of the two size ratios, where a desired size of 0 counts as ratio
	 * 1. Only when both desired sizes are non-zero is the result resized exactly to them, ignoring
	 * the aspect ratio. Any Throwable, including running out of memory, returns null.
	 */
	@SuppressLint("NewApi")
	public static Bitmap scaleImage(byte[] imageData, int desiredWidth, int desiredHeight) {
		Bitmap result;
		try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inScaled = false;
	        options.inPurgeable = true;
	        options.inJustDecodeBounds = true;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
				options.inPreferQualityOverSpeed = false;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	options.inMutable = true;
	        }
	        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
	        options.inJustDecodeBounds = false;
	        int sourceWidth = options.outWidth;
	        int sourceHeight = options.outHeight;
			int desiredSampleSize = 1;
			// Example: a 1600x1200 source with desired 0x360 gives widthSS 1 and heightSS
			// round(3.33) = 3. BitmapFactory rounds a sample size of 3 down to 2, giving 800x600.
			int widthSS = desiredWidth != 0 ? Math.round((float)sourceWidth / desiredWidth) : 1;
			int heightSS = desiredHeight != 0 ? Math.round((float)sourceHeight / desiredHeight) : 1;
			if (widthSS > heightSS) {
				desiredSampleSize = widthSS;
			} else {
				desiredSampleSize = heightSS;
			}
			int powerOfTwoSample = 1;
			while(powerOfTwoSample * 2 < desiredSampleSize) {
				powerOfTwoSample *= 2;
			}
			options.inSampleSize = desiredSampleSize;
	        options.inJustDecodeBounds = false;
	        result = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
	        if (desiredWidth != 0 && desiredHeight != 0) {
	        	result = Bitmap.createScaledBitmap(result, desiredWidth, desiredHeight, false);
	        }
		} catch (Throwable e) {
			Log.e(TAG, Log.getStackTraceString(e));
			result = null;
		}
		return result;
	}
}
