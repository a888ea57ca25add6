/*
 * Builds a screen listing the cards of one menu group, with sticky headers naming each card's
 * parent. It reads a menu id from saved state or arguments, looks it up in the operator tree held
 * by Storage, and lists that group's cards for the selected type of service. Tapping a card sends
 * a local broadcast with ACTION_SHOW_ITEM and the card id, leaving navigation to whatever receives
 * it. onSaveInstanceState writes the id back so a recreated view opens the same group.
 */
package com.evsario.xcell.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import com.eowise.recyclerview.stickyheaders.StickyHeadersBuilder;
import com.eowise.recyclerview.stickyheaders.StickyHeadersItemDecoration;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.CardItem;
import com.evsario.ussdmenu.data.ParentItem;
import com.evsario.xcell.DividerItemDecoration;
import com.evsario.xcell.NavigationController;

public class TwoLevelListFragment extends Fragment {

    private TwoLevelListAdapter mAdapter;
    private RecyclerView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_two_levels, container, false);

        if (Storage.getInstance().getOperator() != null) {
            int id;

            // Saved state wins over arguments. Both carry the same value because
            // onSaveInstanceState copies it from the arguments; a missing key reads as 0.
            if (null != savedInstanceState) {
                id = savedInstanceState.getInt(NavigationController.EXTRA_MENU_ID);
            } else {
                id = getArguments().getInt(NavigationController.EXTRA_MENU_ID);
            }

            // The lookup result is cast to ParentItem, so an id naming an item of another type
            // throws here rather than reaching the null check.
            ParentItem group = (ParentItem) Storage.getInstance().getOperator().findById(id);
            if (null != group) {
                TextView title = (TextView) view.findViewById(android.R.id.title);
                // The layout's title view is optional; without it only the list is filled.
                if (null != title) {
                    title.setTypeface(Storage.getInstance().getNormalTypeface());
                    title.setText(group.getTitle());
                }
                // Cards are filtered by the service type selected at the moment the view is
                // created; a later change shows only after the view is rebuilt.
                mAdapter = new TwoLevelListAdapter(group.getCards(Storage.getInstance().getSelectedTypeOfService()));
                mAdapter.setItemClickListener(new TwoLevelListAdapter.OnItemClickListener() {
                    @Override
                    public void onClick(int menuItemId) {
                        Intent intent = new Intent(NavigationController.ACTION_SHOW_ITEM);
                        intent.putExtra(NavigationController.EXTRA_MENU_ID, menuItemId);
                        // A local broadcast reaches only receivers in this app's process.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                });
            }
            // Only a group that was found is logged.
            if (null != group) LogDB.pageView(group.getGAPath());
        }

        // Without an operator or a group found, the list is shown empty.
        if (mAdapter == null) mAdapter = new TwoLevelListAdapter(new ArrayList<CardItem>());
        mList = (RecyclerView) view.findViewById(R.id.content);
        mList.setAdapter(mAdapter);
        mList.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemDecoration d = new DividerItemDecoration(getActivity(), 1);
        d.setDivider(getResources().getDrawable(R.drawable.list_delimiter));
        mList.addItemDecoration(d);

        // The sticky-header decoration gets both the row adapter and its header adapter, which
        // index the same list, so header positions line up with rows.
        StickyHeadersItemDecoration headers = new StickyHeadersBuilder()
                .setAdapter(mAdapter)
                .setRecyclerView(mList)
                .setStickyHeadersAdapter(mAdapter.getHeadersAdapter(), false)
                .build();

        mList.addItemDecoration(headers);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id comes from the arguments, not from the list, so the arguments must be present
        // whenever state is saved.
        outState.putInt(NavigationController.EXTRA_MENU_ID, getArguments().getInt(NavigationController.EXTRA_MENU_ID));
    }
}
