package com.torsavo.pass.common;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a package with a progress notification, and reports to the bound handler: 10003 for
 * progress (the File as obj), 10004 for a failure.
 */
public class MYDownloadService extends Service {
    private final DownloadBinder binder = new DownloadBinder();
    private Handler handler;

    public class DownloadBinder extends Binder {
        public MYDownloadService getService() {
            return MYDownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = intent.getStringExtra("MYPass_Url");
        final String title = intent.getStringExtra("MYPass_TITLE");
        final String content = intent.getStringExtra("MYPass_CONTENT");
        final String packageName = intent.getStringExtra("MYPass_Package_Name");
        final String version = intent.getStringExtra("MYPass_Package_Version");
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, title, content, packageName, version);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void download(String url, String title, String content, String packageName, String version) {
        NotificationHelper notification = new NotificationHelper(this, title, content);
        File file = new File(getExternalFilesDir(null), packageName + "_" + version + ".apk");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() >= 400) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            long total = connection.getContentLength();
            long done = 0;
            int percent = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                int now = total > 0 ? (int) (done * 100 / total) : 0;
                if (now != percent && now < 100) {
                    percent = now;
                    notification.showProgress(percent);
                    report(title, percent, done, total, packageName, file);
                }
            }
            out.close();
            in.close();
            notification.cancel2();
            report(title, 100, done, total < 0 ? done : total, packageName, file);
        } catch (Exception e) {
            e.printStackTrace();
            notification.cancel2();
            file.delete();
            if (handler != null) {
                Message msg = handler.obtainMessage(10004);
                msg.getData().putString("MYPass_TITLE", title);
                handler.sendMessage(msg);
            }
        }
    }

    private void report(String title, int percent, long done, long total, String packageName, File file) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(10003, file);
        Bundle data = msg.getData();
        data.putString("MYPass_TITLE", title);
        data.putString("MYPass_Progress", "" + percent);
        data.putString("MYPass_Download_Size", "" + done / (1024 * 1024));
        data.putString("MYPass_Totle_Size", "" + Math.max(total, 0) / (1024 * 1024));
        data.putString("MYPass_Package_Name", packageName);
        handler.sendMessage(msg);
    }
}
