package ai.ralrodor.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * Visual acknowledgement for the kiosk-escape gesture: a brief cyan ring that
 * expands and fades from each accepted tap, with a {@code streak/required}
 * counter beside it. The view never takes input.
 */
final class CornerTapFeedbackView extends View {
    /**
     * A pulse runs 450 ms while the ring grows from 16 dp to 46 dp radius.
     */
    private static final long PULSE_MS = 450L;
    private static final float RING_START_DP = 16f;
    private static final float RING_END_DP = 46f;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private float pulseX = -1f;
    private float pulseY = -1f;
    private long pulseStartMs = -1L;
    private int streak;
    private int required;

    CornerTapFeedbackView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setClickable(false);
        setFocusable(false);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The stroke width never falls below 2 px, even at low density.
        ringPaint.setStrokeWidth(Math.max(2f, 2.5f * density));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(13f * density);
        textPaint.setFakeBoldText(true);
    }

    /** {@code (screenX, screenY)} are screen coordinates; drawing maps them into this view. */
    void pulse(float screenX, float screenY, int streakCount, int requiredCount) {
        pulseX = screenX;
        pulseY = screenY;
        streak = streakCount;
        required = requiredCount;
        pulseStartMs = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A negative start time means no pulse is active, so nothing is drawn.
        if (pulseStartMs < 0L) return;
        float progress = (SystemClock.uptimeMillis() - pulseStartMs) / (float) PULSE_MS;
        if (progress >= 1f) {
            // An expired pulse is cleared and no further frame is requested, which stops the
            // animation loop.
            pulseStartMs = -1L;
            return;
        }
        // The pulse is stored in screen coordinates, so the view's own screen offset is subtracted
        // at draw time; this keeps the ring right if the view moves.
        int[] locationOnScreen = new int[2];
        getLocationOnScreen(locationOnScreen);
        float x = pulseX - locationOnScreen[0];
        float y = pulseY - locationOnScreen[1];
        // At progress 0.5 the radius is (16 + 30 × 0.5) × density = 31 dp, and alpha is round(255
        // × 0.5) = 128.
        float radius = (RING_START_DP + (RING_END_DP - RING_START_DP) * progress) * density;
        int alpha = Math.round(255f * (1f - progress));
        ringPaint.setColor(Color.argb(alpha, 120, 220, 255));
        canvas.drawCircle(x, y, radius, ringPaint);
        textPaint.setAlpha(alpha);
        // The counter sits one end radius left of and below the tap, clear of the largest ring.
        canvas.drawText(streak + "/" + required, x - RING_END_DP * density,
                y + RING_END_DP * density, textPaint);
        // Keep the animation alive for the short remaining pulse duration.
        postInvalidateOnAnimation();
    }
}
