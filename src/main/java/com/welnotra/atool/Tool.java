package com.welnotra.atool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 应用的网页配置（QQ、QQ群、版本、更新内容、更新地址）
 * 格式：每行 键=值，值里的换行写作 \n
 */
public class Tool {
    private static final String WEB_CONFIG_URL = "http://models.example/atool/config.txt";

    public interface WebContentCallback {
        void onResult(Map<String, String> data);
        void onError(Exception e);
    }

    // 后台线程读取，结果在该线程回调
    public static void fetchWebContent(WebContentCallback callback) {
        new Thread(() -> {
            try {
                callback.onResult(fetchWebContentSync());
            } catch (Exception e) {
                callback.onError(e);
            }
        }).start();
    }

    // 同步读取（不能在主线程调用）
    public static Map<String, String> fetchWebContentSync() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(WEB_CONFIG_URL).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("服务器返回错误: " + code);
            }
            Properties props = new Properties();
            try (InputStream in = conn.getInputStream()) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            Map<String, String> data = new LinkedHashMap<>();
            for (String key : props.stringPropertyNames()) {
                data.put(key, props.getProperty(key).trim());
            }
            return data;
        } finally {
            conn.disconnect();
        }
    }
}
