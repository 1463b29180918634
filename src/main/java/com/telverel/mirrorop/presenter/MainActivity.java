package com.telverel.mirrorop.presenter;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

import com.telverel.actionbar.ActionBar;
import com.telverel.actionbar.ActionBarAbs;
import com.telverel.footerbar.FooterBar;
import com.telverel.footerbar.FooterBarBase;
import com.telverel.mirrorop2sdk.util.BaseStationProperty;
import com.telverel.screenmirroring.mvvm.MediaPjScreenCap;
import com.telverel.screenmirroring.mvvm.MirroringViewModel;
import com.telverel.wpstool.WPSClientAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one window: an action bar, the screen in detailLayout and the shortcut bar. Screens
 * are switched by PresenterManager.
 */
public class MainActivity extends Activity {
    public static final int REQUEST_CODE_ENABLE_BT = 200;
    private static final int REQUEST_CODE_BT_PERMISSION = 201;

    private static MainActivity sActivity = null;

    public boolean mPlayImageDone = false;
    public TypeSetting mTypeSetting = null;

    private PresenterManager mPresenterManager = null;
    private ActionBarAbs mActionBar = null;
    private FooterBarBase mFooterBar = null;
    private Bundle mAttachFileData = null;
    private boolean mRemoveAllFragments = false;
    private final List<ActivityResultListener> mActivityResultListeners = new ArrayList<ActivityResultListener>();
    private MirroringViewModel mMirroringViewModel = null;
    private MediaPjScreenCap mScreenCapModel = null;

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public static MainActivity getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            MOPGlobal.VERSION_NAME = pi.versionName;
            MOPGlobal.VERSION_CODE = pi.versionCode;
            MOPGlobal.firstInstallTime = pi.firstInstallTime;
            MOPGlobal.lastUpdateTime = pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(MOPGlobal.szLogTag, "MainActivity::onCreate " + e);
        }
        setContentView(R.layout.main);

        mPresenterManager = PresenterManager.getInstance(this);
        mPresenterManager.setContext(this);
        mTypeSetting = new TypeSetting(mPresenterManager);
        mActionBar = new ActionBar(this, findViewById(R.id.action_bar));
        mFooterBar = new FooterBar(this, findViewById(R.id.footer_bar));

        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (!isRemoveAllFragmentsDone())
                    refreshUI(getCurrentFragmentID());
            }
        });

        mPresenterManager.showDetailFragment(PresenterManager.FRAGMENT_HOME, PresenterManager.FRAGMENT_UNKNOWN, null);

        String attachment = getIntent().getStringExtra(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE));
        if (attachment != null && !attachment.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), attachment);
            mPresenterManager.showDetailFragment(PresenterManager.FRAGMENT_PHOTO_VIEWER, PresenterManager.FRAGMENT_HOME, bundle);
        }
    }

    @Override
    protected void onDestroy() {
        if (mScreenCapModel != null)
            mScreenCapModel.onRelease();
        if (sActivity == this)
            sActivity = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Home is the first entry: Back there leaves the app, elsewhere it shows the screen before.
        if (getFragmentManager().getBackStackEntryCount() <= 1)
            finish();
        else
            getFragmentManager().popBackStackImmediate();
    }

    public PresenterManager getPresenterManager() {
        return mPresenterManager;
    }

    public ActionBarAbs getPresenterActionBar() {
        return mActionBar;
    }

    public FooterBarBase getPresenterFooterBar() {
        return mFooterBar;
    }

    public int getCurrentFragmentID() {
        return mPresenterManager.getCurrentFragmentID(getFragmentManager().findFragmentById(R.id.detailLayout));
    }

    /**
     * Called from worker threads too, so the views are updated on the UI thread.
     */
    public void refreshUI(final int fragmentId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ActionBar) mActionBar).setTitle(mPresenterManager.getTitleName(fragmentId));
                boolean shortcut = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                        .getBoolean(getString(R.string.PREF_SETTING_SHORTCUT), false);
                mPresenterManager.setFooterBarVisibility(
                        shortcut && fragmentId != PresenterManager.FRAGMENT_HOME ? View.VISIBLE : View.GONE);
                ((ActionBar) mActionBar).refreshPlayControl();
            }
        });
    }

    public void setAttachFileData(Bundle bundle) {
        mAttachFileData = bundle;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int desFragmentID;
        Bundle bundle = null;
        switch (requestCode) {
            case 101:
                desFragmentID = PresenterManager.FRAGMENT_VITALI_PHOTO_FOLDER;
                break;
            case 102:
                desFragmentID = PresenterManager.FRAGMENT_PHOTO_VIEWER;
                bundle = mAttachFileData;
                break;
            case 105:
                desFragmentID = PresenterManager.FRAGMENT_VITALI_VIDEO_FOLDER;
                break;
            case 106:
                desFragmentID = PresenterManager.FRAGMENT_VITALI_BROWSER_VIEWER;
                break;
            case 109:
                desFragmentID = PresenterManager.FRAGMENT_VITALI_CAMERA;
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }

        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }
        if (granted) {
            MOPGlobal.prepareFolder(this);
            mPresenterManager.showDetailFragment(desFragmentID, getCurrentFragmentID(), bundle);
        } else {
            permissionMsgBox(getString(R.string.PERMISSION_WARNING_WRITE_STORAGE));
        }
    }

    public void permissionMsgBox(String msg) {
        MOPGlobal.MessageBox(this, getString(R.string.PERMISSION_WARNING_TITLE), msg, null);
    }

    public void registerActivityResult(ActivityResultListener listener) {
        mActivityResultListeners.add(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityResultListener listener : new ArrayList<ActivityResultListener>(mActivityResultListeners))
            listener.onActivityResult(requestCode, resultCode, data);

        Fragment fragment = getFragmentManager().findFragmentById(R.id.detailLayout);
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    public MirroringViewModel getScreenMirroringVM() {
        if (mMirroringViewModel == null)
            mMirroringViewModel = new MirroringViewModel(this);
        return mMirroringViewModel;
    }

    public MediaPjScreenCap getScreenCapModel() {
        if (mScreenCapModel == null)
            mScreenCapModel = new MediaPjScreenCap(this);
        return mScreenCapModel;
    }

    public boolean inScreenMirroring() {
        return mMirroringViewModel != null && mMirroringViewModel.isMirroring();
    }

    public BaseStationProperty getBaseStationProperty() {
        return WPSClientAdapter.getInstance(this).getBaseStationCapability();
    }

    /**
     * The action bar's Home button: every screen is removed, then Home is shown again by
     * isRemoveAllFragmentsDone.
     */
    public void removeAllFragments() {
        mRemoveAllFragments = true;
        mPresenterManager.removeAllFragments(this);
    }

    public boolean isRemoveAllFragments() {
        return mRemoveAllFragments;
    }

    /**
     * True once a remove-all has emptied the back stack; Home is then shown again.
     */
    public boolean isRemoveAllFragmentsDone() {
        if (mRemoveAllFragments && getFragmentManager().getBackStackEntryCount() == 0) {
            mRemoveAllFragments = false;
            mPresenterManager.showDetailFragment(PresenterManager.FRAGMENT_HOME, PresenterManager.FRAGMENT_UNKNOWN, null);
            return true;
        }
        return false;
    }

    /**
     * Asks for the Bluetooth permissions a scan needs; once they are held, asks the user to turn
     * Bluetooth on (the answer reaches SettingFragment as request 200).
     */
    public void checkBTPermission() {
        List<String> missing = new ArrayList<String>();
        // Before Android 12 these permissions do not exist and Bluetooth needs none at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (String perm : new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
                    missing.add(perm);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), REQUEST_CODE_BT_PERMISSION);
        } else {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_ENABLE_BT);
        }
    }
}
