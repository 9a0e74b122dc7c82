/*
 * SeekBar laid out and drawn with width and height swapped, so it runs bottom to top. Touch moves
 * are mapped from Y position to progress by this class rather than by SeekBar. The change listener
 * is kept in its own field and called by hand. lastProgress stops a repeated onProgressChanged for
 * an unchanged value, both from touch and from setProgressAndThumb.
 */
package com.obvovik.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar that is draw vertically instead of horizontally.
 */
public class VerticalSeekBar extends SeekBar {

  private OnSeekBarChangeListener changeListener;
  private int                     lastProgress = 0;

  public VerticalSeekBar(Context context) {
    super(context);
  }

  public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public VerticalSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public synchronized int getMaximum() {
    return getMax();
  }

  @Override protected void onDraw(Canvas canvas) {
    // Rotating by -90 degrees and then shifting by the height puts the horizontally drawn bar
    // inside the view's bounds.
    canvas.rotate(-90);
    canvas.translate(-getHeight(), 0);
    super.onDraw(canvas);
  }

  @Override protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The parent measures with swapped specs, and the result is swapped back, so the view gets the
    // rotated size.
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // SeekBar lays out its track with swapped dimensions to match the rotated drawing.
    super.onSizeChanged(h, w, oldh, oldw);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) {
      return false;
    }

    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      changeListener.onStartTrackingTouch(this);
      break;
    case MotionEvent.ACTION_MOVE:
      super.onTouchEvent(event);

      // Scale and clamp progress to max and min
      int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
      if (progress < 0) {
        progress = 0;
      }
      if (progress > getMax()) {
        progress = getMax();
      }

      // Update changes
      setProgress(progress);
      if (progress != lastProgress) {
        lastProgress = progress;
        changeListener.onProgressChanged(this, progress, true);
      }
      // Repeats the swapped size pass so the thumb is placed for the new progress.
      onSizeChanged(getWidth(), getHeight(), 0, 0);
      break;
    case MotionEvent.ACTION_UP:
      changeListener.onStopTrackingTouch(this);
      setPressed(false);
      setSelected(false);
      return true;
    case MotionEvent.ACTION_CANCEL:
      super.onTouchEvent(event);
      setPressed(false);
      setSelected(false);
      return true;
    default:
      return true;
    }
    setPressed(true);
    setSelected(true);
    return true;
  }

  public synchronized void setMaximum(int maximum) {
    setMax(maximum);
  }

  @Override public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
    // The listener is not passed to SeekBar, so only this class's manual calls reach it; it must
    // be set before touches or setProgressAndThumb.
    changeListener = listener;
  }

  public synchronized void setProgressAndThumb(int progress) {
    setProgress(progress);
    onSizeChanged(getWidth(), getHeight(), 0, 0);
    if (progress != lastProgress) {
      lastProgress = progress;
      // Reported with fromUser false, since the change was made in code.
      changeListener.onProgressChanged(this, progress, false);
    }
  }
}
