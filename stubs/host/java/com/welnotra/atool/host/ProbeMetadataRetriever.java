package com.welnotra.atool.host;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Host stand-in for the phone's MediaMetadataRetriever (not app code; registered in
 * robolectric.properties): answers duration, width, height, bit rate, sample rate and MIME
 * type of the real file, measured with ffprobe.
 */
@Implements(MediaMetadataRetriever.class)
public class ProbeMetadataRetriever extends ShadowMediaMetadataRetriever {

    @Override
    public void setDataSource(DataSource dataSource) {
        String path = Host.pathOf(dataSource);
        if (path != null && new java.io.File(path).isFile()) {
            Probe p = Probe.of(path);
            addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(p.durationMs));
            if (p.width > 0) {
                addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(p.width));
                addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(p.height));
                addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            }
            if (p.sampleRate > 0) {
                addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_SAMPLERATE, String.valueOf(p.sampleRate));
                addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            }
            if (p.bitRate > 0) addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(p.bitRate));
        }
        super.setDataSource(dataSource);
    }
}
