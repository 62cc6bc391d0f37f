package com.welnotra.atool.Utils;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 输出目录与应用配置（/storage/emulated/0/welnotra/ATool/config_type.json）
 */
public class GetProjectCatalogue {

    public static final String CONFIG_PATH = "/storage/emulated/0/welnotra/ATool/config_type.json";
    public static final String DEFAULT_PROJECT_DIR = "/storage/emulated/0/welnotra/ATool/Project";
    /** 配置文件中的输出目录键 */
    public static final String KEY_PROJECT_DIR = "ProjectDirectory";

    /** 输出目录：配置文件指定的目录，否则默认目录；不存在时创建 */
    public static String getProjectDirectory() {
        String dir = readConfig().optString(KEY_PROJECT_DIR, "");
        if (dir.trim().isEmpty()) dir = DEFAULT_PROJECT_DIR;
        new File(dir).mkdirs();
        return dir;
    }

    /** 读取配置文件；不存在或损坏时返回空配置 */
    public static synchronized JSONObject readConfig() {
        try {
            File file = new File(CONFIG_PATH);
            if (file.exists()) {
                return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
        return new JSONObject();
    }

    /** 写入配置文件的一个键，其余键保持不变 */
    public static synchronized boolean writeConfig(String key, Object value) {
        try {
            JSONObject json = readConfig();
            json.put(key, value);
            File file = new File(CONFIG_PATH);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
