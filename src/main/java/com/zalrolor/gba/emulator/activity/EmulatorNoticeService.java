/*
 * Foreground service that shows an ongoing notification while a game runs. Clients bind through
 * Connection, which delivers the service instance to a callback once it is bound. notifyGame posts
 * or updates one notification under SERVICE_ID; on its first call it also promotes the service to
 * the foreground. onDestroy leaves the foreground and removes the notification. Tapping the
 * notification opens EmulatorActivity with the isTransfer extra set.
 */
package com.zalrolor.gba.emulator.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.caltedex.tools.top.component.utils.StringUtils;
import com.zalrolor.gba.emulator.BuildConfig;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.utils.LocalBinder;

/**
 * 前台服务，在游戏运行时显示通知。
 */
public class EmulatorNoticeService extends Service {

    /**
     * Derived from BuildConfig.CHANNEL_ID shifted left by 8 bits, so a value of 3 gives 768.
     * notify and startForeground use the same id, so each later call replaces the same
     * notification.
     */
    private static final int SERVICE_ID = BuildConfig.CHANNEL_ID << 8;
    private LocalBinder mBinder = null;
    private boolean isForeground = false;

    @Override
    public IBinder onBind(Intent intent) {
        return getBinder();
    }

    /**
     * One binder per service instance, created on first bind.
     */
    private LocalBinder getBinder() {
        if(mBinder == null) {
            mBinder = new LocalBinder(this);
        }
        return mBinder;
    }

    /**
     * Can be called again to change the shown game name; each call rebuilds the builder, channel
     * and PendingIntent.
     */
    public void notifyGame(String fullName) {
        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelName = getString(R.string.app_name);
        String channelId = channelName + "_DefaultChannel";
        Notification.Builder nBuilder = createNotificationBuilder(
                this, notificationManager, channelId, channelName);
        Intent intent = new Intent(this, EmulatorActivity.class);
        intent.putExtra("isTransfer", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its
        // extras. FLAG_IMMUTABLE keeps other apps from changing the intent.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        fullName = shortenGameName(fullName);
        String text = getString(R.string.notice_game_running, fullName);
        nBuilder.setContentTitle(channelName).setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pi)
                .setAutoCancel(false);
        Notification notification = nBuilder.build();
        // Assigning the field replaces whatever flags the builder set, leaving only FLAG_NO_CLEAR,
        // so a clear-all does not remove the notification.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(SERVICE_ID, notification);
        // The service is promoted only once; later calls update the shown notification through
        // notify alone.
        if(!isForeground) {
            startForeground(SERVICE_ID, notification);
            isForeground = true;
        }
    }

    /**
     * A null or empty name falls back to the app name. Otherwise middleShorten is given a limit of
     * 35.
     */
    private String shortenGameName(String fullName) {
        if(TextUtils.isEmpty(fullName)) {
            return getString(R.string.app_name);
        }
        return StringUtils.middleShorten(fullName, 35);
    }

    @Override
    public void onDestroy() {
        if(isForeground) {
            // The int overload of stopForeground exists from API 24; older versions use the
            // boolean form. Both remove the notification.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            isForeground = false;
        }
        super.onDestroy();
    }

    protected static Notification.Builder createNotificationBuilder(
            Context context, NotificationManager manager, String channelId, String channelName
    ) {
        // From Android O a notification needs a channel, so one is registered before the builder
        // is created with its id. Older versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(notificationChannel);
            return new Notification.Builder(context, channelId);
        } else {
            return new Notification.Builder(context);
        }
    }

    /**
     * Caches the binder from bindService and hands the service to a callback that was waiting for
     * the connection.
     */
    public static class Connection implements ServiceConnection {

        private LocalBinder binder;
        private boolean isConnected = false;
        private ValueCallback<EmulatorNoticeService> callback = null;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            this.binder = (LocalBinder) service;
            this.isConnected = true;
            if(callback != null) {
                callback.onReceiveValue((EmulatorNoticeService) binder.getService());
                callback = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the cached binder is kept.
            this.isConnected = false;
        }

        public boolean isConnected() {
            return isConnected;
        }

        /**
         * If the service is already bound, the callback runs immediately. Otherwise it is stored
         * and run once on connect; only one callback can wait, and a second call replaces the
         * first.
         */
        public void getService(ValueCallback<EmulatorNoticeService> callback) {
            if(binder != null) {
                callback.onReceiveValue((EmulatorNoticeService) binder.getService());
                return;
            }
            this.callback = callback;
        }
    }
}
