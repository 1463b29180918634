/*
 * Navigation hub for the main activity, kept as a single shared instance that turns integer screen
 * IDs into fragments and puts them into the detail layout. Requests to show a screen or to clear
 * the back stack are posted to mHandler, so the fragment transactions run on a later pass of the
 * looper rather than inside the caller's event. The hub also builds the home and shortcut button
 * rows from the saved function list, and it checks the runtime permissions that the storage- and
 * camera-based screens need before they open. Most methods cast mContext to MainActivity, so the
 * manager should be created or rebound with setContext on that activity. Construction also
 * replaces the global receiver database, and the class supplies layout, density, bar-visibility,
 * network and service helpers.
 */
package com.telverel.mirrorop.presenter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telverel.actionbar.ActionBar;
import com.telverel.actionbar.ActionBarAbs;
import com.telverel.browser.BrowserFragment;
import com.telverel.camera.CameraFragment;
import com.telverel.file.PhotoViewerFragment;
import com.telverel.file.ViewerFragment;
import com.telverel.file.photo.DialogPhotoFolderListFragment;
import com.telverel.file.photo.DialogPhotoListFragment;
import com.telverel.file.video.VitaliVideoFolderFragment;
import com.telverel.file.video.VitaliVideoListFragment;
import com.telverel.file.video.VitaliVideoViewFragment;
import com.telverel.footerbar.FooterBar;
import com.telverel.footerbar.FooterBarBase;
import com.telverel.functionlist.FunctionListItem;
import com.telverel.functionlist.SortListFragment;
import com.telverel.receiversearch.DeviceListFragment;
import com.telverel.screenmirroring.ScreenMirroringFragment;
import com.telverel.screenmirroring.ScreenMirroringViewerFragment;
import com.telverel.setting.SettingEulaFragment;
import com.telverel.setting.SettingFragment;
import com.telverel.shotAndShow.ShotAndShowFragment;
import com.telverel.startguide.StartGuideActivity;
import com.telverel.util.WPSException;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances come only through getInstance; the private constructor registers each new one in
 * sPresenterManager.
 */
public class PresenterManager {
    /************** For Vitali start **************/
    public static final int FRAGMENT_DOC_VIEWER = 0;
    public static final int FRAGMENT_PHOTO_VIEWER = 1;
    public static final int FRAGMENT_SHOT_AND_SHOW = 2;
    public static final int FRAGMENT_HOME = 3;
    public static final int FRAGMENT_SCREEN_MIRRORING = 4;
    public static final int FRAGMENT_VITALI_FUNCTION = 5;
    public static final int FRAGMENT_VITALI_PHOTO_FOLDER = 6;
    public static final int FRAGMENT_VITALI_PHOTO_GRID = 7;
    public static final int FRAGMENT_VITALI_SETTINGS = 8;
    public static final int FRAGMENT_VITALI_FILE_FOLDER = 9;
    public static final int FRAGMENT_VITALI_FILE_GRID = 10;
    public static final int FRAGMENT_VITALI_FILE_PHOTO_GRID = 11;
    public static final int FRAGMENT_VITALI_VIDEO_FOLDER = 12;
    public static final int FRAGMENT_VITALI_VIDEO_LIST = 13;
    public static final int FRAGMENT_VITALI_VIDEO_VIEW = 14;
    public static final int FRAGMENT_VITALI_BROWSER_VIEWER = 15;
    public static final int FRAGMENT_VITALI_CLOUD_NOTICE = 16;
    public static final int FRAGMENT_VITALI_DROPBOXLIST = 17;
    public static final int FRAGMENT_VITALI_GOOGLE_DRIVE = 18;
    public static final int FRAGMENT_VITALI_ONE_DRIVE = 19;
    public static final int FRAGMENT_VITALI_DEVICE_LIST = 20;
    public static final int FRAGMENT_VITALI_SETTING_MIRRORING = 21;
    public static final int FRAGMENT_VITALI_SETTING_CLOUD = 22;
    public static final int FRAGMENT_VITALI_CAMERA = 23;
    public static final int FRAGMENT_VITALI_EULA = 25;
    public static final int FRAGMENT_UNKNOWN = -1;

    /**
     * initPresenter chooses one of these two values from the screen's size class and stores it in
     * mScreenLayoutSize.
     */
    public static final int DEVICE_PAD_VERSION = 0;
    public static final int DEVICE_PHONE_VERSION = 1;

    public static final float DIALOG_WIDTH_FACTOR = 0.9f;
    public static final float DIALOG_HEIGHT_NO_TITLE_FACTOR = 0.8f;
    /************** For Vitali end **************/

    static PresenterManager sPresenterManager = null;

    /**
     * Message codes for mHandler. showDetailFragment and removeAllFragments post these codes
     * instead of calling the FragmentManager directly.
     */
    static final int WHAT_SHOW_DETAIL_FRAGMENT = 0;
    static final int WHAT_REMOVE_ALL_FRAGMENT = 1;

    public static final boolean SHOW_CLOUD_FOLDER_INNER_COUNT = false;

    //The Name of the fragment
    public String mTitlePhoto = "Photo";
    public String mTitleBrowser = "Browser";
    public String mTitleCamera = "Camera";
    public String mTitleShot_Show = "Shot & Show";
    public String mTitleSetting = "Settings";
    public String mTitleHome = "Home";
    public String mTitleReceiverSearch = "Receiver Search";
    public String mTitleVideo = "Video";
    public String mTitleMirroring = "Screen Mirroring";
    public String mTitleSnapshot = "SnapShot";
    public String mTitleFunctionList = "Functions";
    public String mTitleEula = "EULA";

