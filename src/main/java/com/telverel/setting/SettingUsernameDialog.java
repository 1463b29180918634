package com.telverel.setting;

import android.app.Dialog;
import android.content.Context;

/**
 * TODO [settings]
 */
public class SettingUsernameDialog extends Dialog {
    public interface SettingUsernameDialogCallBack {
        void SettingUsernameDialogCallBackFun();
    }

    public SettingUsernameDialog(Context context, SettingUsernameDialogCallBack callBack, String name) {
        super(context);
    }
}
