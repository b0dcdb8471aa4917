package com.torsavo.pass.common;

import android.content.Context;

import java.util.zip.ZipFile;

/**
 * Reads the channel that packing writes into the APK as its zip comment.
 */
public class MYPacker {
    public static String getChannel(Context context, String defaultChannel) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            String comment = apk.getComment();
            return comment == null || comment.isEmpty() ? defaultChannel : comment;
        } catch (Exception e) {
            return defaultChannel;
        }
    }
}
