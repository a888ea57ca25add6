/*
 * Builds a single column of cards for the children of one menu entry, identified by an int id in
 * the arguments. onCreateView logs a page view for that entry and then calls updateUI. updateUI
 * clears the container, sets the title and adds one card for each child returned for the service
 * type currently selected in Storage. Each card shows a title, an optional short description and
 * an image that loads asynchronously. Tapping a card broadcasts ACTION_SHOW_ITEM with the card's
 * id, so the navigation layer decides what opens next.
 */
package com.evsario.xcell.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;
import com.evsario.ui.widget.AsyncImageView;
import com.evsario.ussdmenu.data.CardItem;
import com.evsario.ussdmenu.data.ParentItem;
import com.evsario.xcell.NavigationController;
import com.evsario.xcell.XCellApplication;

public class OneLevelListFragment extends Fragment {

	private ViewGroup mContent;
	private TextView mTitle;
	private int mImageHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		int id = getArguments().getInt(NavigationController.EXTRA_MENU_ID);

		if(Storage.getInstance().getOperator() != null) {
			// The cast expects the id to resolve to a ParentItem; a null result only skips the
			// log.
			ParentItem parent = (ParentItem) Storage.getInstance().getOperator().findById(id);
			if(parent != null) LogDB.pageView(parent.getGAPath());
		}

		View root = inflater.inflate(R.layout.fragment_one_level, container, false);

		mContent = (ViewGroup) root.findViewById(R.id.content);
		mTitle = (TextView) root.findViewById(android.R.id.title);
	
		updateUI();
		
		return root;
	}
	
	private void updateUI(){

        // Clearing first stops a repeated call from stacking duplicate cards.
        mContent.removeAllViews();

        int id = getArguments().getInt(NavigationController.EXTRA_MENU_ID);

        if (Storage.getInstance().getOperator() != null) {
            ParentItem parent = (ParentItem) Storage.getInstance().getOperator().findById(id);
            if (parent != null) {
                
            	// mTitle can be null when the layout has no title view, so the title is set only
            	// when the view exists.
            	if(mTitle != null){
            		mTitle.setTypeface(Storage.getInstance().getNormalTypeface());
            		mTitle.setText(parent.getTitle());
            	}

                // Half of the screen width, after subtracting the margin on both sides
                mImageHeight = (XCellApplication.getScreenWidth()
                        - getResources().getDimensionPixelSize(com.evsario.odp.data.R.dimen.margin) * 2) / 2;

                // mImageHeight has to be set before this loop because addCard reads it for every
                // card. For example, a 1080 px screen with a 16 px margin gives (1080 - 32) / 2 =
                // 524 px.
                for (CardItem card : parent.getCards(Storage.getInstance().getSelectedTypeOfService())) {
                    addCard(card);
                }
            }
        }
	}
	
	private void addCard(CardItem item){

		CardView card = (CardView) getActivity().getLayoutInflater().inflate(R.layout.card, mContent, false);

        TextView title = (TextView) card.findViewById(android.R.id.title);
        title.setTypeface(Storage.getInstance().getBoldTypeface());
        title.setText(item.getTitle());

        TextView description = (TextView) card.findViewById(android.R.id.text1);
        description.setTypeface(Storage.getInstance().getNormalTypeface());
        // The description is shown only when a short description exists and its text is not empty;
        // otherwise it is removed from the layout.
        if (item.hasShortDescription() && !TextUtils.isEmpty(item.getShortDescription().getDescription())){
            description.setText(item.getShortDescription().getDescription());
        } else {
            description.setVisibility(View.GONE);
        }

        AsyncImageView image = (AsyncImageView) card.findViewById(android.R.id.icon);
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        // Every card reserves the same image height, whether or not the card has an image.
        lp.height = mImageHeight;

        if (item.hasImage()) {
            // Load at most 800 px wide
            int width = Math.min(XCellApplication.getScreenWidth(), 800);
            image.loadImage(item.getImage().toString(), width, 0);
        }
		
		// The id is stored in the tag so that the click handler can read it back from the view.
		// The cast on click relies on getId returning an int, boxed here as an Integer.
		card.setTag(item.getId());
		card.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NavigationController.ACTION_SHOW_ITEM);
				intent.putExtra(NavigationController.EXTRA_MENU_ID, ((Integer) v.getTag()).intValue());
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
			
		});
		
		mContent.addView(card);
	}


}
