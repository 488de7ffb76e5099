// Stand-in for the AudioWaveView library view (not on Maven Central). setRawData splits the bytes
// into 100 equal chunks; each bar's height is the mean absolute value of the chunk's signed bytes
// divided by 128 (0..1 of the view height). onDraw draws the bars centred vertically. No progress,
// touch seeking, animation or background work.
package rm.com.audiowave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AudioWaveView extends View {

    private static final int BAR_COUNT = 100;

    private final float[] bars = new float[BAR_COUNT];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AudioWaveView(Context context) {
        this(context, null);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF00BCD4);
    }

    public void setRawData(byte[] data) {
        int length = data == null ? 0 : data.length;
        for (int i = 0; i < BAR_COUNT; i++) {
            int from = (int) ((long) i * length / BAR_COUNT);
            int to = (int) ((long) (i + 1) * length / BAR_COUNT);
            long sum = 0;
            for (int j = from; j < to; j++) {
                sum += Math.abs((int) data[j]);
            }
            bars[i] = to > from ? Math.min(1f, sum / (float) (to - from) / 128f) : 0f;
        }
        invalidate();
    }

    /** Bar heights as fractions of the view height, 0..1. */
    public float[] getBarHeights() {
        return bars.clone();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = getWidth() / (float) BAR_COUNT;
        float centre = getHeight() / 2f;
        for (int i = 0; i < BAR_COUNT; i++) {
            float half = Math.max(1f, bars[i] * getHeight()) / 2f;
            float left = i * slot + slot * 0.15f;
            canvas.drawRect(left, centre - half, left + slot * 0.7f, centre + half, paint);
        }
    }
}
