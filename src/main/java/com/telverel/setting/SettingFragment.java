/*
 * Runs the app's settings screen as a preference fragment. onCreate inflates the preference XML,
 * finds each preference by key, attaches click or change listeners, fills summaries from the
 * default shared preferences and the WPS client, and registers a Bluetooth state receiver that
 * onDestroy unregisters. Click listeners open dialogs, pass navigation to PresenterManager, launch
 * view intents, or start the problem-log flow, which may first go through a storage permission
 * request whose answer comes back in onRequestPermissionsResult. Dialog and WPS callbacks come in
 * through the implemented interfaces and refresh the matching summary on the UI thread, but only
 * while the fragment is still attached.
 */
package com.telverel.setting;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.telverel.bluetooth.BLECentral2;
import com.telverel.bluetooth.BLEScanService;
import com.telverel.mirrorop.presenter.BuildConfig;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.receiversearch.DeviceListFragment;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSListener;
import com.telverel.wpstool.WPSManager;
import com.extron.sharelink.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class SettingFragment extends PreferenceFragment implements SettingBrowserDialog.SettingBrowserDialogCallBack,
SettingUsernameDialog.SettingUsernameDialogCallBack, WPSListener, DeviceListFragment.DeviceListListener
{
    /**
     * Keys of preferences declared in R.xml.setting_vitali and looked up in onCreate; a key that
     * does not match the XML makes findPreference return null, and the listener setup in onCreate
     * then fails.
     */
    private String KEY_screen_mirroring = "screen_mirroring";
    private String KEY_functions = "functions";
    private String KEY_start_guide = "start_guide";
    private String KEY_send_problem_log = "send_problem_log";
    private String KEY_about = "about";
    private String KEY_eula = "eula";
    private String KEY_get_help = "get_help";
    private String KEY_privacy_policy = "privacy_policy";

    /**
     * Set in onCreate from the hosting MainActivity, so every listener below assumes onCreate has
     * already run.
     */
    private PresenterManager mPresenterManager = null;
    private WPSClientAdapter mWpsClient = null;
    private SharedPreferences mSettings = null;
    /**
     * A single editor shared by every write in this class; each put is followed by commit, which
     * writes synchronously before returning.
     */
    private SharedPreferences.Editor mEditor = null;

    private Preference mPrefUserName = null;
    private Preference mPrefDevice = null;
    private Preference mPrefScreenMirroring = null;
    private Preference mPrefOpenStartGuide = null;
    private Preference mPrefSendProblemLog = null;
    private Preference mPrefAbout = null;
    private Preference mPrefFunctions = null;
    private Preference mPrefBrowser = null;
    private Preference mPrefEULA = null;
    private Preference mPrefGetHelp = null;
    private Preference mPrefPolicy = null;
    private CheckBoxPreference mPrefPresentSense = null;
    private CheckBoxPreference mPrefSharetobrowser = null;
    private CheckBoxPreference mPrefShortCut = null;

    /**
     * Opens the username dialog prefilled with the current name; the dialog reports a change back
     * through SettingUsernameDialogCallBackFun, which refreshes the summary.
     */
    Preference.OnPreferenceClickListener mUserNameClickListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            String username = getUsername();
            SettingUsernameDialog dialog = new SettingUsernameDialog(getActivity(), SettingFragment.this, username);
            dialog.show();
            // Clearing these flags after show lets the dialog window take focus and receive the
            // soft keyboard, so the name can be typed.
            dialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            return false;
        }
    };

    Preference.OnPreferenceClickListener mDeviceClickListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            // The "null" text is only used in the log line below.
            String bleDeviceAddress = (MOPGlobal.mBleDevice == null) ? "null" : MOPGlobal.mBleDevice.ipAddress;
            Log.d("AWSENDER", "SettingFragment::Ble Device = " + bleDeviceAddress + ", Bluetooth is " + (BLECentral2.isEnableBluetooth() ? "enable" : "disable"));

            DeviceListFragment deviceListFragment = new DeviceListFragment();
            deviceListFragment.setDeviceListListener(SettingFragment.this);
            // The list fragment gets this fragment as its listener, and the screen id as a string
            // serves as the fragment tag.
            deviceListFragment.show(getActivity().getFragmentManager(), String.valueOf(PresenterManager.FRAGMENT_VITALI_DEVICE_LIST));
            return false;
        }
    };

    Preference.OnPreferenceClickListener mScreenMirroringClickListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            mPresenterManager.showDetailFragment(PresenterManager.FRAGMENT_VITALI_SETTING_MIRRORING, PresenterManager.FRAGMENT_VITALI_SETTINGS, null);
            return false;
        }
    };

    Preference.OnPreferenceClickListener mStartGuideClickListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            mPresenterManager.showStartGuide(getActivity());
            // Unlike the other click listeners, this one returns true, marking the click as
            // handled.
            return true;
        }
    };

    Preference.OnPreferenceClickListener mSendProblemLogClickListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            // On Android 11 (API R) and later, access depends on all-files access, which is
            // granted from a system settings page rather than a dialog. So the code both requests
            // it and opens that page for this package, and sends no log on this tap; the result
            // arrives in onRequestPermissionsResult with the same code 112.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    SettingFragment.this.requestPermissions(new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE}, 112);

                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + BuildConfig.APPLICATION_ID));
                    MainActivity.getActivity().startActivity(intent);
                    return false;
                }
            }
            else {
                // Below API R, the runtime WRITE_EXTERNAL_STORAGE permission is checked instead.
                // If no rationale is due, the system dialog is shown; otherwise a warning box is
                // shown rather than asking again.
                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
                    else
                        MainActivity.getActivity().permissionMsgBox(getString(R.string.PERMISSION_WARNING_WRITE_STORAGE));
                    return false;
                }
            }

            // Reached only when storage access is already in place.
            sendProblemLog();
            return false;
        }
    };

    Preference.OnPreferenceClickListener mFunctionClickListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            mPresenterManager.showDetailFragment(PresenterManager.FRAGMENT_VITALI_FUNCTION, PresenterManager.FRAGMENT_VITALI_SETTINGS, null);
            return false;
        }
    };

    Preference.OnPreferenceClickListener mBrowserClickListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            SettingBrowserDialog dialog = new SettingBrowserDialog(getActivity(), SettingFragment.this);
            dialog.show();
            dialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            return false;
        }
    };

    /**
     * Checking the box hands off to MainActivity's Bluetooth permission check and writes nothing
     * here. Unchecking it stops the BLE scan service if one was started and stores false.
     * Returning true lets the checkbox keep the new state.
     */
    Preference.OnPreferenceChangeListener mPresentSenseListener = new Preference.OnPreferenceChangeListener()
    {
        public boolean onPreferenceChange(Preference preference, Object o)
        {
            Boolean checked = (Boolean) o;
            if (checked == true) {
                ((MainActivity) getActivity()).checkBTPermission();
            } else {
                if (MOPGlobal.mBleIntent != null)
                    getActivity().stopService(MOPGlobal.mBleIntent);

                mEditor.putBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), checked);
                mEditor.commit();
            }
            return true;
        }
    };
    
    Preference.OnPreferenceChangeListener mShare2BrowserListener = new Preference.OnPreferenceChangeListener()
    {
        public boolean onPreferenceChange(Preference preference, Object o)
        {
            Boolean checked = (Boolean) o;
            // Passes the new checked state to PresenterManager, which opens or closes the browser
            // share; the third argument is always false here.
            mPresenterManager.openORCloseBS(getActivity(), checked, false);
            return true;
        }
    };

    Preference.OnPreferenceClickListener mEULAListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            mPresenterManager.showDetailFragment(PresenterManager.FRAGMENT_VITALI_EULA, PresenterManager.FRAGMENT_VITALI_SETTINGS, null);
            return false;
        }
    };

    Preference.OnPreferenceClickListener mGetHelpListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            // Opens the help page in whichever app handles a view intent for that web address.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://vendor.example/support/docs/R5900075"));
            startActivity(intent);
            return false;
        }
    };

    Preference.OnPreferenceClickListener mPrivacyPolicyListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://vendor.example/en/support/docs/TDE9730"));
            startActivity(intent);
            return false;
        }
    };

    /**
     * Keeps the present-sense setting in step with the Bluetooth radio. When the adapter reports
     * STATE_OFF, the checkbox is unchecked and false is stored. The state is read from the default
     * adapter, not from the intent extras.
     */
    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                if (bleAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)
                {
                    Log.d("AWSENDER", "PreferenceFragment bleAdapter: STATE_TURNING_OFF");
                }
                else
                if (bleAdapter.getState() == BluetoothAdapter.STATE_OFF)
                {
                    Log.d("AWSENDER", "PreferenceFragment bleAdapter: STATE_OFF");

                    // Any exception while updating the preference is printed and ignored, so the
                    // broadcast never crashes the app.
                    try
                    {
                        mPrefPresentSense.setChecked(false);
                        mEditor.putBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false);
                        mEditor.commit();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("AWSENDER", "SettingFragment::onCreate()");
        super.onCreate(savedInstanceState);

        // The host must be MainActivity, because the cast here and elsewhere in this class would
        // otherwise throw.
        mPresenterManager = ((MainActivity)getActivity()).getPresenterManager();
        mWpsClient = WPSClientAdapter.getInstance(getActivity());
        // Registers for WPS connection and playback callbacks; onDestroy removes this listener
        // again.
        mWpsClient.addWPSListener(this);

        // Must come before the findPreference calls, because preferences do not exist until the
        // XML is inflated.
        addPreferencesFromResource(R.xml.setting_vitali);

        mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mEditor = mSettings.edit();

        // Some keys come from string resources and others from the constant fields above; both
        // kinds must match the XML.
        mPrefUserName = findPreference(getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME));
        mPrefDevice = findPreference(getString(R.string.PREF_SETTING_DEVICE));
        mPrefScreenMirroring = findPreference(KEY_screen_mirroring);
        mPrefSendProblemLog = findPreference(KEY_send_problem_log);
        mPrefAbout = findPreference(KEY_about);
        mPrefOpenStartGuide = findPreference(KEY_start_guide);
        mPrefFunctions = findPreference(KEY_functions);
        mPrefBrowser = findPreference(getString(R.string.PREF_SETTING_BROWSER));
        mPrefEULA = findPreference(KEY_eula);
        mPrefGetHelp = findPreference(KEY_get_help);
        mPrefPolicy = findPreference(KEY_privacy_policy);
        mPrefPresentSense = (CheckBoxPreference) findPreference(getString(R.string.PREF_SETTING_PRESENT_SENSE));
        mPrefSharetobrowser = (CheckBoxPreference) findPreference(getString(R.string.PREF_IDX_WEB_SLIDE));
        mPrefShortCut = (CheckBoxPreference) findPreference(getString(R.string.PREF_SETTING_SHORTCUT));

        mPrefUserName.setOnPreferenceClickListener(mUserNameClickListener);
        mPrefDevice.setOnPreferenceClickListener(mDeviceClickListener);
        mPrefScreenMirroring.setOnPreferenceClickListener(mScreenMirroringClickListener);
        mPrefSendProblemLog.setOnPreferenceClickListener(mSendProblemLogClickListener);
        mPrefOpenStartGuide.setOnPreferenceClickListener(mStartGuideClickListener);
        mPrefFunctions.setOnPreferenceClickListener(mFunctionClickListener);
        mPrefBrowser.setOnPreferenceClickListener(mBrowserClickListener);
        mPrefPresentSense.setOnPreferenceChangeListener(mPresentSenseListener);
        mPrefSharetobrowser.setOnPreferenceChangeListener(mShare2BrowserListener);
        mPrefEULA.setOnPreferenceClickListener(mEULAListener);
        mPrefGetHelp.setOnPreferenceClickListener(mGetHelpListener);
        mPrefPolicy.setOnPreferenceClickListener(mPrivacyPolicyListener);

        // Initial summaries. Later changes come in through the dialog callbacks, the WPS callbacks
        // and onResume.
        mPrefUserName.setSummary(getUsername());
        mPrefDevice.setSummary(getDeviceHostname());
        mPrefBrowser.setSummary(getBrowser());
        setAbout();

        // These three are removed from the screen after their listeners are attached. The objects
        // stay in the fields, so onResume and the Bluetooth receiver still set the present-sense
        // checkbox even though it is not shown.
        getPreferenceScreen().removePreference(mPrefPresentSense);
        getPreferenceScreen().removePreference(mPrefPolicy);
        getPreferenceScreen().removePreference(mPrefGetHelp);

        // Paired with unregisterReceiver in onDestroy.
        getActivity().registerReceiver(mBLEReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onResume()
    {
        Log.d("AWSENDER", "SettingFragment::onResume()");
        ((MainActivity)getActivity()).refreshUI(PresenterManager.FRAGMENT_VITALI_SETTINGS);
        // Refreshed on every resume because the connection may have changed while the screen was
        // hidden.
        mPrefDevice.setSummary(getDeviceHostname());

        // Resyncs the checkbox with the stored value, defaulting to false. This picks up writes
        // made elsewhere, such as onActivityResult storing false after Bluetooth enabling was
        // refused.
        boolean isPresentSenseOn = mSettings.getBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false);
        mPrefPresentSense.setChecked(isPresentSenseOn);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Adds 30 pixels of horizontal padding to the preference list. These are raw pixels, not
        // dp, so the visible width varies with screen density.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null) {
            ListView list = (ListView) view.findViewById(android.R.id.list);
            list.setPadding(30, 0, 30, 0);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles the result of the Bluetooth enable request. On RESULT_OK, it clears the
        // remembered BLE device and starts BLEScanService with a new intent, stored globally so
        // the present-sense listener can stop the service later. Any other result stores
        // present-sense as false.
        if (requestCode == MainActivity.REQUEST_CODE_ENABLE_BT)
        {
            Log.i("AWSENDER", "MainActivity::onActivityResult ble setting resultCode = " + resultCode);

            if (resultCode == Activity.RESULT_OK)
            {
                MOPGlobal.mBleDevice = null;
                MOPGlobal.mBleIntent = new Intent(getActivity().getApplicationContext(), BLEScanService.class);
                getActivity().startService(MOPGlobal.mBleIntent);
            }
            else
            {
                mEditor.putBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false);
                mEditor.commit();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        Log.d("AWSENDER", "SettingFragment::onRequestPermissionsResult requestCode = " + requestCode);

        // Results for other request codes go to the default handling.
        if (requestCode != 112) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // On API R and later, the grant array is ignored and the real all-files access state is
        // checked. Below R, the first entry decides, and an empty array counts as denied.
        boolean hasPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? Environment.isExternalStorageManager() : (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        if (hasPermission) {
            // The log folder is prepared before sendProblemLog writes into it.
            MOPGlobal.prepareFolder(getActivity());
            sendProblemLog();
        }
        else {
            MainActivity.getActivity().permissionMsgBox(getString(R.string.PERMISSION_WARNING_WRITE_STORAGE));
        }
    }

    private void setAbout()
    {
        // The title reads as the app title, then " V.", then the version name.
        String title = getString(R.string.app_title_name) + " V." + MOPGlobal.VERSION_NAME;

        String copyright = "";
        long longDate = BuildConfig.buildTime;
        String year = DateFormat.format("yyyy", new Date(longDate)).toString();
        mPrefAbout.setTitle(title);

        copyright = "Copyright \u00a9 " + year + " Example Vendor Inc.\n"
                       + "All rights reserved  ";
        mPrefAbout.setSummary(copyright);
    }

    private String getUsername()
    {
        // fall back to the phone model when the saved name is empty
        String name = Build.MODEL;
        // The device model is the default when no name is saved, and an empty saved name is also
        // replaced with the model and written back. For example, a stored "" on a model "Pixel 7"
        // returns "Pixel 7" and saves it.
        String saved = mSettings.getString(getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME), name);
        Log.d("AWSENDER", "SettingFragment::getUsername default = " + name + ", Save = " + saved);
        if (saved != null && saved.equals("")) {
            saved = name;
            mEditor.putString(getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME), name);
            mEditor.commit();
        }
        return saved;
    }

    private String getDeviceHostname()
    {
        // Returns an empty string when there is no client or the client is disconnected; otherwise
        // it returns the client's current hostname field.
        return (mWpsClient != null && mWpsClient.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED) ? mWpsClient.deviceHostname : "";
    }

    private String getBrowser()
    {
        // Default shown when no browser address has been saved yet.
        String name = "www.google.com";
        return mSettings.getString(getString(R.string.PREF_SETTING_BROWSER), name);
    }

    private void sendProblemLog()
    {
        Log.v("AWSENDER", "DeviceScan:: Select Send Problem Log.");
        try {
            // Collects the app version and screen size for the report body, which ends with a line
            // such as "Resolution: 1080x2340".
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            Log.v("AWSENDER", "DeviceScan:: Select LogReport.");
            // The folder string is joined directly with the file name, so it must already end with
            // a path separator.
            String file_path = MOPGlobal.AWINDFolder + "AWPRESENTERLog.txt";
            String smsg = getActivity().getString(R.string.STR_IDX_PLZ_NOTE_PROB) + "\n\n\n"
                    + "===================" + "\n"
                    + getActivity().getString(R.string.app_title_name) + " Version: " + pi.versionName + "\n"
                    + "Model: " + Build.MODEL + " (" + Build.BRAND + ")" + "\n"
                    + "OS Version: " + Build.VERSION.RELEASE + "  ("
                    + Build.VERSION.SDK + " " + Build.ID + ")" + "\n"
                    + "Manufacturer: " + Build.MANUFACTURER + "\n"
                    + "CPU Arch: " + System.getProperty("os.arch") + "\n"
                    + "Resolution: " + dm.widthPixels + "x" + dm.heightPixels;

            // The log is written before the mail intent is built, so the attachment exists when it
            // is shared. An exception at any step is logged and nothing is sent.
            genLog("AWSENDER", file_path);
            sendMail("support@vendor.example", "", "AWPRESENTER Problem Report", smsg, file_path);
        }
        catch(Exception e) { Log.e("AWSENDER", "DeviceScan:: ", e); }
    }

    private void genLog(String filter, String filename) throws IOException, InterruptedException
    {
        // Returns once the shell has run the commands and exited, so the log file is complete.
        Process process = Runtime.getRuntime().exec("sh");
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        // logcat -d dumps and exits instead of following, and -s with "AWSENDER:*" keeps only that
        // tag at every level. The redirect overwrites any earlier file.
        os.writeBytes("logcat -d -s " + filter + ":* > " + filename + " \n");
        os.writeBytes("exit\n");
        os.flush();
        // Closing the shell's input after exit lets the shell finish, so waitFor can return.
        os.close();
        process.waitFor();
    }

    private void sendMail(String mailTo, String cc, String subject, String body, String attached)
    {
        // The cc argument is wrapped as given, so an empty string becomes a one-element array
        // holding "".
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("plain/text");

        String mailto[] = {mailTo.toString()};
        String ccto[] = {cc.toString()};

        mailIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        mailIntent.putExtra(Intent.EXTRA_TEXT, body);
        mailIntent.putExtra(Intent.EXTRA_CC, ccto);

        // From Android N on, file URIs cannot be passed to other apps, so a FileProvider content
        // URI is used. Its authority, the application id plus ".file.provider", must match the
        // provider declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(getActivity(), BuildConfig.APPLICATION_ID + ".file.provider", new File(attached));
            mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            Intent resInfo = Intent.createChooser(mailIntent, "mail");
            PackageManager pm = getActivity().getPackageManager();
            // Grants read and write access on the URI to each package that resolves the chooser
            // intent, in addition to the read flag on the intent itself.
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(resInfo, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo ri : resInfoList) {
                String packageName = ri.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            getActivity().startActivity(resInfo);
        }
        else {
            // Before Android N, the attachment is passed as a plain file URI.
            mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + attached));
            getActivity().startActivity(Intent.createChooser(mailIntent, "mail"));
        }
    }

    @Override
    public void onDestroy()
    {
        // Paired with the registerReceiver call in onCreate.
        if(mBLEReceiver != null)
            getActivity().unregisterReceiver(mBLEReceiver);
        mWpsClient.removeWPSListener(this);

        super.onDestroy();
    }

     // interface function
    public void SettingBrowserDialogCallBackFun()
    {
        // Callbacks may come in on any thread. The isAdded check keeps the summary update and
        // getString from running after the fragment has been detached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (isAdded())
                    mPrefBrowser.setSummary(getBrowser());
            }
        });
    }

    // interface function
    public void SettingUsernameDialogCallBackFun()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (isAdded())
                    mPrefUserName.setSummary(getUsername());
            }
        });
    }

    // interface function
    public void onStartPlayImage(byte mode)
    {
        ((MainActivity)getActivity()).mPlayImageDone = true;
    }

    /**
     * Forwards the stop request to the WPS client.
     */
    public void onStopPlayImage()
    {
        mWpsClient.StopPlayImage();
    }

    /**
     * The remaining WPS callbacks need no action on this screen.
     */
    public void onStartPlayImageDone(boolean ret, Exception e, int mode) {}
    public void onStopPlayImageDone(boolean ret, Exception e) {}
    public void onSendIBError() {}
    public void onResolutionChanged(int width, int height) {}
    public void onRequestFullFrame() {}

    // interface function
    public void updateConnectDevice()
    {
        // Connection changes can arrive off the UI thread, so the summary update is posted to the
        // UI thread and skipped if the fragment is no longer added.
        Log.d("AWSENDER", "SettingFragment::updateConnectDevice Hostname =" + getDeviceHostname());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (isAdded())
                    mPrefDevice.setSummary(getDeviceHostname());
            }
        });
    }
    /**
     * Closing, login and logout all change the connection state, so each one refreshes the device
     * summary.
     */
    public void onConnectClose() {
        updateConnectDevice();
    }
    public void onLoginDone(String username, WPSManager.STATUS bResults, int wpsCode) {
        updateConnectDevice();
    }
    public void onLogOutDone() {
        updateConnectDevice();
    }

}
