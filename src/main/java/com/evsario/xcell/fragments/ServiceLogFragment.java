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

/**
 * Read-only list of service-log entries passed in through the arguments; each entry is inflated
 * into its own row.
 */
public class ServiceLogFragment extends BaseFragment {

    public static final String TAG = ServiceLogFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_service_log, container, false);

        LinearLayout mContent = (LinearLayout) rootView.findViewById(R.id.content);
        // Both argument keys must be present. A missing log or title causes a NullPointerException
        // below, because getCount and toString are called on the values with no check.
        ServiceLog result = (ServiceLog) getArguments().getSerializable("extra_service_log");
        CharSequence cabinetTitle = getArguments().getCharSequence("extra_menu_id");

        TextView path = (TextView) rootView.findViewById(R.id.path2);
        path.setText(cabinetTitle);

        // Records that this cabinet screen was viewed, keyed by the displayed title.
        LogDB.cabinetView(cabinetTitle.toString());

        AddServiceLog(result, mContent);
        return rootView;
    }

    @SuppressWarnings("deprecation")
    private void AddServiceLog(ServiceLog log, LinearLayout serviceLogView) {
        for (int i = 0; i < log.getCount(); i++) {
            Entry entry = log.getItem(i);
            // Inflated with the parent so layout params apply, but attachToRoot is false so the
            // row can be filled in before addView.
            View view = getActivity().getLayoutInflater().inflate(R.layout.cabinet_entry, serviceLogView, false);

            TextView mDate = (TextView) view.findViewById(android.R.id.text1);
            mDate.setTypeface(Storage.getInstance().getNormalTypeface());
            mDate.setText(entry.date);

            TextView mValue = (TextView) view.findViewById(android.R.id.text2);
            mValue.setTypeface(Storage.getInstance().getNormalTypeface());
            mValue.setText(entry.description);

            TextView mService = (TextView) view.findViewById(android.R.id.title);
            mService.setTypeface(Storage.getInstance().getNormalTypeface());
            mService.setText(entry.command);

            TextView mOperation = (TextView) view.findViewById(android.R.id.custom);
            mOperation.setTypeface(Storage.getInstance().getNormalTypeface());
            mOperation.setText(entry.result);

            serviceLogView.addView(view);
        }
    }

}
