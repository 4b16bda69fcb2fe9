/*
 * Joins every file in the log directory whose name contains ".log" into one string and posts it as
 * the form field "result" through OkhttpUtils. It then deletes those files. FileLog runs it on its
 * logger thread.
 */
package com.lanberio.paassdk.utils.log;

import com.lanberio.paassdk.utils.FileUtil;
import com.lanberio.paassdk.utils.OkhttpUtils;

import java.io.File;

import okhttp3.FormBody;

/**
 * @desc 发送本地文件内容到服务器
 */

public class UploadLog {

    public static void updateLocalLogFile(File logDirFile) {
        if (!(logDirFile != null && logDirFile.exists())) {
            return;
        }
        String logStr = getLogStr(logDirFile);
        // With nothing read, nothing is posted and the files are kept.
        if ("".equals(logStr) || logStr == null) {
            return;
        }

        FormBody formBody = new FormBody.Builder()
                .add("result", logStr)
                .build();
        OkhttpUtils.getInstance().post("https://log.sdk-vendor.example/client/paas-sdk-android", formBody, new OkhttpUtils.DefaultResultCallback());

        // Deletion follows the post call directly; this method does not consult the callback's
        // result.
        deleteLogFile(logDirFile);

    }

    private static String getLogStr(File logDirFile) {
        if (logDirFile.isDirectory()) {
            File[] files = logDirFile.listFiles();
            StringBuffer sb = new StringBuffer();

            if (files != null) {
                for (File file : files) {
                    // contains matches ".log" anywhere in the name, so "a.log.bak" counts as well.
                    // File contents are joined in listFiles order with no separator.
                    if (file.getName().contains(".log")) {
                        sb.append(FileUtil.readFile(file)); //这个地方将文本文件读成字符串;file.getName()为其所对应的文件名
                    }
                }
            }
            if (sb.length() != 0) {
                return sb.toString();
            }
        }
        return "";
    }

    /**
     * Uses the same name test as getLogStr, so it removes the same kind of files that were read.
     */
    private static void deleteLogFile(File filesDir) {
        if (filesDir == null) {
            return;
        }
        if (!filesDir.isDirectory()) {
            return;
        }

        File[] files = filesDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().contains(".log")) {
                FileUtil.deleteFile(file.getAbsolutePath());
            }
        }

    }
}
