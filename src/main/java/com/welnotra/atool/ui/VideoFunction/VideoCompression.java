/*
 * Compresses one device video with FFmpegKit on a new background thread and reports progress
 * through a caller-supplied callback. compressVideo looks up the file path in MediaStore from the
 * item's id and turns the CompressionParams fields into one FFmpeg command string. It runs that
 * command synchronously on the worker thread and forwards FFmpeg's log lines. It then judges
 * success by the return code and a non-empty output file. Callbacks arrive on the worker thread:
 * started first, then log messages, a success or failure report, and finished last.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoCompression {
    private static final String TAG = "VideoCompression";

    /** 视频项数据类 */
    public static class VideoItem {
        /**
         * compressVideo reads only id and name: the path to compress comes from the MediaStore row
         * with this id, not from the path field.
         */
        public long id;
        public String name;
        public long duration;
        public String path;

        public VideoItem ( long id , String name , long duration , String path ) {
            this.id = id;
            this.name = name;
            this.duration = duration;
            this.path = path;
        }
    }

    /** 压缩参数配置类 */
    public static class CompressionParams {
        // 视频编码器
        public String videoCodec = "libx264";  // libx264, libx265或vp9
        // CRF (通常18-28，越低质量越高)
        public float crf = 28;
        // 编码预设
        public String preset = "slower";
        // 分辨率
        public int width = 0;  // 0表示不更改
        /**
         * Scaling is applied only when width and height are both above zero, so setting just one
         * of them leaves the size unchanged.
         */
        public int height = 0; // 0表示不更改
        // 是否保持宽高比
        public boolean keepAspectRatio = true;
        // 帧率 (0表示不更改)
        public float fps = 0;
        // 视频码率控制
        public int avgBitrate = 400;   // 平均码率 (单位: kbps)
        /**
         * maxBitrate is used only when avgBitrate is also above zero, and it sets the buffer to
         * twice its value, so 600 gives -maxrate 600k and -bufsize 1200k.
         */
        public int maxBitrate = 600;  // 最大码率 (单位: kbps)
        // 音频设置
        public String audioCodec = "aac";  // aac, mp3, opus等
        /**
         * A value of zero or below omits -b:a here, or -ar for the sample rate below, and FFmpeg
         * chooses that setting itself.
         */
        public int audioBitrate = 64; // 音频比特率 (单位: kbps)
        public int audioSampleRate = 44100; // 采样率 (Hz)
        // 线程数
        public int threads = 4;

        /**
         * The field initialisers are the defaults; callers change the public fields after
         * construction.
         */
        public CompressionParams() {
        }

    }

    /** 压缩回调接口 */
    public interface VideoCompressionCallback {
        /**
         * Every method runs on the worker thread that compressVideo starts, so an implementation
         * that touches Android views must post back to the main thread.
         */
        void onCompressionStarted ( String videoName );

        void onCompressionSuccess ( String videoName , String outputPath );

        void onCompressionFailed ( String videoName , String error );

        /**
         * Called from a finally block, so it follows every outcome, including the early return
         * when the directory can't be created and any exception.
         */
        void onCompressionFinished ();

        void onLog ( String message );
    }

    /**
     * Returns at once; all work, including the MediaStore query and the blocking FFmpeg run,
     * happens on the new thread.
     */
    public static void compressVideo ( Context context , VideoItem video , CompressionParams params , VideoCompressionCallback callback ) {
        new Thread ( ( ) -> {
            callback.onCompressionStarted ( video.name );
            callback.onLog ( "开始压缩视频: " + video.name );
            // crf and fps are printed with one decimal, so the defaults show as 28.0 and 0.0.
            callback.onLog ( String.format ( Locale.getDefault (), "压缩参数: 编码器=%s, 质量=%.1f, 分辨率=%dx%d, 帧率=%.1f, 音频码率=%dk" , params.videoCodec , params.crf , params.width , params.height , params.fps , params.audioBitrate ) );

            try {
                String outputDir = GetProjectCatalogue.getProjectDirectory ();
                File outDirFile = new File ( outputDir );
                if ( ! outDirFile.exists () ) {
                    if ( ! outDirFile.mkdirs () ) {
                        String errorMsg = "无法创建输出目录";
                        callback.onLog ( errorMsg + " —— " + video.name );
                        callback.onCompressionFailed ( video.name , errorMsg );
                        return;
                    }
                }

                String timeStamp = new SimpleDateFormat ( "yyyyMMdd_HHmmss" , Locale.getDefault () ).format ( new Date () );
                // The test is > 0 rather than >= 0 so a leading dot is not treated as an
                // extension: "clip.mov" gives "clip", while ".mov" stays ".mov".
                String baseName = video.name.lastIndexOf ( '.' ) > 0 ?
                        video.name.substring ( 0 , video.name.lastIndexOf ( '.' ) ) :
                        video.name;
                // The output is always .mp4 and the timestamp has one-second resolution, so two
                // runs on the same name within one second target the same file, which -y lets
                // FFmpeg overwrite.
                String outputFileName = "压缩_" + timeStamp + "_" + baseName + ".mp4";
                File outputFile = new File ( outDirFile , outputFileName );

                // Returns null when the row is missing or the query fails, which leads to the
                // failure branch below.
                String realPath = getRealPathFromUri ( context , ContentUris.withAppendedId (
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI , video.id ) );

                if ( realPath != null ) {
                    StringBuilder command = new StringBuilder ();
                    // Both paths are wrapped in double quotes so a path containing spaces stays
                    // one argument when FFmpegKit splits the string.
                    command.append ( "-y -i \"" ).append ( realPath ).append ( "\"" );

                    // 视频编码器设置
                    if ( "libx264".equals ( params.videoCodec ) ) {
                        command.append ( " -c:v libx264" );
                        // crf is a float, so StringBuilder writes the default as "28.0".
                        command.append ( " -crf " ).append ( params.crf );
                        command.append ( " -preset " ).append ( params.preset );
                    } else if ( "libx265".equals ( params.videoCodec ) ) {
                        command.append ( " -c:v libx265" );
                        command.append ( " -crf " ).append ( params.crf );
                        command.append ( " -preset " ).append ( params.preset );
                    } else if ( "vp9".equals ( params.videoCodec ) ) {
                        command.append ( " -c:v libvpx-vp9" );
                        command.append ( " -crf " ).append ( params.crf );
                        // Any videoCodec other than these three names adds no -c:v, -crf or
                        // -preset, leaving FFmpeg to pick the encoder for the .mp4 output.
                        command.append ( " -b:v 0" );
                    }

                    // 视频码率控制
                    if ( params.avgBitrate > 0 ) {
                        command.append ( " -b:v " ).append ( params.avgBitrate ).append ( "k" );
                        if ( params.maxBitrate > 0 ) {
                            command.append ( " -maxrate " ).append ( params.maxBitrate ).append ( "k" );
                            command.append ( " -bufsize " ).append ( params.maxBitrate * 2 ).append ( "k" );
                        }
                    }

                    // 分辨率设置
                    if ( params.width > 0 && params.height > 0 ) {
                        // force_original_aspect_ratio=decrease shrinks the frame to fit inside the
                        // box: with a 1280x1280 box, a 1920x1080 source becomes 1280x720.
                        command.append ( " -vf \"scale=" ).append ( params.width ).append ( ":" ).append ( params.height );
                        if ( params.keepAspectRatio ) {
                            command.append ( ":force_original_aspect_ratio=decrease" );
                        }
                        command.append ( ":flags=lanczos\"" );
                    }

                    // 帧率设置
                    if ( params.fps > 0 ) {
                        // fps is a float, so 30 is written as "-r 30.0".
                        command.append ( " -r " ).append ( params.fps );
                    }

                    // 音频设置
                    command.append ( " -c:a " ).append ( params.audioCodec );
                    // audioCodec is always passed, even when the bitrate and sample rate are
                    // omitted.
                    if ( params.audioBitrate > 0 ) {
                        command.append ( " -b:a " ).append ( params.audioBitrate ).append ( "k" );
                    }
                    if ( params.audioSampleRate > 0 ) {
                        command.append ( " -ar " ).append ( params.audioSampleRate );
                    }

                    // 其他设置
                    command.append ( " -movflags +faststart" );
                    command.append ( " -threads " ).append ( params.threads );
                    // The output path must be the last token, because FFmpeg treats the trailing
                    // argument as the output file.
                    command.append ( " \"" ).append ( outputFile.getAbsolutePath () ).append ( "\"" );

                    String cmdString = command.toString ();
                    callback.onLog ( "FFmpeg命令: " + cmdString );
                    callback.onLog ( "输出目录: " + outputDir );

                    // execute blocks until FFmpeg exits, so the log lines are forwarded in one
                    // batch afterwards, not live.
                    FFmpegSession session = FFmpegKit.execute ( cmdString );
                    List<Log> logs = session.getLogs ();
                    for ( Log log : logs ) {
                        callback.onLog ( log.getMessage () );
                    }

                    // A file that exists but is empty counts as a failure even when the return
                    // code reports success.
                    boolean isFile0kb = outputFile.exists () && outputFile.length () == 0;
                    if ( ReturnCode.isSuccess ( session.getReturnCode () ) && ! isFile0kb ) {
                        // 成功时通知媒体库
                        Notice.notifyNewMedia ( context , outputFile );

                        long fileSize = outputFile.length ();
                        callback.onLog ( "视频压缩成功 → " + outputFile.getAbsolutePath () );
                        callback.onLog ( "文件大小: " + formatFileSize ( fileSize ) );
                        callback.onCompressionSuccess ( video.name , outputFile.getAbsolutePath () );
                    } else {
                        String baseError = "压缩失败（返回码：" + session.getReturnCode () + "）";
                        callback.onLog ( baseError + " → " + video.name );

                        String finalError = baseError;
                        // Only an empty output is deleted; a non-empty partial file is left in
                        // place.
                        if ( outputFile.exists () && isFile0kb ) {
                            boolean deleted = outputFile.delete ();
                            String blankFileMsg = "删除0KB文件: " + (deleted ? "成功" : "失败");
                            callback.onLog ( blankFileMsg );
                            finalError = baseError + "，" + blankFileMsg;
                        }
                        callback.onCompressionFailed ( video.name , finalError );
                    }
                } else {
                    String errorMsg = "无法获取视频真实路径";
                    callback.onLog ( errorMsg + " —— " + video.name );
                    callback.onCompressionFailed ( video.name , errorMsg );
                }
            } catch (Exception e) {
                // getMessage can be null, which yields the text "异常: null".
                android.util.Log.e ( TAG , "视频压缩异常", e );
                String finalError = "异常: " + e.getMessage ();
                callback.onLog ( finalError + " → " + video.name );
                callback.onCompressionFailed ( video.name , finalError );
            } finally {
                callback.onCompressionFinished ();
            }
        } ).start ();
    }

    /**
     * Reads the DATA column of the given content URI. The result is null when the cursor is null,
     * has no rows, or the query throws, and try-with-resources closes the cursor in every case.
     */
    private static String getRealPathFromUri ( Context context , Uri contentUri ) {
        String result = null;
        String[] proj = {MediaStore.Video.Media.DATA};
        try (Cursor cursor = context.getContentResolver ().query ( contentUri , proj , null , null , null )) {
            if ( cursor != null && cursor.moveToFirst () ) {
                int column_index = cursor.getColumnIndexOrThrow ( MediaStore.Video.Media.DATA );
                result = cursor.getString ( column_index );
            }
        } catch (Exception e) {
            android.util.Log.e ( TAG , "获取真实路径错误" , e );
        }
        return result;
    }


    private static String formatFileSize ( long size ) {
        if ( size <= 0 ) return "0 B";
        final String[] units = new String[] {"B" , "KB" , "MB" , "GB" , "TB"};
        // The integer part of log base 1024 chooses the unit: 1536 bytes gives 1.06, so group 1,
        // and 1536/1024 prints as "1.5 KB".
        int digitGroups = (int) (Math.log10 ( size ) / Math.log10 ( 1024 ));
        return String.format ( Locale.getDefault () , "%.1f %s" ,
                size / Math.pow ( 1024 , digitGroups ) , units[digitGroups] );
    }
}
