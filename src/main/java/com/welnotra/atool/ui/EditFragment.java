/*
 * Encrypts or decrypts the file named in a path field with the password field, passing the file
 * work to Encryption and writing the output beside the input. Both buttons share one flow: read
 * and trim the inputs, reject blanks with a toast, disable both buttons, run the job on a
 * single-thread executor, then post a toast and re-enable the buttons on the main looper whether
 * the job succeeded or failed. With one worker thread, jobs run one after another in submission
 * order.
 */
package com.welnotra.atool.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welnotra.atool.Utils.Encryption;
import com.welnotra.atool.databinding.FragmentEditBinding;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditFragment extends Fragment {

    private FragmentEditBinding binding;
    /**
     * Carries results from ioPool back to the main thread, where views and toasts must be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created with the fragment instance, so a rebuilt view reuses the same worker.
     */
    private final ExecutorService ioPool = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentEditBinding.inflate(inflater, container, false);
        setupListeners();
        return binding.getRoot();
    }

    private void setupListeners() {
        binding.btnEncrypt.setOnClickListener(v -> encryptFile());
        binding.btnDecrypt.setOnClickListener(v -> decryptFile());
    }

    private void encryptFile() {
        // A null Editable counts as empty. The password is trimmed too, so leading and trailing
        // spaces never reach Encryption.
        String filePath = binding.etFilePath.getText() == null ? "" :
                binding.etFilePath.getText().toString().trim();
        String password = binding.etPassword.getText() == null ? "" :
                binding.etPassword.getText().toString().trim();

        if (TextUtils.isEmpty(filePath)) {
            showToast("请输入文件路径");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showToast("请输入密码");
            return;
        }

        // 禁用按钮，防止重复点击
        binding.btnEncrypt.setEnabled(false);
        // Both buttons are disabled together so no second job of either kind can be started while
        // one runs; only the worker's posted callbacks re-enable them.
        binding.btnDecrypt.setEnabled(false);

        ioPool.execute(() -> {
            try {
                File sourceFile = new File(filePath);
                // Directories and missing paths fail here and reach the same failure toast as
                // errors from Encryption.
                if (!sourceFile.exists() || !sourceFile.isFile()) {
                    throw new Exception("文件不存在: " + filePath);
                }
                // The output name is the input path with ".num" appended, e.g. /sdcard/a.mp4
                // becomes /sdcard/a.mp4.num.
                File outputFile = new File(filePath + ".num");
                Encryption.encryptFileToDigits(sourceFile, outputFile, password);
                mainHandler.post(() -> {
                    showToast("加密完成! 数字密文保存为: " + outputFile.getName());
                    binding.btnEncrypt.setEnabled(true);
                    binding.btnDecrypt.setEnabled(true);
                });
            } catch (Exception e) {
                // Any exception, including the missing-file one thrown above, ends here; the toast
                // shows its message and the buttons are re-enabled.
                mainHandler.post(() -> {
                    showToast("加密失败: " + e.getMessage());
                    binding.btnEncrypt.setEnabled(true);
                    binding.btnDecrypt.setEnabled(true);
                });
                e.printStackTrace();
            }
        });
    }

    /**
     * Same flow as encryptFile except for output naming and the Encryption call.
     */
    private void decryptFile() {
        String filePath = binding.etFilePath.getText() == null ? "" :
                binding.etFilePath.getText().toString().trim();
        String password = binding.etPassword.getText() == null ? "" :
                binding.etPassword.getText().toString().trim();

        if (TextUtils.isEmpty(filePath)) {
            showToast("请输入文件路径");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showToast("请输入密码");
            return;
        }

        // 禁用按钮，防止重复点击
        binding.btnEncrypt.setEnabled(false);
        binding.btnDecrypt.setEnabled(false);

        ioPool.execute(() -> {
            try {
                File sourceFile = new File(filePath);
                if (!sourceFile.exists() || !sourceFile.isFile()) {
                    throw new Exception("文件不存在: " + filePath);
                }
                String outputPath;
                // A trailing ".num" (4 characters) is replaced with ".dec": /sdcard/a.mp4.num
                // gives /sdcard/a.mp4.dec, while /sdcard/a.bin gives /sdcard/a.bin.dec. endsWith
                // is case-sensitive, so a path ending in ".NUM" keeps it and gets ".dec" appended.
                if (filePath.endsWith(".num")) {
                    outputPath = filePath.substring(0, filePath.length() - 4) + ".dec";
                } else {
                    outputPath = filePath + ".dec";
                }
                File outputFile = new File(outputPath);
                Encryption.decryptDigitsFile(sourceFile, outputFile, password);
                mainHandler.post(() -> {
                    showToast("解密完成! 文件保存为: " + outputFile.getName());
                    binding.btnEncrypt.setEnabled(true);
                    binding.btnDecrypt.setEnabled(true);
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    showToast("解密失败: " + e.getMessage());
                    binding.btnEncrypt.setEnabled(true);
                    binding.btnDecrypt.setEnabled(true);
                });
                e.printStackTrace();
            }
        });
    }

    private void showToast(String msg) {
        // Posting lets pool threads call this too. Calls made on the main thread are also deferred
        // to a later loop turn. 用户已离开本页时不再提示。
        mainHandler.post(() -> {
            if (getContext() != null) Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 随实例而非视图关闭：视图重建后仍可提交。shutdown accepts no new jobs but lets a running
        // one finish. It does not interrupt it.
        ioPool.shutdown();
    }
}
