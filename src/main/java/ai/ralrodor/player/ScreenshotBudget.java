package ai.ralrodor.player;

/**
 * Retry schedule and size limits for encoding screenshots. Each attempt lowers the quality so
 * the image fits within the 8 MiB limit; small frames may also be tried as PNG.
 */
final class ScreenshotBudget {
    /**
     * Encoded images larger than 8 MiB are rejected by withinBudget.
     */
    static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;
    static final int PNG_COMPARISON_THRESHOLD_BYTES = 128 * 1024;
    /**
     * attempt returns null for any index from this value on, ending the schedule.
     */
    static final int MAX_ATTEMPTS = 4;
    static final int DEFAULT_QUALITY = 85;
    static final String JPEG = "image/jpeg";
    static final String PNG = "image/png";

    enum Format {
        JPEG_DEFAULT,
        PNG_REQUESTED
    }

    static final class Attempt {
        final String contentType;
        final int quality;

        Attempt(String contentType, int quality) {
            this.contentType = contentType;
            this.quality = quality;
        }

        boolean isPng() {
            return PNG.equals(contentType);
        }
    }

    private ScreenshotBudget() {
    }

    static Attempt attempt(int index, Format format) {
        if (format == Format.PNG_REQUESTED) {
            switch (index) {
                case 0:
                    // A requested PNG is tried first; later attempts fall back to JPEG.
                    return new Attempt(PNG, 100);
                case 1:
                    return new Attempt(JPEG, 90);
                case 2:
                    return new Attempt(JPEG, 75);
                case 3:
                    return new Attempt(JPEG, 60);
                default:
                    return null;
            }
        }
        switch (index) {
            case 0:
                // Default JPEG steps down 85, 75, 60, 45; the PNG schedule's JPEG fallbacks start
                // higher at 90.
                return new Attempt(JPEG, DEFAULT_QUALITY);
            case 1:
                return new Attempt(JPEG, 75);
            case 2:
                return new Attempt(JPEG, 60);
            case 3:
                return new Attempt(JPEG, 45);
            default:
                return null;
        }
    }

    /** Only a small, measured image in the default JPEG format also gets a PNG attempt. */
    static boolean shouldAlsoTryPng(Format format, int bytes) {
        // Zero or negative sizes mean no measurement, so no PNG comparison is made.
        return format == Format.JPEG_DEFAULT && bytes > 0 && bytes <= PNG_COMPARISON_THRESHOLD_BYTES;
    }

    static boolean preferPng(int jpegBytes, int pngBytes) {
        if (pngBytes <= 0 || !withinBudget(pngBytes)) return false;
        // A valid PNG wins when the JPEG size is unknown or larger; equal sizes keep JPEG.
        return jpegBytes <= 0 || pngBytes < jpegBytes;
    }

    static boolean withinBudget(int bytes) {
        return bytes > 0 && bytes <= MAX_IMAGE_BYTES;
    }
}
