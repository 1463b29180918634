/*
 * Shows one text field for the browser start page preference, filled from the default
 * SharedPreferences each time onCreate runs. OK writes the typed text with commit, which writes
 * before returning, and then calls the callback, so the caller reads the new value. Cancel
 * dismisses without writing.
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
 * Edits the browser's start page: the saved one, else www.google.com. OK saves the typed page
 * and tells the caller, Cancel only closes.
 */
public class SettingBrowserDialog extends Dialog {
    /**
     * Runs after the new value is saved and before the dialog closes.
     */
    public interface SettingBrowserDialogCallBack {
        void SettingBrowserDialogCallBackFun();
    }

    private SettingBrowserDialogCallBack mCallBack = null;
    private EditText mEdit = null;

    public SettingBrowserDialog(Context context, SettingBrowserDialogCallBack callBack) {
        super(context);
        mCallBack = callBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_edit_dialog);

        final String key = getContext().getString(R.string.PREF_SETTING_BROWSER);
        mEdit = (EditText) findViewById(R.id.dialog_edit);
        mEdit.setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(key, "www.google.com"));

        findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is stored as typed: it is not trimmed and may be empty.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .putString(key, mEdit.getText().toString())
                        .commit();
                // Called without a null check, so a callback must be passed to the constructor.
                mCallBack.SettingBrowserDialogCallBackFun();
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
