package com.telverel.mirrorop.presenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telverel.mirrorop2sdk.util.SenderUtil;
import com.telverel.wpstool.WPSClientAdapter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts the app as Android does: SplashActivity, its timer, then the WP_MainActivity it starts.
 * The app's singletons outlive a test inside Robolectric's sandbox, so each test starts them anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<WP_MainActivity> mainController;
    protected MainActivity main;

    @Before
    public void resetApp() throws Exception {
        PresenterManager.sPresenterManager = null;
        Field adapter = WPSClientAdapter.class.getDeclaredField("sWPSClientAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);
        SenderUtil.RECEIVER = new SenderUtil.Receiver();
        new File(MOPGlobal.AWINDFolder).getParentFile().mkdirs();
    }

    /** Runs SplashActivity with the intent and returns the intent that it starts after its timer. */
    protected Intent runSplash(Intent launch) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Starts the app from the launcher and returns its main activity on Home. */
    protected MainActivity startApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return startMain(runSplash(launch));
    }

    protected MainActivity startMain(Intent intent) {
        mainController = Robolectric.buildActivity(WP_MainActivity.class, intent).setup();
        main = mainController.get();
        idle();
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
