package ai.ralrodor.player;

import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;

/**
 * Inspects the device's installed decoders via {@link MediaCodecList} to report
 * which major video and audio codecs it can decode.
 *
 * <p>Results are computed once and cached.</p>
 */
public final class CodecCapabilities {
    private CodecCapabilities() {
    }

    /** Immutable snapshot of which major codecs have a usable decoder. */
    public static final class Snapshot {
        /** H.264 / AVC. */
        public final boolean avc;
        /** H.265 / HEVC. */
        public final boolean hevc;
        /** VP9. */
        public final boolean vp9;
        /** AV1. */
        public final boolean av1;
        /** AAC audio. */
        public final boolean aac;

        private Snapshot(boolean avc, boolean hevc, boolean vp9, boolean av1, boolean aac) {
            this.avc = avc;
            this.hevc = hevc;
            this.vp9 = vp9;
            this.av1 = av1;
            this.aac = aac;
        }
    }

    /** Cached snapshot. {@code volatile} + double-checked locking keeps the read cheap. */
    private static volatile Snapshot cached;

    /** Is there a decoder registered for this MIME type? Platform errors count as no decoder. */
    public static boolean supports(String mime) {
        try {
            // The sample format uses a fixed 48 kHz stereo for audio and 1080p for video, so the
            // answer says whether a decoder takes that format, not every format of the MIME type.
            MediaFormat format = mime.startsWith("audio/")
                    ? MediaFormat.createAudioFormat(mime, 48000, 2)
                    : MediaFormat.createVideoFormat(mime, 1920, 1080);
            return new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format) != null;
        } catch (RuntimeException ignored) {
            // A MIME type the platform does not know at all is simply an absent decoder.
            return false;
        }
    }

    /**
     * Returns (and lazily caches) the codec capability snapshot for this device.
     * Safe to call from any thread.
     */
    public static Snapshot snapshot() {
        // Reading the volatile field once into a local keeps the fast path to one read when a
        // snapshot already exists.
        Snapshot existing = cached;
        if (existing != null) {
            return existing;
        }
        synchronized (CodecCapabilities.class) {
            // Checked again under the lock so two threads racing past the first check build the
            // snapshot only once.
            if (cached == null) {
                cached = new Snapshot(
                        supports(MediaFormat.MIMETYPE_VIDEO_AVC),
                        supports(MediaFormat.MIMETYPE_VIDEO_HEVC),
                        supports("video/x-vnd.on2.vp9"),
                        supports("video/av01"),
                        supports(MediaFormat.MIMETYPE_AUDIO_AAC));
            }
            return cached;
        }
    }

    /**
     * Verifies every audio/video track of the file has an installed decoder and
     * that the file contains at least one video track.
     */
    static void requireDecodableVideo(File file) throws IOException {
        // The extractor holds native resources, so it is released in the finally block on every
        // path, including the rethrown ones.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            MediaCodecList decoders = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            boolean hasVideo = false;
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Tracks without a MIME type are skipped and neither count as video nor fail the
                // check.
                if (mime == null) continue;
                if (mime.startsWith("video/")) hasVideo = true;
                // Tracks that are neither audio nor video, such as subtitles, never fail the
                // check.
                if ((mime.startsWith("video/") || mime.startsWith("audio/"))
                        && decoders.findDecoderForFormat(format) == null) {
                    throw new IOException("unsupported-codec:" + safeMime(mime));
                }
            }
            if (!hasVideo) {
                throw new IOException("unsupported-codec:no-video-track");
            }
        } catch (RuntimeException invalidMedia) {
            throw new IOException("unsupported-codec:media-inspection-failed", invalidMedia);
        } finally {
            extractor.release();
        }
    }

    /**
     * Only a plain type/subtype made of letters, digits and . + _ - goes into the error text;
     * anything else reads as "unknown".
     */
    private static String safeMime(String mime) {
        return mime.matches("[A-Za-z0-9.+_-]+/[A-Za-z0-9.+_-]+") ? mime : "unknown";
    }
}
