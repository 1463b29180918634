/*
 * Checks the Settings screen entries under Robolectric. Each test opens Settings from Home through
 * openSettings, which keeps the SettingFragment shown in detailLayout. Tests then click
 * preferences and check summaries, values saved in the default SharedPreferences, started
 * activities or services, and dialogs. Text entries are edited through editInDialog and confirmed
 * with assertSaved. Entries that depend on the receiver use WPSClientAdapter connected to loopback
 * and read SenderUtil.RECEIVER. The problem-log test switches the storage app-op between refused
 * and allowed, then looks for the mail chooser among the started activities.
 */
package com.telverel.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import com.extron.sharelink.R;
import com.telverel.bluetooth.BLEScanService;
import com.telverel.mirrorop.presenter.AppTestBase;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop2sdk.util.SenderUtil;
import com.telverel.receiversearch.DeviceListFragment;
import com.telverel.startguide.StartGuideActivity;
import com.telverel.wpstool.WPSClientAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class SettingsTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tests seed values here before openSettings and read saved values back afterwards.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SettingFragment settings;

    /** Starts the app and taps Settings on Home. */
    private void openSettings() {
        startApp();
        main.findViewById(R.id.home_function_container).findViewWithTag(PresenterManager.FRAGMENT_VITALI_SETTINGS).performClick();
        idle();
        // The cast fails if the tap left any other fragment in detailLayout.
        settings = (SettingFragment) main.getFragmentManager().findFragmentById(R.id.detailLayout);
    }

    /**
     * Preference keys are string resources, so the id is resolved to its text before the lookup.
     */
    private Preference pref(int keyId) {
        return settings.findPreference(app.getString(keyId));
    }

    private Preference click(Preference preference) {
        // performClick with the screen dispatches the click as if it came from the list, then
        // idle() lets any dialog or transaction settle.
        preference.performClick(settings.getPreferenceScreen());
        idle();
        return preference;
    }

    /** Opens the entry's dialog, checks the value it shows, types text and presses okOrCancel. */
    private void editInDialog(Preference preference, String shown, String typed, int okOrCancel) {
        click(preference);
        // The latest dialog is the one this click opened; its field must show the current value
        // before the new text is typed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.dialog_edit);
        assertEquals(shown, edit.getText().toString());
        edit.setText(typed);
        dialog.findViewById(okOrCancel).performClick();
        idle();
        // Both OK and Cancel must close the dialog; only OK is expected to change the value.
        assertFalse(dialog.isShowing());
    }

    /**
     * getString defaults to null, so a key that was never written fails the check.
     */
    private void assertSaved(Preference preference, String value) {
        assertEquals(value, preference.getSummary());
        assertEquals(value, prefs.getString(preference.getKey(), null));
    }

    @Test
    public void userNameDialogShowsModelWhenEmptyOkSavesCancelKeeps() {
        // An empty stored name makes both the summary and the dialog show Build.MODEL; after OK
        // the typed name is saved, and Cancel leaves it at "Meeting phone".
        prefs.edit().putString(app.getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME), "").commit();
        openSettings();
        Preference name = pref(R.string.PREF_IDX_RECEIVER_LOGIN_NAME);
        assertEquals(Build.MODEL, name.getSummary());
        editInDialog(name, Build.MODEL, "Meeting phone", R.id.dialog_ok);
        assertSaved(name, "Meeting phone");
        editInDialog(name, "Meeting phone", "Other", R.id.dialog_cancel);
        assertSaved(name, "Meeting phone");
    }

    @Test
    public void browserDialogShowsGoogleWhenNoneOkSavesCancelKeeps() {
        openSettings();
        Preference browser = pref(R.string.PREF_SETTING_BROWSER);
        assertEquals("www.google.com", browser.getSummary());
        editInDialog(browser, "www.google.com", "www.example.org", R.id.dialog_ok);
        assertSaved(browser, "www.example.org");
        editInDialog(browser, "www.example.org", "www.other.org", R.id.dialog_cancel);
        assertSaved(browser, "www.example.org");
    }

    @Test
    public void deviceOpensReceiverDialogAndSummaryFollowsTheConnection() {
        WPSClientAdapter wps = WPSClientAdapter.getInstance(app);
        // Connecting before opening checks that the summary shows the receiver's name from the
        // start.
        wps.connect("127.0.0.1", "user");
        openSettings();
        Preference device = pref(R.string.PREF_SETTING_DEVICE);
        // login set this to the host name that the loopback address resolves to.
        String receiver = SenderUtil.RECEIVER.name;
        assertFalse(receiver.isEmpty());
        assertEquals(receiver, device.getSummary());

        // close clears the receiver's name and calls onClose; the summary must follow it to the
        // empty string.
        SenderUtil.RECEIVER.close();
        idle();
        assertEquals("", device.getSummary());
        wps.connect("127.0.0.1", "user");
        idle();
        assertEquals(receiver, device.getSummary());
        // A disconnect started by the app must clear the summary the same way.
        wps.disconnect();
        idle();
        assertEquals("", device.getSummary());

        click(device);
        // The receiver list is expected under the fragment tag "20".
        assertTrue(main.getFragmentManager().findFragmentByTag("20") instanceof DeviceListFragment);
    }

    @Test
    public void mirroringFunctionsEulaOpenTheirScreensAndStartGuideStarts() {
        openSettings();
        // The keys and screens arrays are paired by index.
        String[] keys = {"screen_mirroring", "functions", "eula"};
        int[] screens = {PresenterManager.FRAGMENT_VITALI_SETTING_MIRRORING,
                PresenterManager.FRAGMENT_VITALI_FUNCTION, PresenterManager.FRAGMENT_VITALI_EULA};
        for (int i = 0; i < keys.length; i++) {
            click(settings.findPreference(keys[i]));
            assertEquals(screens[i], main.getCurrentFragmentID());
            // Back, as Activity.onBackPressed does it (Robolectric's shadow only finishes)
            main.getFragmentManager().popBackStackImmediate();
            assertEquals(PresenterManager.FRAGMENT_VITALI_SETTINGS, main.getCurrentFragmentID());
        }

        click(settings.findPreference("start_guide"));
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(StartGuideActivity.class.getName(), guide.getComponent().getClassName());
        // The default is true, so the check passes only if the extra is present and set to false.
        assertFalse(guide.getBooleanExtra("isClickShare", true));
    }

    @Test
    public void aboutShowsVersionAndCopyright() {
        openSettings();
        Preference about = settings.findPreference("about");
        // Both strings are compared character for character, including the line break and the two
        // trailing spaces.
        assertEquals("Presenter V.2.2.0.3", about.getTitle());
        assertEquals("Copyright \u00a9 2023 Example Vendor Inc.\nAll rights reserved  ", about.getSummary());
    }

    @Test
    public void shareToBrowserOpensAndClosesWebSlideOnTheReceiver() {
        WPSClientAdapter.getInstance(app).connect("127.0.0.1", "user");
        openSettings();
        Preference share = pref(R.string.PREF_IDX_WEB_SLIDE);
        // Each click toggles web slide on the receiver: the first turns it on, the second off.
        click(share);
        assertTrue(SenderUtil.RECEIVER.webSlide);
        click(share);
        assertFalse(SenderUtil.RECEIVER.webSlide);
    }

    @Test
    public void bluetoothOffClearsPresentSense() {
        String key = app.getString(R.string.PREF_SETTING_PRESENT_SENSE);
        prefs.edit().putBoolean(key, true).commit();
        openSettings();
        // TURNING_OFF must leave present sense on; only OFF clears it.
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
            // The adapter's state is set before the broadcast, so a receiver that reads the
            // adapter sees the same state as the extra.
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            idle();
            assertEquals(state == BluetoothAdapter.STATE_TURNING_OFF, prefs.getBoolean(key, false));
        }
    }

    @Test
    public void presentSenseAsksForBluetoothThenStartsTheScan() {
        openSettings();
        // what checking the present-sense entry does (SettingFragment hides that entry)
        main.checkBTPermission();
        // Without the Bluetooth permissions, the first call asks for them.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // Once the permissions are granted, the second call asks to turn Bluetooth on instead, and
        // an OK result starts BLEScanService.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        main.checkBTPermission();
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals(BLEScanService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Refused: a warning. Granted after asking: folder prepared, log written, mail sent. Held: sent
     * at once.
     */
    @Test
    public void sendProblemLogAsksForStorageAccessThenSendsTheLog() throws Exception {
        ShadowEnvironment.addExternalDir("emulated0");
        // as on a device, the public Documents folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(new File(MOPGlobal.AWINDFolder).getParentFile().getParentFile().toPath());
        // The log is deleted first, so its existence later shows a fresh write.
        File log = new File(MOPGlobal.AWINDFolder + "AWPRESENTERLog.txt");
        log.delete();
        openSettings();
        Preference send = settings.findPreference("send_problem_log");

        // Each pass refuses access before the click, so the click asks for it. The first pass
        // keeps access refused and must end with the warning; the second grants it and must send
        // the log.
        for (int mode : new int[]{AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED}) {
            setStorageAccess(AppOpsManager.MODE_ERRORED);
            click(send);
            // last started: the all-files access screen; before it, the request that answers to 112
            assertEquals("package:" + app.getPackageName(), shadowOf(main).getNextStartedActivityForResult().intent.getDataString());
            // The request with code 112 is the one whose result the app acts on.
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(112, request.requestCode);
            setStorageAccess(mode);
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
            idle();
        }
        // The warning from the first pass is still the latest dialog after the second pass.
        assertEquals(app.getString(R.string.PERMISSION_WARNING_WRITE_STORAGE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertMailWithLog(log);

        // Access is still allowed from the last pass, so this click must send at once without
        // asking.
        log.delete();
        click(send);
        assertMailWithLog(log);
    }

    /**
     * Sets the all-files storage app-op for this app's uid and package.
     */
    private void setStorageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Drains started activities until one has the given action, discarding the rest; returns null
     * once the queue is empty.
     */
    private Intent nextStarted(String action) {
        Intent intent;
        while ((intent = shadowOf(main).getNextStartedActivity()) != null && !action.equals(intent.getAction()))
            ;
        return intent;
    }

    private void assertMailWithLog(File log) throws InterruptedException {
        // The chooser carries the mail intent in EXTRA_INTENT; the second lookup must find no
        // further chooser, so exactly one was started.
        Intent mail = nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(nextStarted(Intent.ACTION_CHOOSER));
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("AWPRESENTER Problem Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(app.getString(R.string.STR_IDX_PLZ_NOTE_PROB))
                && text.contains("Presenter Version: 2.2.0.3"));
        // The log is attached as a content URI from the app's file provider, with the path ending
        // in the Documents/MirrorOp log file.
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.extron.sharelink.file.provider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/Documents/MirrorOp/AWPRESENTERLog.txt"));
        // the shell writes the file after the click has returned
        for (int i = 0; i < 250 && !log.exists(); i++)
            Thread.sleep(20);
        // The check fails if the log has not appeared within 250 times 20 ms (5 s).
        assertTrue(log.exists());
    }
}
