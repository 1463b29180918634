package com.telverel.functionlist;

import android.content.Context;

import com.telverel.mirrorop.presenter.R;

import java.util.Arrays;
import java.util.List;

/**
 * The functions shown on Home, in the order of R.array.function_name_list_item.
 */
public class FunctionListItem {
    private static FunctionListItem sFunctionListItem = null;
    private final List<String> mHomeFunctionList;

    private FunctionListItem(Context context) {
        mHomeFunctionList = Arrays.asList(context.getResources().getStringArray(R.array.function_name_list_item));
    }

    public static FunctionListItem getInstance(Context context, boolean reset) {
        if (sFunctionListItem == null || reset)
            sFunctionListItem = new FunctionListItem(context);
        return sFunctionListItem;
    }

    public List<String> GetHomeFunctionList() {
        return mHomeFunctionList;
    }
}
