package com.telverel.mirrorop.presenter;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The start screen: one button per configured function, then the add button.
 */
public class HomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.home, container, false);
        PresenterManager presenterManager = ((MainActivity) getActivity()).getPresenterManager();
        int size = presenterManager.convertDpToPixel(96);
        for (ImageView button : presenterManager.getFunctionImageViewList(true))
            view.addView(button, new ViewGroup.LayoutParams(size, size));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).refreshUI(PresenterManager.FRAGMENT_HOME);
    }
}
