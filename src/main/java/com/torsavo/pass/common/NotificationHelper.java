/*
 * Posts one low-priority download-progress notification and removes it again. The constructor
 * registers the channel on Android O and later. showProgress replaces the notification under one
 * fixed id on each call, and cancel2 removes it. The NotificationManager is fetched once and
 * cached.
 */
package com.torsavo.pass.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Locale;

public class NotificationHelper extends ContextWrapper {
    /**
     * Reusing one id makes each notify replace the previous notification instead of adding a new
     * one.
     */
    private static final int NOTIFY_ID = 0;// 固定的通知id
    private NotificationManager notificationManager;
    private String title;
    private String ticker;
    private static String CHANNEL_ID = "MYPass_Notification_Channel";

    public NotificationHelper(Context base, String title,String ticker) {
        super(base);
        // Channels exist only from API 26. Channel texts come from LocalizedText, so initLocale
        // must run before construction for the names to be in Chinese.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = LocalizedText.getText(LocalizedText.TextKey.MY_LOCATION_TORSAVO);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(LocalizedText.getText(LocalizedText.TextKey.MY_LOCATION_TORSAVO_SLOGAN));
            channel.enableLights(true);
            getNotificationManager().createNotificationChannel(channel);
        }
        this.title = title;
        this.ticker = ticker;
    }

    /**
     * 显示下载进度通知
     */
    public void showProgress(int progress) {
        // Example: progress 37 in English yields " Downloading...37%", and the same value drives
        // the bar.
        String body = String.format(Locale.getDefault(),LocalizedText.getText(LocalizedText.TextKey.MY_LOCATION_TIP_DOWNLOAD_ING), progress);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        // A maximum of 100 means progress is a percentage from 0 to 100.
        NotificationCompat.Builder builder = buildNotification(body).setProgress(100, progress, false).setContentIntent(pendingIntent);
        getNotificationManager().notify(NOTIFY_ID, builder.build());
    }

    /**
     * 构建通知
     */
    private NotificationCompat.Builder buildNotification(String body) {
        // The small icon is the application's own icon from ApplicationInfo. Auto-cancel dismisses
        // the notification when it is tapped.
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).setTicker(ticker).setContentTitle(title).setContentText(body).setSmallIcon(getApplicationInfo().icon).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_LOW);
    }

    /**
     * 清除通知
     */
    public void cancel2() {
        // Clears only the notification posted under NOTIFY_ID.
        getNotificationManager().cancel(NOTIFY_ID);
    }

    /**
     * 获取通知管理器
     */
    private NotificationManager getNotificationManager() {
        // Cached lazily. The constructor calls this first, so channel creation and later notify
        // calls share one instance.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

}
