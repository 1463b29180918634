/*
 * Shows a dialog that logs in to a receiver or logs out of the current one, chosen by
 * WPSClientAdapter's status at the moment of the tap. The list under the address field is read
 * from the receiver table of MOPGlobal.m_ReceiverDB once, when the view is built. A successful
 * connect writes the address, the host name the SDK reported and the current time back into that
 * table, so the receiver sorts first the next time the dialog opens. After a connect or a
 * disconnect, the optional DeviceListListener is told and the dialog dismisses itself.
 */
package com.telverel.receiversearch;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.telverel.mirrorop.presenter.DBHelper;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects to a receiver by address, or disconnects from the connected one. Lists the receivers
 * connected to before, newest first; tapping one fills the address field.
 */
public class DeviceListFragment extends DialogFragment {
    /**
     * Called after a successful connect or after a disconnect, just before the dialog is
     * dismissed, so the host can refresh what it shows about the connection.
     */
    public interface DeviceListListener {
        void updateConnectDevice();
    }

    /**
     * Optional; while it is null, connects and disconnects notify nobody.
     */
    private DeviceListListener mListener = null;
    private WPSClientAdapter mWpsClient = null;
    private EditText mAddress = null;
    /**
     * Rows for the SimpleAdapter, each a map keyed by the address and name column names; a list
     * position indexes straight into it, which is why the click handler reads from here.
     */
    private final List<Map<String, String>> mReceivers = new ArrayList<Map<String, String>>();

    public void setDeviceListListener(DeviceListListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_list, container, false);
        mWpsClient = WPSClientAdapter.getInstance(getActivity());

        mAddress = (EditText) view.findViewById(R.id.device_address);
        Button connect = (Button) view.findViewById(R.id.device_connect);
        // The label is chosen only once, when the view is built; the click handler reads the
        // status again, so the action follows the status at tap time.
        if (mWpsClient.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED)
            connect.setText(R.string.STR_IDX_DISCONNECT);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWpsClient.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED)
                    disconnect();
                else
                    connect(mAddress.getText().toString().trim());
            }
        });

        // Must run before the adapter is created, because SimpleAdapter reads this same list
        // object.
        loadReceivers();
        ListView list = (ListView) view.findViewById(R.id.device_list);
        list.setAdapter(new SimpleAdapter(getActivity(), mReceivers, android.R.layout.simple_list_item_2,
                new String[] { DBHelper.COLUMN_NAME, DBHelper.COLUMN_ADDRESS },
                new int[] { android.R.id.text1, android.R.id.text2 }));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only fills the field; the user still taps the connect button.
                mAddress.setText(mReceivers.get(position).get(DBHelper.COLUMN_ADDRESS));
            }
        });
        return view;
    }

    private void loadReceivers() {
        mReceivers.clear();
        // Newest last use first; rows with equal times fall back to the higher rowid first. Cursor
        // indexes follow the projection, so 0 is the address and 1 is the name.
        Cursor cursor = MOPGlobal.m_ReceiverDB.query(DBHelper.TABLE_RECEIVER,
                new String[] { DBHelper.COLUMN_ADDRESS, DBHelper.COLUMN_NAME },
                null, null, null, null, DBHelper.COLUMN_LAST_USE + " DESC, rowid DESC");
        try {
            while (cursor.moveToNext()) {
                Map<String, String> receiver = new HashMap<String, String>();
                receiver.put(DBHelper.COLUMN_ADDRESS, cursor.getString(0));
                receiver.put(DBHelper.COLUMN_NAME, cursor.getString(1));
                mReceivers.add(receiver);
            }
        } finally {
            // In finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
    }

    private String getUsername() {
        String name = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME), null);
        // A missing or empty stored name falls back to the device model; for example, an empty
        // string saved by the user name dialog logs in as Build.MODEL.
        return (name == null || name.isEmpty()) ? Build.MODEL : name;
    }

    private void connect(String address) {
        // The caller has already trimmed the text, so a field holding only spaces also ends here,
        // with the error on the field and the dialog left open.
        if (address.isEmpty()) {
            mAddress.setError(getString(R.string.STR_IDX_ENTER_ADDRESS));
            return;
        }

        int code = mWpsClient.connect(address, getUsername());
        Log.d("AWSENDER", "DeviceListFragment::connect " + address + " code = " + code);
        // A negative SDK code is a failure; the dialog stays open so the address can be corrected,
        // and the code is shown in the message.
        if (code < 0) {
            MOPGlobal.MessageBox(getActivity(), getString(R.string.STR_IDX_ERROR),
                    getString(R.string.STR_IDX_CONNECT_FAILED, address, code), null);
            return;
        }

        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_ADDRESS, address);
        values.put(DBHelper.COLUMN_NAME, mWpsClient.deviceHostname);
        values.put(DBHelper.COLUMN_LAST_USE, System.currentTimeMillis());
        // CONFLICT_REPLACE deletes any row that clashes on a unique constraint and inserts this
        // one. deviceHostname was set by WPSClientAdapter.connect on success.
        MOPGlobal.m_ReceiverDB.insertWithOnConflict(DBHelper.TABLE_RECEIVER, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);

        if (mListener != null)
            mListener.updateConnectDevice();
        dismiss();
    }

    private void disconnect() {
        // WPSClientAdapter.disconnect stops any running mirroring, logs out and sets the status to
        // disconnected, so the next opening shows the connect label.
        mWpsClient.disconnect();
        if (mListener != null)
            mListener.updateConnectDevice();
        dismiss();
    }
}
