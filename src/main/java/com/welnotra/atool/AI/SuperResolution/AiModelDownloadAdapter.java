/*
 * Binds a list of AiModelManager.ModelInfo entries to rows that show the model's text, size and a
 * status taken from the isComplete and isDownloaded flags, and turns the row's two buttons into
 * download, redownload and delete actions. Downloads go through AiModelManager.downloadModel on
 * its own background thread. Each callback is moved onto the main executor, updates the row only
 * if that row still shows the same model, and then passes the event to the optional outer
 * DownloadListener. Deletions and finished downloads change the flags on the shared ModelInfo
 * objects and call notifyDataSetChanged, so getView redraws every row from those flags.
 */
package com.welnotra.atool.AI.SuperResolution;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.R;

import java.util.List;

public class AiModelDownloadAdapter extends ArrayAdapter<AiModelManager.ModelInfo> {
    private Context context;
    /**
     * Optional outer observer; every forward is guarded by a null check, so it may be set at any
     * time or never.
     */
    private AiModelManager.DownloadListener downloadListener;

    public AiModelDownloadAdapter(Context context, List<AiModelManager.ModelInfo> models) {
        super(context, 0, models);
        this.context = context;
    }

    public void setDownloadListener(AiModelManager.DownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * Copies the two status flags from a ModelInfo matched by name onto the list's own instance,
     * so a status object built elsewhere can update the row; only the first match changes, and an
     * unknown name does nothing.
     */
    public void updateModelStatus(AiModelManager.ModelInfo modelInfo) {
        for (int i = 0; i < getCount(); i++) {
            AiModelManager.ModelInfo current = getItem(i);
            if (current.name.equals(modelInfo.name)) {
                current.isDownloaded = modelInfo.isDownloaded;
                current.isComplete = modelInfo.isComplete;
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AiModelManager.ModelInfo model = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_ai_model_download, parent, false);
        }

        TextView tvModelName = convertView.findViewById(R.id.tvModelName);
        TextView tvModelStatus = convertView.findViewById(R.id.tvModelStatus);
        TextView tvModelSize = convertView.findViewById(R.id.tvModelSize);
        TextView tvModelDescription = convertView.findViewById(R.id.tvModelDescription);
        TextView tvModelUsecase = convertView.findViewById(R.id.tvModelUsecase);
        TextView tvModelPros = convertView.findViewById(R.id.tvModelPros);
        TextView tvModelCons = convertView.findViewById(R.id.tvModelCons);
        Button downloadBtn = convertView.findViewById(R.id.btnAction);
        Button deleteBtn = convertView.findViewById(R.id.btnDelete);
        ProgressBar progressBar = convertView.findViewById(R.id.progressBar);

        // 设置模型名称（显示为中文或简化版本）
        tvModelName.setText(getDisplayName(model.name));

        // 设置描述信息
        tvModelDescription.setText(model.description);
        tvModelUsecase.setText("适用: " + model.usecase);
        tvModelPros.setText("优点: " + model.pros);
        tvModelCons.setText("缺点: " + model.cons);
        tvModelSize.setText(model.size);

        // 根据状态设置UI
        if (model.isComplete) {
            tvModelStatus.setText("已下载");
            tvModelStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloaded));
            downloadBtn.setText("重新下载");
            deleteBtn.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else if (model.isDownloaded) {
            tvModelStatus.setText("文件不完整");
            tvModelStatus.setTextColor(ContextCompat.getColor(context, R.color.status_incomplete));
            downloadBtn.setText("修复下载");
            deleteBtn.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            tvModelStatus.setText("未下载");
            tvModelStatus.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
            downloadBtn.setText("下载");
            // Nothing is on disk, so there is nothing to delete.
            deleteBtn.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
        // 行会被复用：按钮恢复可用，并记下这一行现在显示的模型
        downloadBtn.setEnabled(true);
        deleteBtn.setEnabled(true);
        // The tag ties the reused views to this model; the download callbacks compare it by
        // identity and leave the views alone once the row has been rebound to another model.
        tvModelStatus.setTag(model);

        // 设置下载按钮点击事件
        downloadBtn.setOnClickListener(v -> {
            // Any existing folder, complete or not, goes through the confirmation dialog, since a
            // new download replaces its files.
            if (model.isComplete || model.isDownloaded) {
                showRedownloadConfirmDialog(model, downloadBtn, deleteBtn, progressBar, tvModelStatus);
            } else {
                startDownload(model, downloadBtn, deleteBtn, progressBar, tvModelStatus);
            }
        });

        // 设置删除按钮点击事件
        deleteBtn.setOnClickListener(v -> showDeleteConfirmDialog(model));

        return convertView;
    }

    /**
     * Maps known model names to readable labels; any other name, including the folder names of
     * local-only models, is shown unchanged.
     */
    private String getDisplayName(String name) {
        switch (name) {
            case "realesr-animevideov3-x2": return "动漫图片/视频2倍超分";
            case "realesr-animevideov3-x3": return "动漫图片/视频3倍超分";
            case "realesr-animevideov3-x4": return "动漫图片/视频4倍超分";
            case "realesrgan-x4plus-anime": return "动漫图片/插画/视频4倍超分";
            case "realesrgan-x4plus": return "通用超分模型";
            default: return name;
        }
    }

    /**
     * Deletes the model folder before starting again, so leftovers from a broken download are not
     * mixed with the new files; if deletion fails, no download starts.
     */
    private void showRedownloadConfirmDialog(AiModelManager.ModelInfo model, Button downloadBtn,
                                           Button deleteBtn, ProgressBar progressBar, TextView statusView) {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("确认重新下载")
                .setMessage("这将删除现有的模型文件并重新下载。确定要继续吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // 删除现有文件（没有下载链接的本地模型不删，下载会报链接为空）
                    if (model.download.isEmpty() || AiModelManager.deleteModel(model)) {
                        // 开始下载
                        startDownload(model, downloadBtn, deleteBtn, progressBar, statusView);
                    } else {
                        android.widget.Toast.makeText(getContext(), "删除旧文件失败", android.widget.Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * On success it clears both flags on the shared ModelInfo and redraws, which moves the row
     * into the not-downloaded branch of getView and hides the delete button.
     */
    private void showDeleteConfirmDialog(AiModelManager.ModelInfo model) {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("确认删除")
                .setMessage("确定要删除这个模型吗？删除后需要重新下载才能使用。")
                .setPositiveButton("删除", (dialog, which) -> {
                    if (AiModelManager.deleteModel(model)) {
                        model.isDownloaded = false;
                        model.isComplete = false;
                        notifyDataSetChanged();
                        android.widget.Toast.makeText(getContext(), "删除成功", android.widget.Toast.LENGTH_SHORT).show();
                    } else {
                        android.widget.Toast.makeText(getContext(), "删除失败", android.widget.Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Locks the row's buttons while the download runs; onSuccess or onError re-enable them, and so
     * does getView whenever the row is rebound.
     */
    private void startDownload(AiModelManager.ModelInfo model, Button downloadBtn, Button deleteBtn,
                             ProgressBar progressBar, TextView statusView) {
        // 禁用按钮
        downloadBtn.setEnabled(false);
        deleteBtn.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        statusView.setText("下载中...");
        statusView.setTextColor(ContextCompat.getColor(context, R.color.status_downloading));

        // 开始下载
        AiModelManager.downloadModel(getContext(), model, new AiModelManager.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // Progress arrives on the download thread, so view updates are posted to the main
                // executor, and the outer listener is called there as well.
                getContext().getMainExecutor().execute(() -> {
                    if (statusView.getTag() == model) {
                        progressBar.setProgress(progress);
                        statusView.setText("下载中 " + progress + "%");
                    }
                    if (downloadListener != null) {
                        downloadListener.onProgress(progress);
                    }
                });
            }

            @Override
            public void onSuccess() {
                getContext().getMainExecutor().execute(() -> {
                    // The flags are set even if the row now shows another model, so the later
                    // notifyDataSetChanged draws this model correctly wherever it appears;
                    // isComplete is read again from disk rather than assumed.
                    model.isDownloaded = true;
                    model.isComplete = model.checkModelComplete();
                    if (statusView.getTag() == model) {
                        statusView.setText("下载完成");
                        statusView.setTextColor(ContextCompat.getColor(context, R.color.status_downloaded));
                        progressBar.setVisibility(View.GONE);
                        downloadBtn.setText("重新下载");
                        downloadBtn.setEnabled(true);
                        deleteBtn.setVisibility(View.VISIBLE);
                        deleteBtn.setEnabled(true);
                    }

                    if (downloadListener != null) {
                        downloadListener.onSuccess();
                    }
                    // Redrawing from the flags also brings rows that were rebound during the
                    // download up to date.
                    notifyDataSetChanged();
                });
            }

            @Override
            public void onError(String error) {
                getContext().getMainExecutor().execute(() -> {
                    // The flags stay unchanged on failure, so the next redraw shows the state from
                    // before the attempt; the row is only changed here if it still shows this
                    // model.
                    if (statusView.getTag() == model) {
                        statusView.setText("下载失败");
                        statusView.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
                        progressBar.setVisibility(View.GONE);
                        downloadBtn.setText("重试");
                        downloadBtn.setEnabled(true);
                        deleteBtn.setEnabled(true);
                    }

                    if (downloadListener != null) {
                        downloadListener.onError(error);
                    }
                });
            }

            @Override
            public void onLog(String log) {
                // Unlike the other callbacks, this one is forwarded at once on the download
                // thread, so the outer listener receives it off the main thread.
                if (downloadListener != null) {
                    downloadListener.onLog(log);
                }
            }
        });
    }
}