	/**
	 * Holds DEVICE_PHONE_VERSION or DEVICE_PAD_VERSION, not the raw Configuration size value.
	 */
	private int mScreenLayoutSize = 0;
	/**
	 * The casts in the navigation and button code expect this to be a MainActivity; setContext can
	 * swap it after construction.
	 */
	private Context mContext = null;

	private WPSClientAdapter mWPSClientAdapter = null;
    private FooterBarBase mFooterBar;

    /**
     * Length of the drawable table in getFunctionImageViewList: slots 0–10 follow the
     * function-name indexes, and slot 11 holds the add button.
     */
    private final int FUNCTION_MAX_SIZE = 12;

    /**
     * All setup is done in initPresenter, which also registers this object as the singleton before
     * getInstance returns it.
     */
    private PresenterManager(Context context) {
        initPresenter(context);
    }

    private ActionBarAbs mActionBar;
    /**
     * The Handler is created without a looper argument, so it binds to the looper of the thread
     * that constructs the manager. Every fragment change requested through it runs on that thread
     * after the caller's current message has finished.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            Bundle data = null;
            switch(msg.what){
                case WHAT_SHOW_DETAIL_FRAGMENT:
                    // The outer bundle carries both screen IDs and the caller's own bundle under
                    // "bundle". That inner bundle may be null, and it is passed on unchanged.
                    data = msg.getData();
                    Bundle bundle = data.getBundle("bundle");
                    int des_fragment_id = data.getInt("des_fragment_id");
                    int cur_fragment_id = data.getInt("cur_fragment_id");

                    selectDetailFragment(des_fragment_id, cur_fragment_id, bundle);
                    break;

                case WHAT_REMOVE_ALL_FRAGMENT:
                    // The FragmentManager is read through the current mContext, so this message
                    // needs mContext to still be a MainActivity when it is handled.
                    int num_backstack = ((MainActivity) mContext).getFragmentManager().getBackStackEntryCount();
                    Log.i("AWSENDER", "UIUtils::removeAllFragments num_Backstack = "+num_backstack);
                    // A pop with a null name and the INCLUSIVE flag removes every entry at once.
                    // Any exception is printed and swallowed, for example the
                    // IllegalStateException thrown after the activity has saved its state, so a
                    // failed clear leaves the stack as it was.
                    if(num_backstack > 0) {
                        try {
                            ((MainActivity) mContext).getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        };
    };

    /**
     * Sets things up in this order: store the context, register the singleton, load localized
     * titles, classify the screen, reopen the receiver database, then cache the action bar.
     */
    private void initPresenter(Context context) {
        mContext = context;
        sPresenterManager = this;

        // Shared adapter that the mirroring button and openORCloseBS consult for conference state
        // and connection status.
        mWPSClientAdapter = WPSClientAdapter.getInstance(context);
        mTitlePhoto  = context.getString(R.string.STR_IDX_TITLE_PICTURE);
        mTitleBrowser  = context.getString(R.string.STR_IDX_TITLE_BROWSER);
        mTitleCamera  = context.getString(R.string.STR_IDX_TITLE_CAMERA);
        mTitleShot_Show  = context.getString(R.string.STR_IDX_TITLE_SHOTANDSHOW);
        mTitleSetting  = context.getString(R.string.STR_IDX_TITLE_SETTING);
        mTitleHome  = context.getString(R.string.STR_IDX_TITLE_HOME);
        mTitleReceiverSearch  = context.getString(R.string.STR_IDX_TITLE_RECEIVER_SEARCH);
        mTitleVideo  = context.getString(R.string.STR_IDX_TITLE_VIDEO);
        mTitleMirroring  = context.getString(R.string.STR_SETTING_SCREEN_MRRORING);
        mTitleFunctionList  = context.getString(R.string.STR_SETTING_ADD_FUNCTIONS);

        // The size-class constants are ordered small 1, normal 2, large 3, xlarge 4. A normal
        // phone (2) is below LARGE and is treated as phone, and a large or xlarge screen as pad.
        // An undefined size (0) also counts as phone.
        int screenLayoutSize = getScreenLayoutSize(mContext);
        if (screenLayoutSize < Configuration.SCREENLAYOUT_SIZE_LARGE)
            mScreenLayoutSize = DEVICE_PHONE_VERSION;
        else
            mScreenLayoutSize = DEVICE_PAD_VERSION;

        // reset DB instance
        if (MOPGlobal.m_ReceiverDB != null) {
            // Closes any database left open by an earlier instance, so that constructing again
            // does not leave two open handles in the globals.
            MOPGlobal.m_ReceiverDB.close();
        }

        // A new helper is built on this context, and its writable database becomes the global
        // receiver database.
        MOPGlobal.m_DBHelper = new DBHelper(mContext);
        MOPGlobal.m_ReceiverDB = MOPGlobal.m_DBHelper.getWritableDatabase();

        // The action bar is cached only for a MainActivity context. The visibility setters below
        // fetch it again on each call.
        if (mContext instanceof MainActivity) {
            mActionBar = ((MainActivity)mContext).getPresenterActionBar();
        }
    }

