/*
 * Shadows TextToSpeech so that initialisation always reports SUCCESS, the available languages are
 * those espeak-ng lists a voice for, and synthesizeToFile runs espeak-ng on its own thread.
 */
package com.welnotra.atool.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;

/**
 * Host stand-in for the phone's speech engine (not app code; registered in robolectric.properties):
 * the engine binds (onInit SUCCESS), knows the languages Debian's espeak-ng has a voice for, and
 * synthesizeToFile writes real speech with espeak-ng (rate and pitch as set on the TextToSpeech),
 * reporting onStart / onDone / onError from its own thread like an engine does.
 */
@Implements(TextToSpeech.class)
public class EspeakTextToSpeech extends ShadowTextToSpeech {
    @RealObject private TextToSpeech realTts;
    private Locale locale = Locale.getDefault();

    @Implementation
    @Override
    protected int initTts() {
        new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
        return TextToSpeech.SUCCESS;
    }

    /** espeak-ng names Mandarin "cmn"; other languages go by their ISO code. */
    private static String voice(Locale l) {
        return l.getLanguage().equals("zh") ? "cmn" : l.getLanguage();
    }

    @Implementation
    @Override
    protected int isLanguageAvailable(Locale l) {
        String out = run("espeak-ng", "--voices=" + voice(l));
        return out != null && out.trim().split("\n").length > 1 ? TextToSpeech.LANG_AVAILABLE : TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @Implementation
    @Override
    protected int setLanguage(Locale l) {
        int r = isLanguageAvailable(l);
        if (r >= 0) locale = l;
        return r;
    }

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) {
        // Android sends the call's params Bundle with the request; this ignores that argument and
        // reads rate and pitch only from the TextToSpeech's own mParams.
        Bundle set = ReflectionHelpers.getField(realTts, "mParams");
        // 100 = normal on Android; espeak-ng's normal is 175 words/min and pitch 50 (0..99)
        int wpm = 175 * set.getInt("rate", 100) / 100;
        int pitch = Math.min(99, 50 * set.getInt("pitch", 100) / 100);
        UtteranceProgressListener listener = getUtteranceProgressListener();
        new Thread(() -> {
            if (listener != null) listener.onStart(utteranceId);
            String out = run("espeak-ng", "-v", voice(locale), "-s", String.valueOf(wpm), "-p", String.valueOf(pitch),
                    "-w", file.getAbsolutePath(), text.toString());
            if (listener == null) return;
            if (out != null && file.length() > 0) listener.onDone(utteranceId);
            else listener.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS);
        }, "tts-engine").start();
        return TextToSpeech.SUCCESS;
    }

    private static String run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            return p.waitFor() == 0 ? out : null;
        } catch (Exception e) {
            return null;
        }
    }
}
