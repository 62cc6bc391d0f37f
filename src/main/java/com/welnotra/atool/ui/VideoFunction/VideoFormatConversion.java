/*
 * Converts one video to a chosen container format with FFmpegKit on a new background thread.
 * convertVideoFormat names the output from the source name, a timestamp and the format, and gets
 * an argument array from buildConversionCommand using a per-format codec preset. It runs FFmpeg
 * synchronously, forwards its logs and reports through the callback. As in compression, success
 * means a success return code and an output that is not an empty file. getSupportedFormats and
 * getFormatExtension are lookups for callers.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 视频格式转换工具类 */
public class VideoFormatConversion {

    /** 视频项数据类 */
    public static class VideoItem {
        /**
         * id is not read during conversion; path is passed to FFmpeg directly as the input.
         */
        public long id;
        public String name;
        public String path;

        public VideoItem ( long id , String name , String path ) {
            this.id = id;
            this.name = name;
            this.path = path;
        }
    }

    /** 转换回调接口 */
    public interface VideoConversionCallback {
        /**
         * Called on the worker thread, not the Android main thread.
         */
        void onConversionStarted ( String videoName );

        void onConversionSuccess ( String videoName , String outputPath );

        void onConversionFailed ( String videoName , String error );

        /**
         * Runs from the finally block after every outcome, including the early return when the
         * directory can't be created.
         */
        void onConversionFinished ();

        void onLog ( String message );
    }

    /**
     * 转换视频格式
     */
    public static void convertVideoFormat ( Context context , VideoItem video , String targetFormat , VideoConversionCallback callback ) {
        // Returns at once; the blocking FFmpeg run happens on the new thread.
        new Thread ( ( ) -> {
            callback.onConversionStarted ( video.name );
            try {
                String outputDir = GetProjectCatalogue.getProjectDirectory ();
                File outDirFile = new File ( outputDir );
                if ( ! outDirFile.exists () ) {
                    if ( ! outDirFile.mkdirs () ) {
                        callback.onLog ( "无法创建输出目录 —— " + video.name );
                        callback.onConversionFailed ( video.name , "无法创建输出目录" );
                        return;
                    }
                }

                String timeStamp = new SimpleDateFormat ( "yyyyMMdd_HHmmss" , Locale.getDefault () ).format ( new Date () );
                String baseName = video.name.lastIndexOf ( '.' ) > 0 ?
                        video.name.substring ( 0 , video.name.lastIndexOf ( '.' ) ) :
                        video.name;
                // targetFormat is used unchanged as the extension, while the preset lookup
                // lowercases it, so "MP4" yields a ".MP4" file encoded with the mp4 preset.
                String outputFileName = "转换_" + timeStamp + "_" + baseName + "." + targetFormat;
                File outputFile = new File ( outDirFile , outputFileName );

                String[] command = buildConversionCommand (
                        video.path ,
                        outputFile.getAbsolutePath () ,
                        targetFormat
                );

                callback.onLog ( "FFmpeg命令: " + String.join ( " " , command ) );
                callback.onLog ( "输出目录: " + outputDir );

                // executeWithArguments takes the tokens as they are, so no string parsing can
                // split a path containing spaces.
                FFmpegSession session = FFmpegKit.executeWithArguments ( command );
                List<Log> logs = session.getLogs ();
                for (Log logItem : logs) {
                    callback.onLog ( logItem.getMessage () );
                }

                // An empty output file fails the run even on a success return code.
                boolean isFile0kb = outputFile.exists () && outputFile.length () == 0;
                if ( ReturnCode.isSuccess ( session.getReturnCode () ) && !isFile0kb ) {
                    Notice.notifyNewVideo ( context , outputFile );
                    callback.onLog ( "视频格式转换成功 → " + outputFile.getAbsolutePath () );
                    callback.onConversionSuccess ( video.name , outputFile.getAbsolutePath () );
                } else {
                    String baseError = "格式转换失败（返回码：" + session.getReturnCode () + "）";
                    callback.onLog ( baseError + " → " + video.name );
                    String finalError = baseError;
                    if ( outputFile.exists () && isFile0kb ) {
                        boolean deleted = outputFile.delete ();
                        String blankFileMsg = "删除0KB文件: " + (deleted ? "成功" : "失败");
                        callback.onLog ( blankFileMsg );
                        finalError = baseError + "，" + blankFileMsg;
                        Notice.notifyNewVideo ( context , outputFile );
                    }
                    callback.onConversionFailed ( video.name , finalError );
                }
            } catch (Exception e) {
                // Unlike compression, the exception is only reported through the callback and not
                // written to the Android log.
                String finalError = "转换过程异常: " + e.getMessage ();
                callback.onLog ( finalError + " → " + video.name );
                callback.onConversionFailed ( video.name , finalError );
            } finally {
                callback.onConversionFinished ();
            }
        } ).start ();
    }

