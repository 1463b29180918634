/*
 * Drives the started main activity as a user would, by tapping Home and footer buttons, pressing
 * back and feeding permission results. After each action it checks the current fragment ID, the
 * action bar title, the fragment back stack and any dialogs. Buttons are found by their tag, which
 * holds the ID of the fragment they open, so one tap helper serves both the Home grid and the
 * footer bar. Each test starts from the singletons AppTestBase resets. Every action is followed by
 * idling the main looper, so posted fragment transactions have run before the assertions read
 * state.
 */
package com.telverel.mirrorop.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telverel.mirrorop2sdk.util.SenderUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class NavTest extends AppTestBase {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Grants through the application shadow, so the app's later permission checks see these as
     * held; it does not call onRequestPermissionsResult, so tests that need that call make it
     * themselves.
     */
    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Scans the container's children for the first whose tag equals the fragment ID as an Integer,
     * so a tag of another type never matches. It clicks that child and idles so the resulting
     * transaction runs. If no child matches, for example when a footer bar lacks that button, the
     * test fails.
     */
    private void tap(int containerId, int fragmentId) {
        ViewGroup buttons = main.findViewById(containerId);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (Integer.valueOf(fragmentId).equals(buttons.getChildAt(i).getTag())) {
                buttons.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button for " + fragmentId);
    }

    private void tapHome(int fragmentId) {
        tap(R.id.home_function_container, fragmentId);
    }

    /**
     * Reads the action bar title view; tests compare it with PresenterManager.getTitleName or with
     * the literal Home.
     */
    private String title() {
        return ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString();
    }

    /**
     * Calls onBackPressed directly rather than sending a key event, then idles so any back-stack
     * pop has run before the caller asserts.
     */
    private void back() {
        main.onBackPressed();
        idle();
    }

    @Test
    public void eachHomeButtonOpensItsScreenAndTheTitleFollows() {
        // Camera and storage are granted up front, so no screen in the loop stops at a permission
        // request.
        grant(STORAGE, Manifest.permission.CAMERA);
        startApp();
        // Each row pairs the ID a Home button carries with the fragment ID expected afterwards; in
        // the video row the button's ID differs from the screen that opens, the video folder.
        int[][] screens = {
                {PresenterManager.FRAGMENT_SCREEN_MIRRORING, PresenterManager.FRAGMENT_SCREEN_MIRRORING},
                {PresenterManager.FRAGMENT_VITALI_CAMERA, PresenterManager.FRAGMENT_VITALI_CAMERA},
                {PresenterManager.FRAGMENT_VITALI_VIDEO_VIEW, PresenterManager.FRAGMENT_VITALI_VIDEO_FOLDER},
                {PresenterManager.FRAGMENT_VITALI_BROWSER_VIEWER, PresenterManager.FRAGMENT_VITALI_BROWSER_VIEWER},
                {PresenterManager.FRAGMENT_SHOT_AND_SHOW, PresenterManager.FRAGMENT_SHOT_AND_SHOW},
                {PresenterManager.FRAGMENT_VITALI_SETTINGS, PresenterManager.FRAGMENT_VITALI_SETTINGS},
                {PresenterManager.FRAGMENT_VITALI_FUNCTION, PresenterManager.FRAGMENT_VITALI_FUNCTION}};
        // Back must return to Home with the title Home after every screen, so each row is tapped
        // from the same starting state.
        for (int[] screen : screens) {
            tapHome(screen[0]);
            assertEquals(screen[1], main.getCurrentFragmentID());
            assertEquals(main.getPresenterManager().getTitleName(screen[1]), title());
            back();
            assertEquals(PresenterManager.FRAGMENT_HOME, main.getCurrentFragmentID());
            assertEquals("Home", title());
        }
        // photo folders are a dialog over Home
        tapHome(PresenterManager.FRAGMENT_VITALI_PHOTO_FOLDER);
        // The photo folder is checked only by its tag, the string form of its fragment ID, since
        // it is not looked up in detailLayout like the other screens.
        assertNotNull(main.getFragmentManager().findFragmentByTag(String.valueOf(PresenterManager.FRAGMENT_VITALI_PHOTO_FOLDER)));
    }

    @Test
    public void mirroringUnderConferenceControlWarnsInstead() {
        startApp();
        // Set after start on the shared receiver object; the mirroring button then shows a warning
        // box, and the ID staying at Home shows the screen was not opened.
        SenderUtil.RECEIVER.conferenceControl = true;
        tapHome(PresenterManager.FRAGMENT_SCREEN_MIRRORING);
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.STR_IDX_CANT_SUPPORT_H264_SPLIT_SCREEN_MODERATION_MODE),
                shadowOf(box).getMessage().toString());
        assertEquals(PresenterManager.FRAGMENT_HOME, main.getCurrentFragmentID());
    }

    @Test
    public void screensAskForMissingPermissionsAndOpenWhenGranted() {
        startApp();
        tapHome(PresenterManager.FRAGMENT_VITALI_CAMERA);
        // With camera permission not held, the camera button requests permissions instead of
        // navigating; the test expects request code 109 and keeps the request so it can replay its
        // permission list.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(109, request.requestCode);
        assertEquals(PresenterManager.FRAGMENT_HOME, main.getCurrentFragmentID());

        // With the second permission reported as denied, the warning box appears and Home stays
        // shown, so a partial grant does not open the screen.
        main.onRequestPermissionsResult(109, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(main.getString(R.string.PERMISSION_WARNING_TITLE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(PresenterManager.FRAGMENT_HOME, main.getCurrentFragmentID());

        // The permissions are granted in the shadow as well as reported granted, so the result
        // array and any later permission check agree. The camera screen then opens and the
        // annotation folder exists.
        grant(request.requestedPermissions);
        main.onRequestPermissionsResult(109, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(PresenterManager.FRAGMENT_VITALI_CAMERA, main.getCurrentFragmentID());
        assertTrue(new File(MOPGlobal.MyAnnotationFolder).isDirectory());
    }

    @Test
    public void attachmentIsKeptUntilStorageIsGranted() {
        // A VIEW intent for a shared JPEG goes through SplashActivity first. Storage is not
        // granted, so the main activity asks for it with request code 102 instead of opening the
        // file.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/shared.jpg"), "image/jpeg");
        startMain(runSplash(view));
        assertEquals(102, shadowOf(main).getLastRequestedPermission().requestCode);

        grant(STORAGE);
        main.onRequestPermissionsResult(102, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Fragment viewer = main.getFragmentManager().findFragmentById(R.id.detailLayout);
        assertEquals(PresenterManager.FRAGMENT_PHOTO_VIEWER, main.getCurrentFragmentID());
        assertEquals("/sdcard/shared.jpg", viewer.getArguments().getString(main.getString(R.string.BUNDLE_IDX_ATTACHMENTFILE)));
    }

    @Test
    public void openingTheShownScreenReplacesItAndADialogIsShownAgain() {
        grant(STORAGE);
        // The shortcut preference is set before start, so the footer bar is available on Settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.PREF_SETTING_SHORTCUT), true).commit();
        startApp();
        tapHome(PresenterManager.FRAGMENT_VITALI_SETTINGS);
        int entries = main.getFragmentManager().getBackStackEntryCount();
        Fragment first = main.getFragmentManager().findFragmentById(R.id.detailLayout);
        // Tapping the footer button of the screen already shown swaps in a new fragment instance,
        // while the back-stack count stays the same.
        tap(R.id.footer_bar_buttons, PresenterManager.FRAGMENT_VITALI_SETTINGS);
        assertEquals(entries, main.getFragmentManager().getBackStackEntryCount());
        assertFalse(first == main.getFragmentManager().findFragmentById(R.id.detailLayout));

        String tag = String.valueOf(PresenterManager.FRAGMENT_VITALI_PHOTO_FOLDER);
        // The second tap on the photo folder button leaves the same fragment under its tag, still
        // added, rather than a second copy.
        tap(R.id.footer_bar_buttons, PresenterManager.FRAGMENT_VITALI_PHOTO_FOLDER);
        Fragment dialog = main.getFragmentManager().findFragmentByTag(tag);
        tap(R.id.footer_bar_buttons, PresenterManager.FRAGMENT_VITALI_PHOTO_FOLDER);
        assertSame(dialog, main.getFragmentManager().findFragmentByTag(tag));
        assertTrue(dialog.isAdded());
    }

    @Test
    public void homeButtonRemovesEveryScreenAndBackOnHomeLeaves() {
        startApp();
        tapHome(PresenterManager.FRAGMENT_VITALI_SETTINGS);
        // Pushes Shot and Show over Settings, with the current ID as the previous screen. Home
        // holds one entry, as the count of 1 after the reset shows, so 3 is Home plus two screens.
        main.getPresenterManager().showDetailFragment(PresenterManager.FRAGMENT_SHOT_AND_SHOW, main.getCurrentFragmentID(), null);
        idle();
        assertEquals(3, main.getFragmentManager().getBackStackEntryCount());

        // The click sets the remove-all flag at once; the pops run when the looper idles, and the
        // flag is then cleared.
        main.findViewById(R.id.action_bar_home).performClick();
        assertTrue(main.isRemoveAllFragments());
        idle();
        assertFalse(main.isRemoveAllFragments());
        assertEquals(PresenterManager.FRAGMENT_HOME, main.getCurrentFragmentID());
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
        assertEquals("Home", title());

        // Back on Home finishes the activity rather than popping Home's own entry.
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void shortcutBarFollowsTheSettingOnEveryScreenButHome() {
        startApp();
        View footer = main.findViewById(R.id.footer_bar);
        tapHome(PresenterManager.FRAGMENT_VITALI_SETTINGS);
        assertEquals(View.GONE, footer.getVisibility());

        // The preference changes while Settings is shown; back to Home keeps the footer gone, and
        // it appears only when Settings is opened again, with 8 buttons.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.PREF_SETTING_SHORTCUT), true).commit();
        back();
        assertEquals(View.GONE, footer.getVisibility());
        tapHome(PresenterManager.FRAGMENT_VITALI_SETTINGS);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(8, ((ViewGroup) main.findViewById(R.id.footer_bar_buttons)).getChildCount());

        // Moving to another screen through the footer keeps the footer visible.
        tap(R.id.footer_bar_buttons, PresenterManager.FRAGMENT_SHOT_AND_SHOW);
        assertEquals(PresenterManager.FRAGMENT_SHOT_AND_SHOW, main.getCurrentFragmentID());
        assertEquals(View.VISIBLE, footer.getVisibility());
    }
}
