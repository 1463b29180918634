/*
 * Foreground service that turns a screen-capture permission result into a MediaProjection and
 * publishes it in MOPGlobal.mMediaProjection for other code to pick up. The permission result
 * comes in as the "code" and "data" extras of the start intent. Before asking for the projection,
 * the service posts a low-importance notification and enters the foreground, which Android 10 and
 * later require for media projection. Any projection already published is stopped before the new
 * one replaces it. Destroying the service stops and clears the published projection.
 */
package com.telverel.screenmirroring.mvvm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.util.Log;

import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.extron.sharelink.R;

import java.util.Objects;

/**
 * CaptureScreenService
 * Foreground service that obtains the MediaProjection and publishes it to MOPGlobal.
 */
public class CaptureScreenService extends Service {

    /**
     * The same id is given to the builder and to the channel created below; they must match or the
     * notification has no valid channel.
     */
    private static final String CHANNEL_ID = "MirrorOp_1001";
    /**
     * Notification id passed to startForeground, so the service's notification can be told apart
     * from others.
     */
    public   static final int    idNoty       = 1001;
    private              int                  mResultCode;
    private              Intent               mResultData;
    private              MediaProjection      mMediaProjection;
    private              MediaProjectionManager projectionManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered: the fields are cleared and null is returned, so the service is
        // only used through startService.
        projectionManager       = null;
        mMediaProjection        = null;
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no permission result to use, so no notification or projection is
        // set up.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        // Must come before getMediaProjection, because the foreground state has to be in place
        // when the projection is requested.
        createNotificationChannel();

        // A missing "code" becomes -1, and a missing "data" makes requireNonNull throw instead of
        // passing null to the manager.
        mResultCode = intent.getIntExtra("code", -1);
        mResultData = intent.getParcelableExtra("data");

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjection  = projectionManager.getMediaProjection(mResultCode, Objects.requireNonNull(mResultData));

        // Stopping the previously published projection keeps at most one projection live through
        // MOPGlobal.
        if (MOPGlobal.mMediaProjection != null) {
            MOPGlobal.mMediaProjection.stop();
            MOPGlobal.mMediaProjection = null;
        }

        MOPGlobal.mMediaProjection = mMediaProjection;//Bind to Global

        return super.onStartCommand(intent, flags, startId);
    }

    private void createNotificationChannel() {
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext()); //获取一个Notification构造器
        Intent nfIntent = new Intent(this.getApplicationContext(), WP_MainActivity.class); //设置PendingIntent点击通知后启动一个新的Activity

        // SINGLE_TOP makes a tap on the notification reuse the activity if it is already on top
        // instead of stacking a new copy.
        nfIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String strSvrName = getString(R.string.STR_SETTING_SCREEN_MRRORING) + " " + getString(R.string.STR_IDX_SCREEN_IS_RUNNING);
        String strTapToReturn = getString(R.string.STR_IDX_SCREEN_TAP_TO_RETURN_TO) + " " + getString(R.string.app_title_name);
        // CANCEL_CURRENT replaces any earlier pending intent with request code 0; IMMUTABLE is
        // required for pending intents on recent Android versions.
        builder.setContentIntent(PendingIntent.getActivity
                (this, 0, nfIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)) // 设置PendingIntent
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notification)) // 设置下拉列表中的图标(大图标)
                .setContentTitle(strSvrName) // 设置下拉列表里的标题
                .setSmallIcon(R.drawable.notification_24) // 设置状态栏内的小图标
                .setContentText(strTapToReturn) // 设置上下文内容
                .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间

        builder.setChannelId(CHANNEL_ID);//Android 8.0 above need set channel

        // Creating a channel whose id already exists does not make a second one, so this is
        // repeated on every start command.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "notification_name", NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(notificationChannel);

        Notification notification = builder.build(); // 获取构建好的Notification
        notification.defaults = Notification.DEFAULT_SOUND; //设置为默认的声音

        startForeground(idNoty, notification);// 开始前台服务
    }

    @Override
    public void onDestroy() {
        Log.d("AWSENDER", "CaptureScreenService onDestroy " + this);
        // The published projection is stopped here, so stopping this service also ends the capture
        // that uses it.
        if (MOPGlobal.mMediaProjection != null) {
            MOPGlobal.mMediaProjection.stop();
            MOPGlobal.mMediaProjection = null;
        }

        super.onDestroy();
        stopForeground(true);
    }
}
