/*
 * Shows a service log passed in the fragment arguments as a list of rows under a title.
 * onCreateView reads the ServiceLog and a title from the arguments and puts the title in the path
 * view. It records a cabinet view in LogDB under that title. addServiceLog then inflates one row
 * per log entry into the content layout.
 */
package com.evsario.xcell.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsario.odp.cabinet.Entry;
import com.evsario.odp.cabinet.ServiceLog;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.NavigationController;

public class ServiceLogFragment extends BaseFragment {

    public static final String TAG = ServiceLogFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_service_log, container, false);

        LinearLayout content = (LinearLayout) rootView.findViewById(R.id.content);
        // Both arguments must be set by the caller: the title is dereferenced with toString below,
        // and the log is iterated in addServiceLog.
        ServiceLog result = (ServiceLog) getArguments().getSerializable(NavigationController.EXTRA_SERVICE_LOG);
        CharSequence cabinetTitle = getArguments().getCharSequence(NavigationController.EXTRA_MENU_ID);

        TextView path = (TextView) rootView.findViewById(R.id.path2);
        path.setText(cabinetTitle);

        LogDB.cabinetView(cabinetTitle.toString());

        addServiceLog(result, content);
        return rootView;
    }

    /**
     * Adds entries in index order from 0 to getCount() minus one, so an empty log leaves the
     * container empty. Each row is inflated with the container as parent for layout parameters but
     * not attached, then added explicitly.
     */
    @SuppressWarnings("deprecation")
    private void addServiceLog(ServiceLog log, LinearLayout serviceLogView) {
        for (int i = 0; i < log.getCount(); i++) {
            Entry entry = log.getItem(i);
            View view = getActivity().getLayoutInflater().inflate(R.layout.cabinet_entry, serviceLogView, false);

            // Each row's four text views take the entry's date, description, command and result,
            // found through the framework ids used in cabinet_entry.
            TextView date = (TextView) view.findViewById(android.R.id.text1);
            date.setTypeface(Storage.getInstance().getNormalTypeface());
            date.setText(entry.date);

            TextView value = (TextView) view.findViewById(android.R.id.text2);
            value.setTypeface(Storage.getInstance().getNormalTypeface());
            value.setText(entry.description);

            TextView service = (TextView) view.findViewById(android.R.id.title);
            service.setTypeface(Storage.getInstance().getNormalTypeface());
            service.setText(entry.command);

            TextView operation = (TextView) view.findViewById(android.R.id.custom);
            operation.setTypeface(Storage.getInstance().getNormalTypeface());
            operation.setText(entry.result);

            serviceLogView.addView(view);
        }
    }

}