    /**
     * Not synchronized. The first caller's context is kept; later callers' contexts are ignored
     * unless setContext is called.
     */
    public static PresenterManager getInstance(Context context) {
        if (sPresenterManager == null) {
            return new PresenterManager(context);
        } else {
            return sPresenterManager;
        }
    }

    /************** For Vitali start **************/

    public String getTitleName(int detailID) {
        // IDs without a title case fall back to the empty string, for example
        // FRAGMENT_VITALI_PHOTO_GRID (7) or FRAGMENT_VITALI_BROWSER_VIEWER (15).
        String title = "";
        switch (detailID) {
            case FRAGMENT_PHOTO_VIEWER:
                title = mTitlePhoto;
                break;
            case FRAGMENT_SHOT_AND_SHOW:
                title = mTitleShot_Show;
                break;
            case FRAGMENT_HOME:
                title = mTitleHome;
                break;
            case FRAGMENT_SCREEN_MIRRORING:
            // The mirroring viewer and the mirroring settings screen share one title.
            case FRAGMENT_VITALI_SETTING_MIRRORING:
                title = mTitleMirroring;
                break;
            case FRAGMENT_VITALI_DEVICE_LIST:
                title = mTitleReceiverSearch;
                break;
            case FRAGMENT_VITALI_FUNCTION:
                title = mTitleFunctionList;
                break;
            case FRAGMENT_VITALI_CAMERA:
                title = mTitleCamera;
                break;
            case FRAGMENT_VITALI_SETTINGS:
                title = mTitleSetting;
                break;
            case FRAGMENT_VITALI_EULA:
                title = mTitleEula;
                break;
            default:
                break;
        }
        return title;
    }

	/**
	 * Every later cast, fragment transaction, resource lookup and view construction uses this
	 * context. The action bar cached in initPresenter is not refreshed here.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

    /**
     * Shows the start guide.
     */
    public void showStartGuide(Context context){
        // The extra isClickShare is set to false for StartGuideActivity. The context passed in,
        // not mContext, starts the activity.
        Intent intent = new Intent();
        intent.putExtra("isClickShare", false);
        intent.setClass(context, StartGuideActivity.class);
        context.startActivity(intent);
    }
    /************** For Vitali end **************/

	public int getScreenLayoutSize() {
		// Returns the phone or pad classification. The private overload further down returns the
		// raw Configuration size instead.
		return mScreenLayoutSize;
	}

    public void showDetailFragment(int desFragmentID, int curFragmentID, Bundle bundle) {
        // Only the IDs and bundle are queued here. The fragment is built when mHandler handles the
        // message, so callers see no change until their current event returns.
        Log.i("AWSENDER", "PresenterManager::showDetailFragment desFragmentID = "+desFragmentID);
        // obtainMessage sets mHandler as the target, so sendToTarget delivers the message to the
        // handleMessage above.
        Message msg = mHandler.obtainMessage(WHAT_SHOW_DETAIL_FRAGMENT);
        Bundle data = new Bundle();
        data.putInt("des_fragment_id", desFragmentID);
        data.putInt("cur_fragment_id", curFragmentID);
        data.putBundle("bundle", bundle);
        msg.setData(data);
        msg.sendToTarget();
    }
    /**
     * Checks whether a network connection is available.
     */
    public boolean isNetworkAvailable(){
        // The check covers any active connected network, not only Wi-Fi. getActiveNetworkInfo
        // returns null when there is no network, and that case gives false.
        ConnectivityManager connMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netWifi = connMgr.getActiveNetworkInfo();
        if(netWifi != null&&netWifi.isConnected()){
            return true;
        }
        return false;
    }

