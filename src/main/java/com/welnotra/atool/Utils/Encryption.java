package com.welnotra.atool.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文件加密：AES-GCM（密钥由密码经 PBKDF2 派生），密文写成十进制数字文本，每个字节三位数字。
 * 布局：salt(16) + iv(12) + 密文（含校验）。
 */
public class Encryption {

    private static final int SALT_LEN = 16;
    private static final int IV_LEN = 12;
    private static final int ITERATIONS = 65536;

    public static void encryptFileToDigits(File source, File out, String password) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LEN];
        byte[] iv = new byte[IV_LEN];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, iv);
        byte[] sealed = cipher.doFinal(Files.readAllBytes(source.toPath()));

        StringBuilder sb = new StringBuilder((SALT_LEN + IV_LEN + sealed.length) * 3);
        for (byte[] part : new byte[][]{salt, iv, sealed}) {
            for (byte b : part) {
                int v = b & 0xFF;
                sb.append((char) ('0' + v / 100)).append((char) ('0' + v / 10 % 10)).append((char) ('0' + v % 10));
            }
        }
        Files.write(out.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    public static void decryptDigitsFile(File in, File out, String password) throws Exception {
        String text = new String(Files.readAllBytes(in.toPath()), StandardCharsets.US_ASCII).trim();
        if (text.length() % 3 != 0 || text.length() / 3 <= SALT_LEN + IV_LEN || !text.matches("[0-9]+")) {
            throw new Exception("不是有效的数字密文文件");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length() / 3);
        for (int i = 0; i < text.length(); i += 3) {
            int v = Integer.parseInt(text.substring(i, i + 3));
            if (v > 255) throw new Exception("不是有效的数字密文文件");
            bytes.write(v);
        }
        byte[] data = bytes.toByteArray();
        byte[] salt = Arrays.copyOfRange(data, 0, SALT_LEN);
        byte[] iv = Arrays.copyOfRange(data, SALT_LEN, SALT_LEN + IV_LEN);
        byte[] plain;
        try {
            plain = cipher(Cipher.DECRYPT_MODE, password, salt, iv)
                    .doFinal(data, SALT_LEN + IV_LEN, data.length - SALT_LEN - IV_LEN);
        } catch (AEADBadTagException e) {
            throw new Exception("密码错误或文件已损坏");
        }
        Files.write(out.toPath(), plain);
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
