/*
 * Exercises the receiver connection dialog opened from the Device entry of the settings screen,
 * along with PresenterManager's web slide switch and its WPS error boxes. Before each test the app
 * starts, a proxy listener records the name of each WPSListener callback, and Settings is opened.
 * Helpers then tap the Device preference, type an address and press connect. Tests check the
 * client status, the device summary, the saved address list, error boxes and recorded events
 * against the shared SenderUtil.RECEIVER object.
 */
package com.telverel.receiversearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.telverel.mirrorop.presenter.AppTestBase;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop2sdk.util.SenderUtil;
import com.telverel.util.WPSException;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSListener;
import com.telverel.wpstool.WPSManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The receiver link, from Home -> Settings -> Device. */
public class ReceiverTest extends AppTestBase {
    /**
     * Names of listener calls in arrival order; tests check only whether a name is present.
     */
    private final List<String> events = new ArrayList<String>();
    private WPSClientAdapter client;

    @Before
    public void startOnSettings() {
        startApp();
        client = WPSClientAdapter.getInstance(main);
        // A dynamic proxy implements every WPSListener method without listing them. equals is
        // answered by identity, so the adapter can compare this listener with itself; any other
        // call is recorded by name and returns null.
        client.addWPSListener((WPSListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WPSListener.class }, (p, m, a) -> {
                    if (m.getName().equals("equals"))
                        return p == a[0];
                    events.add(m.getName());
                    return null;
                }));
        // Opens Settings through the Home button tagged with its fragment ID, then idles so the
        // PreferenceFragment is in detailLayout before settings() is used.
        View settings = main.findViewById(R.id.home_function_container)
                .findViewWithTag(PresenterManager.FRAGMENT_VITALI_SETTINGS);
        settings.performClick();
        idle();
    }

    private PreferenceFragment settings() {
        return (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.detailLayout);
    }

    private CharSequence deviceSummary() {
        return settings().findPreference(main.getString(R.string.PREF_SETTING_DEVICE)).getSummary();
    }

    /** Taps the Device entry of the settings list and returns the dialog it opens. */
    private View openDevice() {
        // Looks the Device entry up by its key, since its list position is not fixed, and clicks
        // the matching position; the dialog then shows under tag 20.
        ListView list = settings().getView().findViewById(android.R.id.list);
        String key = main.getString(R.string.PREF_SETTING_DEVICE);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey()))
                list.performItemClick(null, i, i);
        }
        idle();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("20");
        assertTrue(dialog.getDialog().isShowing());
        // Returns the root view of the dialog, reached from its address field, so callers can find
        // the field, the connect button and the saved list.
        return dialog.getDialog().findViewById(R.id.device_address).getRootView();
    }

    private View connect(String address) {
        View dialog = openDevice();
        ((EditText) dialog.findViewById(R.id.device_address)).setText(address);
        dialog.findViewById(R.id.device_connect).performClick();
        idle();
        return dialog;
    }

    /**
     * The dialog counts as open while a fragment holds tag 20; a successful connect or disconnect
     * removes it, while an empty or unresolved address leaves it.
     */
    private boolean dialogOpen() {
        return main.getFragmentManager().findFragmentByTag("20") != null;
    }

    private void tapSaved(View dialog, int position) {
        ((ListView) dialog.findViewById(R.id.device_list)).performItemClick(null, position, position);
    }

    private String address(View dialog) {
        return ((EditText) dialog.findViewById(R.id.device_address)).getText().toString();
    }

    private AlertDialog box() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void connectLogsInWithSavedNameAndListsReceivers() {
        // A first connect with no saved login name logs in as Build.MODEL, ends at STATUS_STOP
        // with onLoginDone, closes the dialog and shows the receiver's name as the summary.
        connect("127.0.0.1");
        assertFalse(dialogOpen());
        assertNotNull(SenderUtil.RECEIVER.name);
        assertEquals(SenderUtil.RECEIVER.name, deviceSummary());
        assertEquals(WPSManager.STATUS.STATUS_STOP, client.getStatus());
        assertTrue(events.contains("onLoginDone"));
        assertEquals(Build.MODEL, SenderUtil.RECEIVER.userName);

        // After the receiver closes and a login name is saved, the second connect sends that name.
        // The summary then shows the address typed, and the saved list holds both addresses.
        SenderUtil.RECEIVER.close();
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME), "Alice").commit();
        View dialog = openDevice();
        tapSaved(dialog, 0);
        assertEquals("127.0.0.1", address(dialog));
        ((EditText) dialog.findViewById(R.id.device_address)).setText("localhost");
        dialog.findViewById(R.id.device_connect).performClick();
        idle();
        assertEquals("Alice", SenderUtil.RECEIVER.userName);
        assertEquals("localhost", deviceSummary());

        // both listed, the newest first
        dialog = openDevice();
        tapSaved(dialog, 0);
        assertEquals("localhost", address(dialog));
        tapSaved(dialog, 1);
        assertEquals("127.0.0.1", address(dialog));
    }

    @Test
    public void emptyAddressSaysSoAndUnresolvedAddressShowsError() {
        // An empty address sets an error on the field and keeps the dialog open, with no box and
        // no login.
        View dialog = connect("");
        assertTrue(dialogOpen());
        assertEquals(main.getString(R.string.STR_IDX_ENTER_ADDRESS),
                ((EditText) dialog.findViewById(R.id.device_address)).getError().toString());
        assertNull(box());
        assertNull(SenderUtil.RECEIVER.userName);

        ((EditText) dialog.findViewById(R.id.device_address)).setText("receiver.invalid");
        dialog.findViewById(R.id.device_connect).performClick();
        idle();
        assertEquals(main.getString(R.string.STR_IDX_ERROR), shadowOf(box()).getTitle().toString());
        assertTrue(shadowOf(box()).getMessage().toString().contains(String.valueOf(SenderUtil.ERROR_UNKNOWN_HOST)));
        assertEquals(WPSManager.STATUS.STATUS_DISCONNECTED, client.getStatus());
        assertTrue(dialogOpen());
        assertEquals("", deviceSummary());
    }

    @Test
    public void disconnectAndReceiverCloseEndTheLink() {
        connect("127.0.0.1");
        View dialog = openDevice();
        Button button = dialog.findViewById(R.id.device_connect);
        // While connected the connect button reads Disconnect; pressing it logs out, closes the
        // dialog and clears the user name.
        assertEquals(main.getString(R.string.STR_IDX_DISCONNECT), button.getText().toString());
        button.performClick();
        idle();
        assertFalse(dialogOpen());
        assertEquals(WPSManager.STATUS.STATUS_DISCONNECTED, client.getStatus());
        assertTrue(events.contains("onLogOutDone"));
        assertNull(SenderUtil.RECEIVER.userName);
        assertEquals("", deviceSummary());

        connect("127.0.0.1");
        assertEquals(WPSManager.STATUS.STATUS_STOP, client.getStatus());
        // A close from the receiver side reaches the client as onConnectClose, and status, summary
        // and button label all return to their unconnected values.
        SenderUtil.RECEIVER.close();
        idle();
        assertEquals(WPSManager.STATUS.STATUS_DISCONNECTED, client.getStatus());
        assertTrue(events.contains("onConnectClose"));
        assertEquals("", deviceSummary());
        assertEquals(main.getString(R.string.STR_IDX_CONNECT),
                ((Button) openDevice().findViewById(R.id.device_connect)).getText().toString());
    }

    @Test
    public void webSlideReachesReceiverOnlyWhileConnected() {
        PresenterManager manager = main.getPresenterManager();
        // With no receiver connected, openORCloseBS returns false and webSlide stays unset; after
        // connect, true opens and false closes it on the receiver, and both calls return true.
        assertFalse(manager.openORCloseBS(main, true, false));
        assertFalse(SenderUtil.RECEIVER.webSlide);

        connect("localhost");
        assertTrue(manager.openORCloseBS(main, true, false));
        assertTrue(SenderUtil.RECEIVER.webSlide);
        assertTrue(manager.openORCloseBS(main, false, false));
        assertFalse(SenderUtil.RECEIVER.webSlide);
    }

    @Test
    public void wpsErrorShowsConferenceModeOrPlayImageError() {
        PresenterManager manager = main.getPresenterManager();
        // The test checks only which message each code produces: the first gives the conference
        // mode text under the error title, the second the play-image error.
        manager.WPSExceptionProcess(main, new WPSException(-6528316));
        idle();
        assertEquals(main.getString(R.string.STR_IDX_ERROR), shadowOf(box()).getTitle().toString());
        assertEquals(main.getString(R.string.STR_IDX_CONFERENCE_MODE), shadowOf(box()).getMessage().toString());

        manager.WPSExceptionProcess(main, new WPSException(-6528315));
        idle();
        assertEquals(main.getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE), shadowOf(box()).getMessage().toString());
    }

    @Test
    public void receiverRequestsReachTheListeners() {
        connect("localhost");
        // mPlayImageDone is still false after connect; a start request from the receiver reaches
        // listeners as onStartPlayImage and sets it.
        assertFalse(main.mPlayImageDone);
        SenderUtil.RECEIVER.requestStartPlay((byte) 0);
        idle();
        assertTrue(events.contains("onStartPlayImage"));
        assertTrue(main.mPlayImageDone);

        SenderUtil.RECEIVER.requestStopPlay();
        idle();
        assertTrue(events.contains("onStopPlayImage"));
        // the stop goes through StopPlayImage, which reports its end
        assertTrue(events.contains("onStopPlayImageDone"));
    }
}
