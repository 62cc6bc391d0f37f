/*
 * Checks a remote version, offers an update dialog, and can download, verify and install a new APK
 * without leaving the app. checkForUpdate fetches a key/value map on a worker thread and, if the
 * server version is newer, shows a dialog on the main thread. The online path checks the install
 * permission, resolves a direct link on another thread, then runs DownloadTask, which writes the
 * file and hands it to installAPK after a signature check. Three static fields carry the current
 * dialog, the resolved URL and the last error text between these steps, so each step must write
 * them before the next one reads them.
 */
package com.welnotra.atool.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.Tool;
import com.welnotra.code.QQTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class AppUpdate {

    private static final String TAG = "AppUpdate";
    /**
     * Holds whichever blocking dialog is current: first the parsing dialog, then the download
     * dialog that replaces it; onPostExecute dismisses it and sets it to null.
     */
    private static AlertDialog progressDialog;          // 下载进度对话框
    /**
     * Keeps the resolved direct link, not the original share link, so the retry and browser
     * buttons of the download error dialog reuse it without parsing again.
     */
    private static String currentDownloadUrl = "";      // 当前下载链接
    /**
     * Written just before an error dialog is built; both error dialogs show this text, so it must
     * be set first.
     */
    private static String currentErrorMsg = "";         // 错误消息

    /**
     * 判断是否为蓝奏云链接
     */
    private static boolean isLanzouCloudLink(String url) {
        // Matching looks for the fragments anywhere in the string, so a fragment in the path or
        // query also counts; null gives false.
        return url != null && (url.contains("lanzou") || url.contains("lanzoux") ||
                url.contains("lanzouf") || url.contains("lanzouu")||
                url.contains("lanzoui")||url.contains("lanzous"));
    }

    /**
     * 公开方法：检查更新（供外部调用）
     */
    public static void checkForUpdate(Context context) {
        // 检查总开关
        if (!isAppUpdateEnabled(context)) {
            // When the switch is off, the check ends with no toast or dialog.
            return;
        }

        // The fetch runs off the main thread; every dialog and toast it triggers is posted back to
        // the main looper.
        new Thread(() -> {
            try {
                String current = getAppVersion(context);
                Map<String, String> info = Tool.fetchWebContentSync();

                // A null or empty map ends the check silently, with no "up to date" toast.
                if (info == null || info.isEmpty()) return;

                // A missing version key falls back to the current version, so isNewer compares
                // equal strings, returns false, and the "up to date" toast is shown.
                String srv = info.getOrDefault("版本", current);
                String content = info.getOrDefault("更新内容", "无更新内容");
                // An empty address makes the online path show "link invalid" and makes the manual
                // button do nothing.
                String url = info.getOrDefault("更新地址", "");

                if (isNewer(srv, current)) {
                    String msg = "新版本: " + srv + "\n当前版本: " + current +
                        "\n\n更新内容:\n" + content;

                    new Handler(Looper.getMainLooper()).post(() -> {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                        builder.setTitle("发现新版本");
                        builder.setMessage(msg);

                        // 在线更新按钮
                        builder.setNegativeButton("在线", (d, w) ->
                            startOnlineUpdate(context, url)
                        );

                        // 手动下载按钮
                        builder.setNeutralButton("手动", (d, w) -> {
                            if (!url.isEmpty()) {
                                QQTools.openBrowser(context, url);
                            }
                        });

                        // 取消按钮
                        builder.setPositiveButton("取消", null);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                    );
                }
            } catch (Exception e) {
                Log.e(TAG, "检查更新失败", e);
            }
        }).start();
    }

    /**
     * 开始在线更新
     */
    private static void startOnlineUpdate(Context context, String lanzouUrl) {
        if (lanzouUrl == null || lanzouUrl.isEmpty()) {
            Toast.makeText(context, "下载链接无效", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查安装权限
        boolean hasPermission = context.getPackageManager().canRequestPackageInstalls();

        // If installs from unknown sources aren't allowed yet, the user is sent to that settings
        // page and the update stops; they must tap the online button again after granting it.
        if (!hasPermission) {
            // 跳转到设置页面开启权限
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + context.getPackageName()));

            if (context instanceof Activity) {
                ((Activity)context).startActivity(intent);
            } else {
                // Starting an activity from a context that isn't an Activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            Toast.makeText(context, "请先开启安装未知来源应用权限，然后返回应用重新点击'在线更新'",
                Toast.LENGTH_LONG).show();
            return;
        }

        // 有权限，开始处理下载
        showParsingDialog(context, lanzouUrl);
    }

    /**
     * 显示解析对话框
     */
    private static void showParsingDialog(Context context, String lanzouUrl) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("下载验证中");
        builder.setMessage("正在解析验证中...");
        // Because the dialog can't be cancelled, only the parse result (success or error)
        // dismisses it.
        builder.setCancelable(false); // 不允许取消

        progressDialog = builder.create();
        progressDialog.show();

        // 开始解析线程
        new Thread(() -> {
            try {
                Log.d(TAG, "开始解析蓝奏云链接: " + lanzouUrl);

                // A link that matches none of the fragments is downloaded as it is, with no
                // parsing.
                String downloadUrl = lanzouUrl;

                // 如果是蓝奏云链接，先获取直链
                if (isLanzouCloudLink(lanzouUrl)) {
                    Log.d(TAG, "检测到蓝奏云链接，开始解析");

                    // 使用LanzouyunDownload解析
                    LanzouyunDownload lanzouDownloader = new LanzouyunDownload(
                        new LanzouyunDownload.LogCallback() {
                            @Override
                            public void onLog(String message) {
                                Log.d(TAG, "[蓝奏云解析日志] " + message);
                            }
                        });

                    // The result text is scanned line by line for a line that starts with the
                    // "下载地址:" prefix.
                    String result = lanzouDownloader.executePHPLogic(lanzouUrl, "");
                    Log.d(TAG, "解析结果: " + result);

                    boolean resolved = false;

                    // 提取下载地址
                    if (result != null && result.contains("下载地址:")) {
                        String[] lines = result.split("\n");
                        for (String line : lines) {
                            if (line.startsWith("下载地址:")) {
                                String directUrl = line.substring(5).trim();
                                // Only a value starting with "http" is accepted; the first such
                                // line wins and later lines are ignored.
                                if (directUrl.startsWith("http")) {
                                    downloadUrl = directUrl;
                                    resolved = true;
                                    Log.d(TAG, "成功获取直链: " + downloadUrl);
                                    break;
                                }
                            }
                        }
                    }

                    // 如果没有解析到直链，抛出异常
                    if (!resolved) {
                        // If the result contains "[错误]", the whole result text becomes the
                        // message; otherwise a generic message is used. A null result also ends up
                        // here.
                        String errorMsg = "解析失败";
                        if (result != null && result.contains("[错误]")) {
                            errorMsg = result;
                        }
                        throw new Exception(errorMsg);
                    }
                } else {
                    Log.d(TAG, "非蓝奏云链接，使用原始链接: " + downloadUrl);
                }

                // The lambda below needs an effectively final copy, because downloadUrl may be
                // reassigned above.
                final String finalDownloadUrl = downloadUrl;

                // 解析成功，切换到主线程开始下载
                new Handler(Looper.getMainLooper()).post(() -> {
                    // 关闭解析对话框
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // 开始下载
                    downloadAPK(context, finalDownloadUrl);
                });

            } catch (Exception e) {
                Log.e(TAG, "解析过程异常", e);
                // Set on the worker thread before the post, so showErrorDialog reads the new text
                // when it runs on the main thread.
                currentErrorMsg = "解析失败: " + e.getMessage();

                // 切换到主线程显示错误
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // 显示错误对话框，提供浏览器下载选项
                    showErrorDialog(context, lanzouUrl);
                });
            }
        }).start();
    }

    /**
     * 显示错误对话框
     */
    private static void showErrorDialog(Context context, String lanzouUrl) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("解析失败");

        // 显示详细的错误信息
        TextView messageView = new TextView(context);
        messageView.setText(currentErrorMsg);
        messageView.setPadding(50, 30, 50, 30);
        // The text is selectable so the user can copy the full error, which may contain the whole
        // parser output.
        messageView.setTextIsSelectable(true);
        messageView.setLongClickable(true);
        messageView.setTextSize(14);

        builder.setView(messageView);

        // 浏览器下载按钮
        builder.setNegativeButton("浏览器下载", (d, w) ->
            QQTools.openBrowser(context, lanzouUrl)
        );

        // 取消按钮
        builder.setPositiveButton("取消", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 开始下载APK
     */
    private static void downloadAPK(Context context, String downloadUrl) {
        // 显示下载对话框
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("下载更新");
        builder.setMessage("正在准备下载... (0%)");
        builder.setCancelable(false); // 不允许取消

        final AlertDialog downloadDialog = builder.create();
        downloadDialog.show();

        // 获取消息文本框的引用，用于更新进度
        TextView messageView = downloadDialog.findViewById(android.R.id.message);

        // The download dialog replaces the parsing one in the shared field so onPostExecute can
        // close it.
        progressDialog = downloadDialog;
        currentDownloadUrl = downloadUrl;

        // 开始下载任务
        new DownloadTask(
            new WeakReference<>(context),
            new WeakReference<>(messageView)
        ).execute(downloadUrl);
    }

    /**
     * 下载任务类
     */
    private static class DownloadTask extends AsyncTask<String, Integer, File> {

        /**
         * Weak references keep the task from holding the context or view alive; if either is
         * collected, the task skips UI updates or returns early.
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<TextView> messageViewRef;
        /**
         * Set on the background thread when the download fails; onPostExecute reads it to build
         * the error text.
         */
        private Exception exception;

        public DownloadTask(WeakReference<Context> contextRef, WeakReference<TextView> messageViewRef) {
            this.contextRef = contextRef;
            this.messageViewRef = messageViewRef;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateProgressMessage("正在连接服务器... (0%)");
        }

        @Override
        protected File doInBackground(String... urls) {
            String downloadUrl = urls[0];
            currentDownloadUrl = downloadUrl; // 保存下载链接

            Context context = contextRef.get();
            // With the context already gone, no file is created and null comes back, which
            // onPostExecute treats as nothing to install.
            if (context == null) return null;

            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            File outputFile = null;

            try {
                Log.d(TAG, "开始下载: " + downloadUrl);

                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connect may wait up to 15 s; each read may block up to 30 s before timing out.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);

                // 设置请求头
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");

                conn.connect();
                int responseCode = conn.getResponseCode();

                // Any status other than 200 counts as failure and goes to the catch block, which
                // records the exception.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("服务器错误: " + responseCode);
                }

                // This is -1 when the server sends no length, and then no progress is published.
                int contentLength = conn.getContentLength();
                Log.d(TAG, "文件大小: " + contentLength + " bytes");

                // 创建下载目录
                File downloadDir = new File("/storage/emulated/0/weixiao/ATool/updates/");
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }

                // 创建文件
                String fileName = "ATool_Update_" + System.currentTimeMillis() + ".apk";
                outputFile = new File(downloadDir, fileName);

                is = conn.getInputStream();
                fos = new FileOutputStream(outputFile);

                byte[] buffer = new byte[8192];
                long total = 0;
                int len;

                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;

                    if (contentLength > 0) {
                        // Multiplying a long before dividing avoids int overflow on large files;
                        // e.g. total 4096 of 8192 bytes gives 409600 / 8192 = 50.
                        int progress = (int) (total * 100 / contentLength);
                        publishProgress(progress);
                    }

                    // 检查是否被取消
                    if (isCancelled()) {
                        break;
                    }
                }

                fos.flush();
                Log.d(TAG, "下载完成，保存到: " + outputFile.getAbsolutePath());

            } catch (Exception e) {
                this.exception = e;
                Log.e(TAG, "下载失败", e);

                // 删除不完整的文件
                if (outputFile != null && outputFile.exists()) {
                    // The partial file is removed and the result set to null so onPostExecute
                    // takes the failure branch.
                    outputFile.delete();
                }
                outputFile = null;
            } finally {
                // Streams and the connection are closed on both success and failure; a close error
                // is only logged and doesn't change the result.
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "关闭流失败", e);
                }
            }

            return outputFile;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            updateProgressMessage("正在下载... (" + values[0] + "%)");
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);

            // 关闭下载对话框
            if (progressDialog != null && progressDialog.isShowing()) {
                // The dialog is closed before the context check so it never stays on screen, even
                // when the context is gone.
                progressDialog.dismiss();
                progressDialog = null;
            }

            Context context = contextRef.get();
            if (context == null) return;

            // A file that no longer exists is handled as a failed download.
            if (result != null && result.exists()) {
                // 下载成功，开始安装
                Log.d(TAG, "下载成功，开始安装: " + result.getAbsolutePath());
                Toast.makeText(context, "下载完成，开始安装...", Toast.LENGTH_SHORT).show();
                installAPK(context, result);
            } else {
                // 下载失败，显示错误对话框
                String errorMsg = "下载失败";
                if (exception != null) {
                    // The exception message is added when one was recorded; a null result without
                    // an exception, such as a lost context, shows just "下载失败".
                    errorMsg += ": " + exception.getMessage();
                }
                currentErrorMsg = errorMsg;

                // 显示下载失败对话框，提供浏览器下载选项
                showDownloadErrorDialog(context);
            }
        }

        /**
         * 更新进度消息
         */
        private void updateProgressMessage(final String message) {
            // Posting to the main looper makes the TextView update happen on the UI thread,
            // whichever thread calls this.
            new Handler(Looper.getMainLooper()).post(() -> {
                TextView messageView = messageViewRef.get();
                if (messageView != null) {
                    messageView.setText(message);
                }
            });
        }
    }

    /**
     * 显示下载错误对话框
     */
    private static void showDownloadErrorDialog(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("下载失败");

        // 显示详细的错误信息
        TextView messageView = new TextView(context);
        messageView.setText(currentErrorMsg);
        messageView.setPadding(50, 30, 50, 30);
        messageView.setTextIsSelectable(true);
        messageView.setLongClickable(true);
        messageView.setTextSize(14);

        builder.setView(messageView);

        // 重试按钮
        builder.setNegativeButton("重试", (d, w) -> {
            // Retry starts a fresh download from the stored direct URL with no new parse; an empty
            // URL makes the button do nothing.
            if (!currentDownloadUrl.isEmpty()) {
                downloadAPK(context, currentDownloadUrl);
            }
        });

        // 浏览器下载按钮
        builder.setNeutralButton("浏览器下载", (d, w) -> {
            if (!currentDownloadUrl.isEmpty()) {
                QQTools.openBrowser(context, currentDownloadUrl);
            }
        });

        // 取消按钮
        builder.setPositiveButton("取消", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 安装APK
     */
    private static void installAPK(Context context, File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            Toast.makeText(context, "APK文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        // Installation goes ahead only if the APK's package name and signing certificates match
        // the running app; otherwise the file is deleted and nothing is installed.
        if (!matchesInstalledSignature(context, apkFile)) {
            Log.e(TAG, "APK签名与当前应用不一致: " + apkFile.getAbsolutePath());
            apkFile.delete();
            Toast.makeText(context, "安装失败: APK签名校验未通过", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            Log.d(TAG, "安装APK: " + apkFile.getAbsolutePath());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority must match a FileProvider declared in the manifest as package name
            // plus ".fileprovider"; otherwise getUriForFile throws and the catch shows the error.
            Uri apkUri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider",
                apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, which it couldn't otherwise
            // access.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);
            Log.d(TAG, "已启动APK安装界面");

        } catch (Exception e) {
            Log.e(TAG, "安装失败", e);
            Toast.makeText(context, "安装失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 校验APK的包名和签名是否与当前应用一致
     */
    private static boolean matchesInstalledSignature(Context context, File apkFile) {
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            android.content.pm.PackageInfo archiveInfo = pm.getPackageArchiveInfo(
                apkFile.getAbsolutePath(), android.content.pm.PackageManager.GET_SIGNATURES);
            // An unreadable archive or a different package name fails the check at once.
            if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            android.content.pm.PackageInfo installedInfo = pm.getPackageInfo(
                context.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
            // If either side reports no signatures, the check fails rather than comparing two
            // empty sets as equal.
            if (archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            // Comparing as sets ignores order and duplicates; the APK passes only if both apps
            // have exactly the same set of certificates.
            return new HashSet<>(Arrays.asList(archiveInfo.signatures))
                .equals(new HashSet<>(Arrays.asList(installedInfo.signatures)));
        } catch (Exception e) {
            Log.e(TAG, "签名校验失败", e);
            return false;
        }
    }

    /**
     * 检查是否启用了应用内更新
     */
    private static boolean isAppUpdateEnabled(Context context) {
        try {
            // The switch lives in a JSON file at a fixed path on shared storage.
            File configFile = new File("/storage/emulated/0/welnotra/ATool/config_type.json");

            if (!configFile.exists()) {
                return false;
            }

            FileInputStream fis = new FileInputStream(configFile);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();

            String jsonString = new String(buffer, "UTF-8");
            org.json.JSONObject jsonObject = new org.json.JSONObject(jsonString);

            // Only an "AppUpdate" value of exactly 1 enables updates; a missing key reads as 0,
            // and a missing file or bad JSON gives false.
            return jsonObject.optInt("AppUpdate", 0) == 1;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取应用版本
     */
    private static String getAppVersion(Context context) {
        try {
            android.content.pm.PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // If the app's own package can't be found, "1.0" is used as the current version.
            return "1.0";
        }
    }

    /**
     * 比较版本号
     */
    private static boolean isNewer(String serverVersion, String currentVersion) {
        // A null versionName arrives here as currentVersion, and the answer is then false, so no
        // dialog is offered.
        if (serverVersion == null || currentVersion == null) return false;

        String[] serverParts = serverVersion.split("\\.");
        String[] currentParts = currentVersion.split("\\.");

        // Only the parts both versions share are compared, left to right; the first part that
        // differs decides, e.g. "1.10" vs "1.9" gives 10 > 9, true.
        for (int i = 0; i < Math.min(serverParts.length, currentParts.length); i++) {
            try {
                int serverNum = Integer.parseInt(serverParts[i]);
                int currentNum = Integer.parseInt(currentParts[i]);

                if (serverNum > currentNum) return true;
                if (serverNum < currentNum) return false;
            } catch (NumberFormatException e) {
                // 如果是字符串，按字母顺序比较
                int comparison = serverParts[i].compareTo(currentParts[i]);
                if (comparison > 0) return true;
                if (comparison < 0) return false;
            }
        }

        // 如果所有部分都相同，检查长度
        return serverParts.length > currentParts.length;
    }
}
