/*
 * Checks the launcher start: SplashActivity's timer yields an intent for WP_MainActivity with an
 * empty attachment extra, and that activity opens on Home with its function buttons.
 */
package com.telverel.mirrorop.presenter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void launcherStartShowsHomeWithEveryHandledFunction() {
        Intent next = runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(WP_MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", next.getStringExtra(main().getString(R.string.BUNDLE_IDX_ATTACHMENTFILE)));

        MainActivity activity = startMain(next);
        assertEquals(PresenterManager.FRAGMENT_HOME, activity.getCurrentFragmentID());
        ViewGroup home = activity.findViewById(R.id.home_function_container);
        // seven functions that PresenterManager handles, then the add button
        assertEquals(8, home.getChildCount());
        assertEquals(PresenterManager.FRAGMENT_VITALI_FUNCTION, home.getChildAt(7).getTag());
    }

    /**
     * Returns the application, used only to resolve the extra's key from resources before any main
     * activity exists.
     */
    private android.content.Context main() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
