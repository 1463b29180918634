package com.telverel.setting;

import android.app.Dialog;
import android.content.Context;

/**
 * TODO [settings]
 */
public class SettingBrowserDialog extends Dialog {
    public interface SettingBrowserDialogCallBack {
        void SettingBrowserDialogCallBackFun();
    }

    public SettingBrowserDialog(Context context, SettingBrowserDialogCallBack callBack) {
        super(context);
    }
}