    /**
     * 构建基于格式预设的FFmpeg命令
     * The paths are arguments of their own, so FFmpeg gets them as they are, quotes included.
     */
    private static String[] buildConversionCommand ( String inputPath , String outputPath , String targetFormat ) {
        StringBuilder command = new StringBuilder ();
        // Only "-i" goes in at first; the input path is inserted right after it once the string is
        // split into tokens.
        command.append ( "-i" );

        String formatLower = targetFormat.toLowerCase ();
        switch (formatLower) {
            case "mp4":
                command.append ( " -c:v libx264 -c:a aac -movflags +faststart" );
                break;
            case "avi":
                command.append ( " -c:v mpeg4 -c:a mp3 -q:v 5 -q:a 5" );
                break;
            case "mov":
                command.append ( " -c:v libx264 -c:a aac -movflags +faststart" );
                break;
            case "mkv":
                command.append ( " -c:v libx264 -c:a aac" );
                break;
            case "flv":
                command.append ( " -c:v flv -c:a mp3" );
                break;
            case "webm":
                command.append ( " -c:v libvpx -c:a libvorbis -b:v 1M -b:a 128k" );
                break;
            case "wmv":
                command.append ( " -c:v wmv2 -c:a wmav2" );
                break;
            case "mpeg":
            case "mpg":
                command.append ( " -c:v mpeg2video -c:a mp2" );
                break;
            case "ts":
                command.append ( " -c:v libx264 -c:a aac" );
                break;
            case "3gp":
                // qcif is 176x144. Together with 15 fps, this keeps the output within sizes H.263
                // accepts; AMR-NB takes only 8000 Hz mono.
                command.append ( " -c:v h263 -c:a amr_nb -s qcif -r 15 -ar 8000 -ac 1 -b:a 12.2k" );
                break;
            default:
                // Formats not listed above use stream copy, which keeps the source codecs and
                // changes only the container.
                command.append ( " -c copy" );
                break;
        }

        // These options are appended after every preset, including stream copy.
        command.append ( " -preset medium -crf 23" );
        // Splitting on single spaces works because each preset uses single spaces and contains no
        // quoted values. For mp4 this gives ["-i", "-c:v", "libx264", …, "-crf", "23"]; the input
        // is then placed at index 1, followed at the end by the output path and "-y".
        List<String> args = new ArrayList<> ( Arrays.asList ( command.toString ().split ( " " ) ) );
        args.add ( 1 , inputPath );
        args.add ( outputPath );
        args.add ( "-y" );

        return args.toArray ( new String[0] );
    }

    /**
     * Lists ten formats; buildConversionCommand also accepts "mpg", which is not listed here.
     */
    public static String[] getSupportedFormats () {
        return new String[] {
                "mp4" , "avi" , "mov" , "mkv" , "flv" ,
                "webm" , "wmv" , "mpeg" , "ts" , "3gp"
        };
    }

    /**
     * Case-insensitive: "mpeg" maps to "mpg", and any unrecognised format falls back to "mp4".
     */
    public static String getFormatExtension ( String format ) {
        switch (format.toLowerCase ()) {
            case "mp4": return "mp4";
            case "avi": return "avi";
            case "mov": return "mov";
            case "mkv": return "mkv";
            case "flv": return "flv";
            case "webm": return "webm";
            case "wmv": return "wmv";
            case "mpeg": return "mpg";
            case "ts": return "ts";
            case "3gp": return "3gp";
            default: return "mp4";
        }
    }
}
