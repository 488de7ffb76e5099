/*
 * Draws a grey track, an orange segment between two thumbs, and white-centred thumb discs, and
 * lets the user drag either thumb along a fixed 0 to 100 scale. A touch-down picks the nearer
 * thumb. Each move goes through moveThumb, which clamps the value, redraws and notifies the change
 * listener. Lifting or cancelling ends the drag and reports the final values. valueToX and
 * xToValue convert between values and pixels using the current width, so touches only map
 * correctly after layout.
 */
package com.Ixvoro.Ringtones.rangselector.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with two thumbs selecting a range of 0 to 100. Values are reported as Long,
 * and the minimum never passes the maximum.
 */
public class CustomRangeSelector extends View {

    public interface OnRangeChangeListener {
        /** Called while a thumb is dragged, each time the selection changes. */
        void valueChanged(Number minValue, Number maxValue);
    }

    public interface OnRangeFinalValueListener {
        /** Called when the finger is lifted. */
        void finalValue(Number minValue, Number maxValue);
    }

    private static final long MIN_VALUE = 0;
    private static final long MAX_VALUE = 100;

    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ten density-independent pixels. It sizes the thumbs, insets the track ends, and sets the
     * preferred size in onMeasure.
     */
    private final float mThumbRadius;

    private long mSelectedMin = MIN_VALUE;
    private long mSelectedMax = MAX_VALUE;
    /**
     * The thumb the current gesture drags. It is THUMB_NONE between gestures, so an UP or CANCEL
     * without a DOWN reports nothing.
     */
    private int mPressedThumb = THUMB_NONE;

    private OnRangeChangeListener mRangeChangeListener;
    private OnRangeFinalValueListener mRangeFinalValueListener;

    public CustomRangeSelector(Context context) {
        this(context, null);
    }

    public CustomRangeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = 10 * density;

        mTrackPaint.setColor(0xFF9E9E9E);
        mTrackPaint.setStrokeWidth(4 * density);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mRangePaint.setColor(0xFFFF9800);
        mRangePaint.setStrokeWidth(4 * density);
        mRangePaint.setStrokeCap(Paint.Cap.ROUND);
        mThumbPaint.setColor(Color.WHITE);
    }

    public Number getSelectedMinValue() {
        return mSelectedMin;
    }

    public Number getSelectedMaxValue() {
        return mSelectedMax;
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        mRangeChangeListener = listener;
    }

    public void setOnRangeFinalValueListener(OnRangeFinalValueListener listener) {
        mRangeFinalValueListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is 10 radii wide and 4 tall plus padding. At density 2 that is 200 by
        // 80 pixels before padding, and resolveSize then applies the parent's limits.
        int width = getPaddingLeft() + getPaddingRight() + (int) (mThumbRadius * 10);
        int height = getPaddingTop() + getPaddingBottom() + (int) (mThumbRadius * 4);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = valueToX(mSelectedMin);
        float maxX = valueToX(mSelectedMax);

        canvas.drawLine(valueToX(MIN_VALUE), y, valueToX(MAX_VALUE), y, mTrackPaint);
        canvas.drawLine(minX, y, maxX, y, mRangePaint);
        // Each thumb is an orange disc with a white disc of 60% of its radius on top. The thumbs
        // are drawn after the range line, so they cover its ends.
        canvas.drawCircle(minX, y, mThumbRadius, mRangePaint);
        canvas.drawCircle(minX, y, mThumbRadius * 0.6f, mThumbPaint);
        canvas.drawCircle(maxX, y, mThumbRadius, mRangePaint);
        canvas.drawCircle(maxX, y, mThumbRadius * 0.6f, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float minDistance = Math.abs(event.getX() - valueToX(mSelectedMin));
                float maxDistance = Math.abs(event.getX() - valueToX(mSelectedMax));
                // With both thumbs at one spot, a touch on the left takes the minimum, so the
                // pair can always be pulled apart.
                if (minDistance < maxDistance
                        || (minDistance == maxDistance && event.getX() <= valueToX(mSelectedMin))) {
                    mPressedThumb = THUMB_MIN;
                } else {
                    mPressedThumb = THUMB_MAX;
                }
                setPressed(true);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture once a thumb is
                    // grabbed.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // With no thumb pressed, moveThumb takes neither branch, so nothing changes and no
                // listener fires.
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb == THUMB_NONE) {
                    return true;
                }
                // A CANCEL does not apply its position, so the selection stays where the last MOVE
                // left it.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    moveThumb(event.getX());
                }
                mPressedThumb = THUMB_NONE;
                setPressed(false);
                if (mRangeFinalValueListener != null) {
                    mRangeFinalValueListener.finalValue(mSelectedMin, mSelectedMax);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(float x) {
        long value = xToValue(x);
        long oldMin = mSelectedMin;
        long oldMax = mSelectedMax;
        if (mPressedThumb == THUMB_MIN) {
            // Clamping against the other thumb keeps min at or below max. With max 40, a drag to
            // value 55 leaves min at 40.
            mSelectedMin = Math.min(value, mSelectedMax);
        } else if (mPressedThumb == THUMB_MAX) {
            mSelectedMax = Math.max(value, mSelectedMin);
        }
        // The view redraws and the listener hears only on a real change, so moves within one value
        // step stay silent.
        if (mSelectedMin != oldMin || mSelectedMax != oldMax) {
            invalidate();
            if (mRangeChangeListener != null) {
                mRangeChangeListener.valueChanged(mSelectedMin, mSelectedMax);
            }
        }
    }

    // The thumbs' centres run from one radius inside the left padding to one radius inside the
    // right padding, so a thumb at either end is drawn whole.
    private float valueToX(long value) {
        float left = getPaddingLeft() + mThumbRadius;
        float right = getWidth() - getPaddingRight() - mThumbRadius;
        // With padding 0, radius 20 and width 240, left is 20 and right is 220, so value 25 maps
        // to 20 + 200 * 25 / 100 = 70.
        return left + (right - left) * (value - MIN_VALUE) / (MAX_VALUE - MIN_VALUE);
    }

    private long xToValue(float x) {
        float left = getPaddingLeft() + mThumbRadius;
        float width = getWidth() - getPaddingRight() - mThumbRadius - left;
        // A view that is not laid out, or is no wider than its padding plus two radii, has no
        // track, so every touch maps to the minimum.
        if (width <= 0) {
            return MIN_VALUE;
        }
        // The same example reversed: x 70 gives (70 - 20) / 200 * 100 = 25. Touches beyond either
        // end clamp to 0 or 100.
        long value = MIN_VALUE + Math.round((x - left) / width * (MAX_VALUE - MIN_VALUE));
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }
}
