/*
 * Builds the list of super-resolution models, downloads and unpacks them, and deletes them, all
 * under one fixed local folder in which each model has a subfolder named after it.
 * getAvailableModels tries the remote JSON list first and falls back to scanning that folder; it
 * does blocking network I/O, so it has to run off the main thread. downloadModel starts its own
 * thread, saves a zip into the model's folder, unpacks it flat into that folder, removes the zip
 * and reports through DownloadListener, whose callbacks all run on that thread. A model counts as
 * complete only when <name>.bin and <name>.param both exist and are non-empty.
 */
package com.welnotra.atool.AI.SuperResolution;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiModelManager {
    private static final String TAG = "AiModelManager";
    private static final String CONFIG_URL = "http://models.example/apimodel/ai/AIabout.json";
    private static final String MODEL_BASE_URL = "http://models.example/apimodel/ai/";
    /**
     * Every model folder is a direct child of this directory; fetchOnlineModelInfo checks this for
     * names that come from the server.
     */
    private static final String LOCAL_AI_DIR = "/storage/emulated/0/appdata/ATool/Userfile/LocalAI/";

    /**
     * Holds one model's text fields from the JSON list, its local folder and two status flags;
     * callers refresh the flags from disk and the adapter changes them in place, so instances are
     * shared between them.
     */
    public static class ModelInfo {
        public String name;          // 模型名
        public String description;   // 模型描述
        public String usecase;       // 适用场景
        public String pros;          // 优点
        public String size;          // 模型大小
        public String cons;          // 缺点
        public String download;      // 下载链接
        public File localDir;        // 本地存储目录
        public boolean isDownloaded = false; // 是否已下载（文件夹存在）
        public boolean isComplete = false;   // 下载是否完成（文件完整）

        /**
         * optString turns missing keys into empty strings, so every text field is non-null after
         * construction.
         */
        public ModelInfo(JSONObject json) {
            this.name = json.optString("name");
            this.description = json.optString("description");
            this.usecase = json.optString("usecase");
            this.pros = json.optString("pros");
            this.size = json.optString("size");
            this.cons = json.optString("cons");
            this.download = json.optString("download");

            // 处理下载链接
            if (download != null && !download.startsWith("http")) {
                // 如果不是完整URL，添加主机地址
                if (download.startsWith("/")) {
                    // A link that starts with "/" is resolved against the host, and anything else
                    // against MODEL_BASE_URL, so "x4.zip" becomes MODEL_BASE_URL followed by
                    // x4.zip.
                    this.download = "http://models.example" + download;
                } else {
                    this.download = MODEL_BASE_URL + download;
                }
            }

            // The name is used unchanged as a path segment; fetchOnlineModelInfo rejects names
            // that would not resolve to a direct child of the model folder.
            this.localDir = new File(LOCAL_AI_DIR, name);

            Log.d(TAG, "创建模型信息: " + name);
        }

        // 检查模型文件是否完整
        public boolean checkModelComplete() {
            // A missing folder means incomplete, without looking for any files.
            if (!localDir.exists()) {
                return false;
            }

            // 检查必要的文件是否存在
            File binFile = new File(localDir, name + ".bin");
            File paramFile = new File(localDir, name + ".param");

            // Zero-length files count as missing, so an interrupted write that left empty files is
            // reported as incomplete.
            return binFile.exists() && binFile.length() > 0 &&
                   paramFile.exists() && paramFile.length() > 0;
        }

        public String getModelPath() {
            return localDir.getAbsolutePath();
        }
    }

    // 获取可用的模型列表
    public static List<ModelInfo> getAvailableModels(Context context) {
        List<ModelInfo> models = new ArrayList<>();

        // 尝试从网络获取模型信息
        List<ModelInfo> onlineModels = fetchOnlineModelInfo();
        if (!onlineModels.isEmpty()) {
            // 标记哪些模型已下载（本地存在）并检查完整性
            for (ModelInfo model : onlineModels) {
                // isDownloaded only means that the folder exists; isComplete adds the file check.
                model.isDownloaded = model.localDir.exists();
                model.isComplete = model.checkModelComplete();
                models.add(model);
            }
            Log.d(TAG, "从网络获取到 " + models.size() + " 个模型");
        } else {
            // 网络失败时，只显示本地已存在的模型
            models = getLocalModels();
            Log.d(TAG, "使用本地模型，数量: " + models.size());
        }

        return models;
    }

    // 从网络获取模型信息（注意：不能在主线程调用）
    private static List<ModelInfo> fetchOnlineModelInfo() {
        List<ModelInfo> models = new ArrayList<>();
        HttpURLConnection conn = null;

        try {
            Log.d(TAG, "尝试连接: " + CONFIG_URL);
            URL url = new URL(CONFIG_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoInput(true);

            // 在设置好参数后再连接
            conn.connect();

            int responseCode = conn.getResponseCode();
            Log.d(TAG, "HTTP响应码: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                // Lines are joined without separators, which does no harm to JSON because newlines
                // there are only whitespace.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                Log.d(TAG, "收到响应数据，长度: " + response.length());

                // 解析JSON数组
                JSONArray jsonArray = new JSONArray(response.toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject modelJson = jsonArray.getJSONObject(i);
                    ModelInfo model = new ModelInfo(modelJson);
                    // 模型名须是模型文件夹下的一级目录，否则下载和删除会落到文件夹外
                    File modelParent = model.localDir.getCanonicalFile().getParentFile();
                    if (!new File(LOCAL_AI_DIR).getCanonicalFile().equals(modelParent)) {
                        continue;
                    }
                    models.add(model);
                }

                Log.d(TAG, "成功解析 " + models.size() + " 个模型");
            } else {
                Log.e(TAG, "服务器返回错误: " + responseCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取模型列表失败: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return models;
    }

    // 获取本地已存在的模型
    private static List<ModelInfo> getLocalModels() {
        List<ModelInfo> localModels = new ArrayList<>();
        File aiDir = new File(LOCAL_AI_DIR);

        if (!aiDir.exists()) {
            return localModels;
        }

        File[] modelDirs = aiDir.listFiles(file -> file.isDirectory());
        if (modelDirs == null) {
            return localModels;
        }

        for (File modelDir : modelDirs) {
            try {
                // 创建简单的本地模型信息
                ModelInfo model = new ModelInfo(new JSONObject());
                model.name = modelDir.getName();
                model.description = "本地模型 - " + modelDir.getName();
                model.usecase = "已下载的AI模型";
                model.pros = "本地可用";
                model.cons = "需要联网更新";
                model.size = "未知";
                model.download = "";
                model.localDir = modelDir;
                model.isDownloaded = true;
                model.isComplete = model.checkModelComplete();
                localModels.add(model);
            } catch (Exception e) {
                Log.e(TAG, "处理本地模型失败", e);
            }
        }

        return localModels;
    }

    // 在后台线程中下载模型
    public static void downloadModel(Context context, ModelInfo model, DownloadListener listener) {
        // Every path that ends the download calls onSuccess or onError, and onLog may come before
        // either.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                listener.onLog("开始下载: " + model.name);

                // 创建保存目录
                if (!model.localDir.exists()) {
                    model.localDir.mkdirs();
                }

                // 检查下载链接
                if (model.download == null || model.download.isEmpty()) {
                    listener.onError("下载链接为空");
                    return;
                }

                listener.onLog("连接: " + model.download);

                URL url = new URL(model.download);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");

                // 在设置完参数后连接
                conn.connect();

                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    listener.onError("服务器错误: " + responseCode);
                    return;
                }

                // getContentLength returns -1 when the server sends no length, and in that case no
                // progress is reported at all.
                int fileLength = conn.getContentLength();
                listener.onLog("文件大小: " + fileLength + " bytes");

                // 下载文件
                InputStream input = conn.getInputStream();
                File outputFile = new File(model.localDir, model.name + ".zip");
                FileOutputStream output = new FileOutputStream(outputFile);

                byte[] buffer = new byte[8192];
                int total = 0;
                int count;

                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    total += count;

                    if (fileLength > 0) {
                        // For example, 4,096 of 8,192 bytes gives 50. Progress is reported after
                        // every buffer, so listeners can receive the same value many times.
                        int progress = (int) (total * 100.0 / fileLength);
                        listener.onProgress(progress);
                    }
                }

                output.close();
                input.close();

                listener.onLog("下载完成，开始解压");

                // 解压文件
                unzipModel(outputFile, model.localDir);

                // 删除zip文件
                outputFile.delete();

                // 检查是否完整
                if (model.checkModelComplete()) {
                    listener.onSuccess();
                } else {
                    listener.onError("模型文件不完整");
                }

            } catch (Exception e) {
                Log.e(TAG, "下载失败", e);
                listener.onError("下载失败: " + e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    // 解压模型文件
    private static void unzipModel(File zipFile, File targetDir) throws Exception {
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entry;
        String targetPath = targetDir.getCanonicalPath();
        // The trailing separator stops a sibling folder such as target2 from passing a plain
        // prefix check against target.
        String targetPrefix = targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator;

        while ((entry = zis.getNextEntry()) != null) {
            String entryName = entry.getName();
            // 去掉第一级目录
            if (entryName.contains("/")) {
                entryName = entryName.substring(entryName.indexOf("/") + 1);
            }

            File outFile = new File(targetDir, entryName);
            String outPath = outFile.getCanonicalPath();
            // A bare top-level directory entry such as "model/" strips to an empty name and
            // resolves to the target itself; that is allowed, and its mkdirs does nothing.
            if (!outPath.equals(targetPath) && !outPath.startsWith(targetPrefix)) {
                zis.close();
                throw new java.io.IOException("压缩包条目路径无效: " + entry.getName());
            }

            if (entry.isDirectory()) {
                outFile.mkdirs();
            } else {
                // 确保父目录存在
                File parent = outFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(outFile);
                byte[] buffer = new byte[8192];
                int len;
                // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                // copies exactly one entry.
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
            }

            zis.closeEntry();
        }

        zis.close();
    }

    // 删除模型
    public static boolean deleteModel(ModelInfo model) {
        try {
            if (model.localDir.exists()) {
                return deleteRecursive(model.localDir);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "删除模型失败", e);
            return false;
        }
    }

    /**
     * Deletes children depth-first and stops at the first failure, leaving the rest in place; the
     * directory itself goes last because delete fails on a non-empty folder.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursive(child)) {
                        return false;
                    }
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Callbacks come from the download thread; AiModelDownloadAdapter moves all of them except
     * onLog onto the main executor.
     */
    public interface DownloadListener {
        void onSuccess();
        void onError(String error);
        void onProgress(int percentage);
        void onLog(String log);
    }
}