    private void selectDetailFragment(int desFragmentID, int curFragmentID, Bundle bundle) {
		Fragment detailFragment = ((MainActivity) mContext).getFragmentManager().findFragmentById(R.id.detailLayout);

		{
            // Each case builds a new fragment and hands it to commiteFragment. IDs without a case,
            // such as FRAGMENT_VITALI_FILE_FOLDER (9) or the cloud IDs 16–19, do nothing.
            switch (desFragmentID) {
                case FRAGMENT_PHOTO_VIEWER:
                    Fragment photoViewerFragment = new PhotoViewerFragment();
                    // The photo viewer also gets the bundle through the activity, in addition to
                    // the fragment arguments that commiteFragment sets.
                    if(bundle != null)
                        ((MainActivity)mContext).setAttachFileData(bundle);

                    // If storage permission is missing, checkPermission starts the request and
                    // returns false, so the viewer is not shown on this call.
                    if( checkPermission(FRAGMENT_PHOTO_VIEWER) )
                        commiteFragment(R.id.detailLayout, photoViewerFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_VITALI_PHOTO_FOLDER:
                    DialogPhotoFolderListFragment photoFolderListFragment = new DialogPhotoFolderListFragment();
                    commiteFragment(R.id.detailLayout, photoFolderListFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_VITALI_PHOTO_GRID:
                    DialogPhotoListFragment dialogPhotoListFragment = new DialogPhotoListFragment();
                    commiteFragment(R.id.detailLayout, dialogPhotoListFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_VITALI_CAMERA:
                    CameraFragment cameraFragment = new CameraFragment();
                    commiteFragment(R.id.detailLayout, cameraFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_SHOT_AND_SHOW:
                    ShotAndShowFragment shotAndShowFragment = new ShotAndShowFragment();
                    commiteFragment(R.id.detailLayout, shotAndShowFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_HOME:
                    Fragment homeFragment = new HomeFragment();
                    commiteFragment(R.id.detailLayout, homeFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_VITALI_BROWSER_VIEWER:
                    Fragment browserFragment = new BrowserFragment();
                    commiteFragment(R.id.detailLayout, browserFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_SCREEN_MIRRORING:
                    Fragment screenMirroringViewer = new ScreenMirroringViewerFragment();
                    commiteFragment(R.id.detailLayout, screenMirroringViewer, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_VITALI_VIDEO_FOLDER:
                    Fragment videoFolderFragment = new VitaliVideoFolderFragment();
                    commiteFragment(R.id.detailLayout, videoFolderFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_VITALI_VIDEO_LIST:
                    Fragment videoListFragment = new VitaliVideoListFragment();
                    commiteFragment(R.id.detailLayout, videoListFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_VITALI_VIDEO_VIEW:
                    VitaliVideoViewFragment videoViewFragment = new VitaliVideoViewFragment();
                    commiteFragment(R.id.detailLayout, videoViewFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_VITALI_FUNCTION:
                    Fragment functionFragment = new SortListFragment();
                    commiteFragment(R.id.detailLayout, functionFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_VITALI_SETTINGS:
                    Fragment settingFragment = new SettingFragment();
                    commiteFragment(R.id.detailLayout, settingFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_VITALI_SETTING_MIRRORING:
                    Fragment mirroringFragment = new ScreenMirroringFragment();
                    commiteFragment(R.id.detailLayout, mirroringFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_VITALI_DEVICE_LIST:
                    Fragment deviceListFragment = new DeviceListFragment();
                    commiteFragment(R.id.detailLayout, deviceListFragment, desFragmentID, bundle, curFragmentID);
                    break;
                case FRAGMENT_VITALI_EULA:
                    Fragment settingEULAFragment = new SettingEulaFragment();
                    commiteFragment(R.id.detailLayout, settingEULAFragment, desFragmentID, bundle, curFragmentID);
                default:
                    break;
            }
		}
	}

	/**
	 * Shows a dialog fragment, or replaces the content of the given layout
	 * and adds the transaction to the back stack under the current fragment ID.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void commiteFragment(int frameLayoutID, Fragment desFragment, int desFragmentID, Bundle bundle,
			int curFragmentID) {
		
		// Arguments are set only for a non-null bundle. setArguments has to happen before the
		// fragment is added, which is why it comes before any transaction.
		if(bundle != null) {
			desFragment.setArguments(bundle);
		}
		
		// ViewerFragment subclasses also receive the bundle directly, even when it is null.
		if(desFragment instanceof ViewerFragment)
		{
			((ViewerFragment)desFragment).setBundle(bundle);
		}

		FragmentManager manager = ((MainActivity) mContext).getFragmentManager();
        // The back-stack entry is named after the screen being left. Leaving FRAGMENT_HOME (3)
        // names the entry "3", so removeFragmentsByName(ctx, "3") pops back to and including that
        // transaction. FRAGMENT_UNKNOWN gives an unnamed entry.
        String name = null;
        if(curFragmentID != FRAGMENT_UNKNOWN) {
            name = Integer.toString(curFragmentID);
        }
        Log.d("AWSENDER", "PresenterManager::commiteFragment() getCurrentFragmentID = " + ((MainActivity) mContext).getCurrentFragmentID());
        Log.d("AWSENDER", "PresenterManager::commiteFragment() desFragmentID = " + desFragmentID);

        // Dialog fragments are shown under a tag equal to their own ID, and they never enter the
        // back stack here. While the activity is finishing, a dialog fragment falls through to the
        // replace branches below instead.
        if (desFragment instanceof DialogFragment && !((Activity)mContext).isFinishing()) {
            DialogFragment df = (DialogFragment) manager.findFragmentByTag(String.valueOf(desFragmentID));
            // If a dialog with this tag is already added, that existing instance is dismissed and
            // shown again, and the newly built desFragment with its arguments is not used.
            if (df != null &&  df.isAdded())
            {
                df.dismissAllowingStateLoss();
                // Running the pending dismissal first means the old dialog is fully detached
                // before show adds it again under the same tag.
                manager.executePendingTransactions();
                df.show(manager, String.valueOf(desFragmentID));
            }
            else {
                ((DialogFragment) desFragment).show(manager, String.valueOf(desFragmentID));
            }
        } else if (((MainActivity) mContext).getCurrentFragmentID() == desFragmentID) {
            // Opening the screen that is already displayed first pops its own entry, so repeated
            // taps do not stack copies. popBackStack is queued, and it runs before the replace
            // that is committed right after it.
            manager.popBackStack();
            // commitAllowingStateLoss lets the switch go through even after the activity has saved
            // its state. The cost is that such a transaction is not restored if the activity is
            // recreated.
            manager.beginTransaction().replace(frameLayoutID, desFragment)
                    .addToBackStack(name).commitAllowingStateLoss();
        } else {
            // The usual path: the detail layout's content is replaced, and the entry named after
            // the previous screen lets Back return to it.
            manager.beginTransaction().replace(frameLayoutID, desFragment)
                    .addToBackStack(name).commitAllowingStateLoss();
        }
	}

	public void removeAllFragments(Context context){
        // The clear is deferred through mHandler like every other navigation request, so it is
        // ordered after any showDetailFragment messages posted earlier.
        mHandler.sendEmptyMessage(WHAT_REMOVE_ALL_FRAGMENT);
    }
	/**
	 * Pops back to the newest entry with this name, inclusive. commiteFragment creates names from
	 * the stringified ID of the screen being left, for example "3".
	 */
	public void removeFragmentsByName(Context context, String name){
        ((MainActivity) context).getFragmentManager().popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    /**
     * Here fragmentID is a back-stack entry ID as returned by commit, not one of the FRAGMENT_
     * constants.
     */
    public void removeFragmentsByID(Context context, int fragmentID){
        ((MainActivity) context).getFragmentManager().popBackStack(fragmentID, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private int getScreenLayoutSize(Context context) {
        final int mask = Configuration.SCREENLAYOUT_SIZE_MASK;
        // Masks the size bits out of screenLayout. The result is one of the SCREENLAYOUT_SIZE_
        // constants, and 0 means undefined.
        int value = context.getResources().getConfiguration().screenLayout & mask;
        Log.d("AWSENDER", "screen layout size: " + value);
        return value;
    }

    public int getCurrentFragmentID(Fragment fragment) {
        // Maps a fragment back to its screen ID by class, the reverse of selectDetailFragment. Any
        // class not listed, and also null, gives FRAGMENT_UNKNOWN.
        if (fragment instanceof PhotoViewerFragment)
            return FRAGMENT_PHOTO_VIEWER;
        else if (fragment instanceof HomeFragment)
            return FRAGMENT_HOME;
        else if (fragment instanceof ShotAndShowFragment)
            return FRAGMENT_SHOT_AND_SHOW;
        else if (fragment instanceof SortListFragment)
            return FRAGMENT_VITALI_FUNCTION;
        else if (fragment instanceof DialogPhotoFolderListFragment)
            return FRAGMENT_VITALI_PHOTO_FOLDER;
        else if (fragment instanceof DialogPhotoListFragment)
            return FRAGMENT_VITALI_PHOTO_GRID;
        else if (fragment instanceof VitaliVideoFolderFragment)
            return FRAGMENT_VITALI_VIDEO_FOLDER;
        else if (fragment instanceof VitaliVideoListFragment)
            return FRAGMENT_VITALI_VIDEO_LIST;
        else if (fragment instanceof BrowserFragment)
            return FRAGMENT_VITALI_BROWSER_VIEWER;
        else if (fragment instanceof CameraFragment)
            return FRAGMENT_VITALI_CAMERA;
        else if (fragment instanceof VitaliVideoViewFragment)
            return FRAGMENT_VITALI_VIDEO_VIEW;
        else if (fragment instanceof DeviceListFragment)
            return FRAGMENT_VITALI_DEVICE_LIST;
        else if (fragment instanceof SettingFragment)
            return FRAGMENT_VITALI_SETTINGS;
        else if (fragment instanceof ScreenMirroringFragment)
            return FRAGMENT_VITALI_SETTING_MIRRORING;
        else if (fragment instanceof ScreenMirroringViewerFragment)
            return FRAGMENT_SCREEN_MIRRORING;
        else if(fragment instanceof SettingEulaFragment)
            return FRAGMENT_VITALI_EULA;
        else
            return FRAGMENT_UNKNOWN;
    }

    /**
     * Shows an error dialog for a WPSException. One specific error code selects the
     * conference-mode message, and any other code gets the generic image error text.
     */
    public void WPSExceptionProcess(Context context, WPSException e){
        try {
            Log.e("AWSENDER", "ViewerFragment::WPSExceptionProcess errorcode = " + e.getErrorCode());
            e.printStackTrace();

            String msg;
            if (e.getErrorCode() == -6528316) {
                msg = context.getString(R.string.STR_IDX_CONFERENCE_MODE);
            } else {
                msg = context.getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE);
            }
            MOPGlobal.MessageBox(context, context.getString(R.string.STR_IDX_ERROR), msg, null);
        }
        catch(Exception e1){
            // Any failure while building or showing the dialog is only logged, so callers never
            // receive an exception from this method.
            Log.w("AWSENDER", "ViewerFragment::WPSExceptionProcess "+e1);
        }
    };

    /**
     * SD card Check
     */
    public boolean isSDCardExist(){

        // Tests only whether the external storage directory path exists. It does not check the
        // mount state.
        File file = Environment.getExternalStorageDirectory();
        boolean isSDCardExist = file.exists();
        Log.i("AWSENDER", "PresenterManager::isSDCard() "+file.getAbsolutePath() + " exist = " + isSDCardExist);
        return isSDCardExist;
    }

    /**
     * To get the function configed in Setting pages
     * @return the image views of the configured functions
     */
    public ArrayList<ImageView> getFunctionImageViewList(boolean isHome) {
        // Reads the user's ordered home function list. Each entry is matched against the localized
        // function_name_list_item array, whose positions define the ID mapping below.
        final FunctionListItem functionListItem = FunctionListItem.getInstance(mContext, false);
        List<String> functionList = functionListItem.GetHomeFunctionList();
        // Precondition: the array needs at least 11 entries. A name that matches none of the first
        // ten is still compared against index 10, so a shorter array throws
        // ArrayIndexOutOfBoundsException.
        String[] functionNameList = mContext.getResources().getStringArray(R.array.function_name_list_item);
        ArrayList<Integer> resultID = new ArrayList<>();
        ArrayList<ImageView> resultImageView = new ArrayList<>();
        int imageResID[] = new int[FUNCTION_MAX_SIZE];

        // A name matching no entry is dropped, and the buttons keep the list's order. For example,
        // the list [name[2], name[0]] yields [PHOTO_FOLDER, SCREEN_MIRRORING], followed by the add
        // button.
        for (String function : functionList) {
            if (function.equals(functionNameList[0]))
                resultID.add(FRAGMENT_SCREEN_MIRRORING);
            else if (function.equals(functionNameList[1]))
                resultID.add(FRAGMENT_VITALI_FILE_FOLDER);
            else if (function.equals(functionNameList[2]))
                resultID.add(FRAGMENT_VITALI_PHOTO_FOLDER);
            else if (function.equals(functionNameList[3]))
                resultID.add(FRAGMENT_VITALI_CAMERA);
            else if (function.equals(functionNameList[4]))
                resultID.add(FRAGMENT_VITALI_VIDEO_VIEW);
            else if (function.equals(functionNameList[5]))
                resultID.add(FRAGMENT_VITALI_BROWSER_VIEWER);
            else if (function.equals(functionNameList[6]))
                resultID.add(FRAGMENT_SHOT_AND_SHOW);
            else if (function.equals(functionNameList[7]))
                resultID.add(FRAGMENT_VITALI_DROPBOXLIST);
            else if (function.equals(functionNameList[8]))
                resultID.add(FRAGMENT_VITALI_GOOGLE_DRIVE);
            else if (function.equals(functionNameList[9]))
                resultID.add(FRAGMENT_VITALI_ONE_DRIVE);
            else if (function.equals(functionNameList[10]))
                resultID.add(FRAGMENT_VITALI_SETTINGS);
        }
        // The functions button is always appended last and always gets a view, so the result holds
        // at least one ImageView.
        resultID.add(FRAGMENT_VITALI_FUNCTION);

        // Slot i holds the drawable for function name i, and slot 11 the add button. isHome only
        // selects the home style or the shortcut style of the same set.
        if (isHome) {
            imageResID[0] = R.drawable.vitali_home_btn_mirroring_selector;
            imageResID[1] = R.drawable.vitali_home_btn_doc_selector;
            imageResID[2] = R.drawable.vitali_home_btn_photo_selector;
            imageResID[3] = R.drawable.vitali_home_btn_camera_selector;
            imageResID[4] = R.drawable.vitali_home_btn_video_selector;
            imageResID[5] = R.drawable.vitali_home_btn_browser_selector;
            imageResID[6] = R.drawable.vitali_home_btn_snapshot_selector;
            imageResID[7] = R.drawable.vitali_home_btn_dropbox_selector;
            imageResID[8] = R.drawable.vitali_home_btn_googledrive_selector;
            imageResID[9] = R.drawable.vitali_home_btn_onedrive_selector;
            imageResID[10] = R.drawable.vitali_home_btn_setting_selector;
            imageResID[11] = R.drawable.vitali_home_btn_add_selector;
        } else {
            imageResID[0] = R.drawable.vitali_shortcut_btn_mirroring_selector;
            imageResID[1] = R.drawable.vitali_shortcut_btn_doc_selector;
            imageResID[2] = R.drawable.vitali_shortcut_btn_photo_selector;
            imageResID[3] = R.drawable.vitali_shortcut_btn_camera_selector;
            imageResID[4] = R.drawable.vitali_shortcut_btn_video_selector;
            imageResID[5] = R.drawable.vitali_shortcut_btn_browser_selector;
            imageResID[6] = R.drawable.vitali_shortcut_btn_snapshot_selector;
            imageResID[7] = R.drawable.vitali_shortcut_btn_dropbox_selector;
            imageResID[8] = R.drawable.vitali_shortcut_btn_googledrive_selector;
            imageResID[9] = R.drawable.vitali_shortcut_btn_onedrive_selector;
            imageResID[10] = R.drawable.vitali_shortcut_btn_setting_selector;
            imageResID[11] = R.drawable.vitali_shortcut_btn_add_selector;
        }

        // IDs without a case below (9, 17, 18 and 19) produce no view, so the result can be
        // shorter than resultID.
        for (int i = 0; i < resultID.size(); i++) {
            // Each view is tagged with its screen ID and gets a selector background from
            // imageResID. Its click handler reads the current screen from MainActivity at click
            // time, not when the list is built.
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setClickable(true);

            switch (resultID.get(i)) {
                case FRAGMENT_SCREEN_MIRRORING:
                    imageView.setTag(FRAGMENT_SCREEN_MIRRORING);
                    imageView.setBackgroundResource(imageResID[0]);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // During conference control the handler shows a warning instead of
                            // navigating. Otherwise the mirroring screen opens unless it is
                            // already the current one.
                            if (mWPSClientAdapter.mSenderAdapter.isInConferenceControl()) {
                                MOPGlobal.MessageBox(MainActivity.getActivity(), mContext.getString(R.string.STR_IDX_WARNING), mContext.getString(R.string.STR_IDX_CANT_SUPPORT_H264_SPLIT_SCREEN_MODERATION_MODE), 0, true, mContext.getString(R.string.STR_IDX_OK), false);
                            } else if (((MainActivity) mContext).getCurrentFragmentID() != FRAGMENT_SCREEN_MIRRORING) {
                                showDetailFragment(FRAGMENT_SCREEN_MIRRORING, ((MainActivity) mContext).getCurrentFragmentID(), null);
                            }
                        }
                    });
                    resultImageView.add(imageView);
                    break;
                case FRAGMENT_VITALI_PHOTO_FOLDER:
                    imageView.setTag(FRAGMENT_VITALI_PHOTO_FOLDER);
                    imageView.setBackgroundResource(imageResID[2]);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the photo folder list only when storage permission is held. If
                            // it is not, the request is started and the tap has no further effect.
                            if (checkPermission(FRAGMENT_VITALI_PHOTO_FOLDER)) {
                                showDetailFragment(FRAGMENT_VITALI_PHOTO_FOLDER, ((MainActivity) mContext).getCurrentFragmentID(), null);
                            }
                        }
                    });
                    resultImageView.add(imageView);
                    break;
                case FRAGMENT_VITALI_CAMERA:
                    imageView.setTag(FRAGMENT_VITALI_CAMERA);
                    imageView.setBackgroundResource(imageResID[3]);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The camera screen needs both storage and camera permissions, and a
                            // tap while it is already shown does nothing.
                            if( checkPermission(FRAGMENT_VITALI_CAMERA) ) {
                                if (((MainActivity) mContext).getCurrentFragmentID() != FRAGMENT_VITALI_CAMERA)
                                    showDetailFragment(FRAGMENT_VITALI_CAMERA, ((MainActivity) mContext).getCurrentFragmentID(), null);
                            }
                        }
                    });
                    resultImageView.add(imageView);
                    break;
                case FRAGMENT_VITALI_VIDEO_VIEW:
                    imageView.setTag(FRAGMENT_VITALI_VIDEO_VIEW);
                    imageView.setBackgroundResource(imageResID[4]);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The permission is checked under the video-view ID, but the screen
                            // that opens is the video folder list.
                            if( checkPermission(FRAGMENT_VITALI_VIDEO_VIEW) ) {
                                showDetailFragment(FRAGMENT_VITALI_VIDEO_FOLDER, ((MainActivity) mContext).getCurrentFragmentID(), null);
                            }
                        }
                    });
                    resultImageView.add(imageView);
                    break;
                case FRAGMENT_VITALI_BROWSER_VIEWER:
                    imageView.setTag(FRAGMENT_VITALI_BROWSER_VIEWER);
                    imageView.setBackgroundResource(imageResID[5]);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The browser is gated on storage permission and is skipped when it is
                            // already the current screen.
                            if( checkPermission(FRAGMENT_VITALI_BROWSER_VIEWER) ) {
                                if (((MainActivity) mContext).getCurrentFragmentID() != FRAGMENT_VITALI_BROWSER_VIEWER)
                                    showDetailFragment(FRAGMENT_VITALI_BROWSER_VIEWER, ((MainActivity) mContext).getCurrentFragmentID(), null);
                            }
                        }
                    });
                    resultImageView.add(imageView);
                    break;
                case FRAGMENT_SHOT_AND_SHOW:
                    imageView.setTag(FRAGMENT_SHOT_AND_SHOW);
                    imageView.setBackgroundResource(imageResID[6]);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Shot & Show, Settings and the functions button need no permission.
                            // They open even when already current, and commiteFragment then pops
                            // the duplicate entry.
                            showDetailFragment(FRAGMENT_SHOT_AND_SHOW, ((MainActivity) mContext).getCurrentFragmentID(), null);
                        }
                    });
                    resultImageView.add(imageView);
                    break;
                case FRAGMENT_VITALI_SETTINGS:
                    imageView.setTag(FRAGMENT_VITALI_SETTINGS);
                    imageView.setBackgroundResource(imageResID[10]);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDetailFragment(FRAGMENT_VITALI_SETTINGS, ((MainActivity) mContext).getCurrentFragmentID(), null);
                        }
                    });
                    resultImageView.add(imageView);
                    break;
                case FRAGMENT_VITALI_FUNCTION:
                    imageView.setTag(FRAGMENT_VITALI_FUNCTION);
                    imageView.setBackgroundResource(imageResID[11]);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDetailFragment(FRAGMENT_VITALI_FUNCTION, ((MainActivity) mContext).getCurrentFragmentID(), null);
                        }
                    });
                    resultImageView.add(imageView);
                    break;
                default:
                    break;
            }
        }
        Log.i("AWSENDER", "getFunctionImageViewList: size = " + resultImageView.size());
        return resultImageView;
    }

    /**
     * Returns true after preparing the app folders when every permission the screen needs is
     * granted. Otherwise it requests the missing ones and returns false. Below API 23 permissions
     * are granted at install, so it returns true without preparing folders.
     */
    @TargetApi(23)
    private boolean checkPermission(int fragmentId){
        if( Build.VERSION.SDK_INT < 23 )
            return true;

        String[] perms;

        // The request code, distinct per screen, is passed to requestPermissions. IDs without a
        // case keep 0 and an empty list, which leads to the grant path.
        int requestCode = 0;

        List<String> permList = new ArrayList<String>();
        List<String> permNeededList = new ArrayList<String>();
        switch(fragmentId)
        {
            case FRAGMENT_PHOTO_VIEWER :
                requestCode = 102;
                permList.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
                break;
            case FRAGMENT_VITALI_PHOTO_FOLDER :
                requestCode = 101;
                permList.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
                break;
            case FRAGMENT_VITALI_CAMERA :
                requestCode = 109;
                permList.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
                permList.add( Manifest.permission.CAMERA );
                break;
            case FRAGMENT_VITALI_VIDEO_VIEW :
                requestCode = 105;
                permList.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
                break;
            case FRAGMENT_VITALI_BROWSER_VIEWER :
                requestCode = 106;
                permList.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
                break;
            default :
                break;
        }
        perms = permList.toArray(new String[permList.size()]);

        // Only permissions not yet granted are collected, so a screen whose permissions are all
        // held skips the request.
        for (String perm : perms)
        {
            if (MainActivity.getActivity().checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
            {
                permNeededList.add(perm);
            }
        }

        // For example, the camera screen with storage granted but CAMERA denied requests only
        // CAMERA, under code 109.
        if (permNeededList.size() > 0 )
        {

            // On API 30 and above, if all-files access is among the missing permissions and has
            // already been granted, the method succeeds at once. Otherwise it opens the system
            // settings page for that access before making the runtime request.
            if(Build.VERSION.SDK_INT >= 30 && permNeededList.contains( Manifest.permission.MANAGE_EXTERNAL_STORAGE) ) {

                if( Environment.isExternalStorageManager() )
                {
                    MOPGlobal.prepareFolder(mContext);
                    return true;
                }
                else
                {
                    Intent manageFilesIntent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + BuildConfig.APPLICATION_ID));
                    mContext.startActivity(manageFilesIntent);
                }
            }

            String[] permsNeeded = permNeededList.toArray(new String[permNeededList.size()]);

            // The request is asynchronous and its result goes to the activity's callback, so the
            // caller receives false now and the screen is not opened.
            ActivityCompat.requestPermissions(MainActivity.getActivity(), permsNeeded, requestCode);

            return false;
        }

        // The folders are prepared only after every needed permission is confirmed.
        MOPGlobal.prepareFolder(mContext);
        return true;
    }

    /**
     * Calculate ListView's height and set the height
     * @param mListView
     */
    public void setListViewHeightBasedOnChildren(ListView mListView) {
        // Sets the ListView's height to the total height of all its rows. A list without an
        // adapter keeps its current height.
        ListAdapter listAdapter = mListView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is inflated fresh, with no recycled view, and measured unconstrained: a
            // spec of 0 means UNSPECIFIED. Rows whose height depends on their width can therefore
            // measure differently than they do when laid out.
            View listItem = listAdapter.getView(i, null, mListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        // Row heights plus the gaps between rows. For example, three rows of 48 px with 2 px
        // dividers give 144 + 2 × 2 = 148 px; no rows give 0.
        params.height = totalHeight
                + (mListView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        // setLayoutParams triggers a new layout pass with the computed height.
        mListView.setLayoutParams(params);
    }

    public int getDisplayWidth(){
        // The pixel size of the default display is read fresh on each call, so it follows
        // rotation.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    public int getDisplayHeight(){
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * Convert DP to Pixel
     * @param dp represent dp value
     * @return pixels
     */
    public int convertDpToPixel(int dp) {
        // densityDpi / 160 is the scale factor. For example, 20 dp at 480 dpi gives 20 × 3 = 60
        // px, and the cast truncates toward zero.
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    /**
     * Convert Pixel to DP
     * @param px represent pixel value
     * @return dp
     */
    public int convertPixelsToDp(int px) {
        // The inverse of convertDpToPixel. 60 px at 480 dpi gives 20 dp, while 50 px at 420 dpi
        // gives 50 / 2.625 ≈ 19.05, truncated to 19.
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return (int) (px / (metrics.densityDpi / 160f));
    }

    /**
     * The argument is passed straight through as the visibility value. Nothing happens when
     * mContext is not a MainActivity or the activity has no action bar.
     */
    public void setActionBarVisibility(int invisible) {
        if (mContext instanceof MainActivity) {
            // The action bar is fetched again on every call instead of using the copy cached in
            // initPresenter, so a changed context's bar is the one updated.
            mActionBar = ((MainActivity)mContext).getPresenterActionBar();

            if(mActionBar != null){
                ((ActionBar)mActionBar).setActionBarVisibility(invisible);
            }
        }
    }

    public void setFooterBarVisibility(int visibility) {
        if (mContext instanceof MainActivity) {
            // Like the action-bar setter: the footer bar is looked up fresh each call and left
            // untouched when it is missing.
            mFooterBar = ((MainActivity)mContext).getPresenterFooterBar();
            if (mFooterBar != null) {
                ((FooterBar)mFooterBar).setFooterBarVisiblity(visibility);
            }
        }
    }

    public void setWebBarVisibility(int invisible) {
        if (mContext instanceof MainActivity) {
            mActionBar = ((MainActivity)mContext).getPresenterActionBar();

            if(mActionBar != null){
                ((ActionBar)mActionBar).setWebBarVisibility(invisible);
            }
        }
    }

    public boolean openORCloseBS(Context context, boolean isOpen, boolean hasWhiteBoard) {
        Log.d("AWSENDER", "PresenterManager::openORCloseBS isOpen = " + isOpen);
        boolean result = false;
        // Returns false without calling the sender when the adapter reports a disconnected state.
        if( mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED )
        {
            // Success means enableWebSlide returned zero or more. A negative return leaves the
            // result false.
            if (mWPSClientAdapter.mSenderAdapter.mSenderUtil.enableWebSlide(isOpen) >= 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Check whether a service of the given class is running
     * @param serviceClass
     * @return true : running
     *         false: not running
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        // getRunningServices with Integer.MAX_VALUE asks for every entry, and a match is by fully
        // qualified class name. On newer Android versions the call reports only the caller's own
        // services.
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
