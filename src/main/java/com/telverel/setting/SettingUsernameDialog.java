/*
 * Shows the shared edit dialog layout for the login name that DeviceListFragment sends to the
 * receiver. The starting text comes from the constructor, not from the stored preference, so the
 * caller chooses what is shown. OK commits the typed text under the login name key and then calls
 * the callback.
 */
package com.telverel.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.extron.sharelink.R;

/**
 * Edits the user name shown to the receiver. OK saves the typed name and tells the caller,
 * Cancel only closes.
 */
public class SettingUsernameDialog extends Dialog {
    public interface SettingUsernameDialogCallBack {
        void SettingUsernameDialogCallBackFun();
    }

    private SettingUsernameDialogCallBack mCallBack = null;
    private String mName = null;
    private EditText mEdit = null;

    /**
     * name may be null; setText then shows an empty field.
     */
    public SettingUsernameDialog(Context context, SettingUsernameDialogCallBack callBack, String name) {
        super(context);
        mCallBack = callBack;
        mName = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_edit_dialog);

        mEdit = (EditText) findViewById(R.id.dialog_edit);
        mEdit.setText(mName);

        findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name is stored as is; at login, DeviceListFragment falls back to the
                // device model.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .putString(getContext().getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME), mEdit.getText().toString())
                        .commit();
                // Called without a null check, so a callback must be passed.
                mCallBack.SettingUsernameDialogCallBackFun();
                dismiss();
            }
        });
        findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
