/*
 * Draws tags as a vertical stack of horizontally centered text lines whose font size grows with
 * each tag's integer weight. Callers add tags, optionally hide some, then call layoutTags, which
 * turns visible weights into sizes and baselines and clears layoutDone. onDraw paints placed,
 * visible tags only after that, then hides any attached progress bar.
 */
package com.obvovik.visualizations;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class TagCloudView extends View {
  private final int defaultTextSize = 14;
  private int minTextSize = defaultTextSize;
  /**
   * Kept at five times minTextSize; set_minTextSize restores this ratio.
   */
  private int maxTextSize = minTextSize * 5;
  private final int padding = 8;
  private Paint paint = new Paint();
  private int width = -1;
  private int height = -1;
  private int extraSpace;
  private ProgressBar progressBar = null;
  private boolean layoutDone = true;

  private List<Tag> tags = new ArrayList<Tag>();

  private class Tag {
    int weight = 0;
    boolean placed = false;
    boolean hidden = false;
    float textSize;
    float baseline = 0.0f;
    String text = null;
  }

  public TagCloudView(Context context) {
    super(context);
    SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(context);
    paint.setColor(appSettings.getInt("OBVOVIK:tagcloud_color",
        android.graphics.Color.BLUE));
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(2);
    paint.setTypeface(Typeface.SANS_SERIF);
  }
  
  public TagCloudView(Context context, AttributeSet attrs) {
    super(context, attrs);
    SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(context);
    paint.setColor(appSettings.getInt("OBVOVIK:tagcloud_color",
        android.graphics.Color.BLUE));
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(2);
    paint.setTypeface(Typeface.SANS_SERIF);
  }
  
  /**
   * Only clears the flags; layoutTags must run again before restored tags get sizes and positions.
   */
  public void showAll() {
    for (int i = 0; i < tags.size(); i++) {
      tags.get(i).hidden = false;
    }
  }
  
  public void layoutTags(int topOffset, float density) {
    this.width = getWidth();
    this.height = getHeight();
    
    int max = 0;
    int min = Integer.MAX_VALUE;
    // The first baseline starts padding plus topOffset from the top.
    float baseline = padding + topOffset;
    
    for (int i = 0; i < tags.size(); i++) {
      Tag t = tags.get(i);
      if (!t.hidden) {
        if (t.weight < min)
          min = t.weight;
        if (t.weight > max)
          max = t.weight;
      }
    }
    
    // With equal weights w, min becomes w-1, so step is (70-14)/2 = 28 and every tag gets (14 +
    // 2*28) = 70, the largest size.
    if (max == min)
      min -= 1;
    
    // Splits the size range into max-min+1 slots so the heaviest tag reaches maxTextSize. Example:
    // sizes 14..70, weights 1..4 give step 14, weight 1 → 28, weight 4 → 70.
    float step = ((float) maxTextSize - minTextSize) / (max - min + 1);
    
    // Convert weights into text sizes.
    for (int i = 0; i < tags.size(); i++) {
      Tag tag = tags.get(i);
      if (!tag.hidden) {
        // Multiplying by density turns the size into pixels.
        tag.textSize = (minTextSize + (tag.weight - min + 1) * step) * density;
      }
    }
    
    for (int i = 0; i < tags.size(); i++) {
      Tag tag = tags.get(i);
      if (!tag.hidden) {
        // Each visible tag takes a band of its text size plus padding, with its baseline half a
        // size into the band.
        baseline += tag.textSize / 2.0f;
        tag.baseline = baseline;
        baseline += tag.textSize / 2.0f + padding;
        tag.placed = true;
      }
    }
   
    // Half the unused height is added to every baseline, centering the stack vertically;
    // extraSpace / 2 is integer division.
    extraSpace = height - (int)baseline;
    if (extraSpace > 0)
      for (int i = 0; i < tags.size(); i++)
        tags.get(i).baseline += extraSpace / 2;
    
    // Asks for the full stacked height, so a taller cloud can exceed the current view height.
    this.setMinimumHeight((int)baseline);
    layoutDone = false;
  }

  /**
   * idx is the tag's position in insertion order.
   */
  public void setHidden(int idx, boolean value) {
    tags.get(idx).hidden = value;
  }
  
  public void addTag(String txt, int weight) {
    Tag t = new Tag();
    t.text = txt;
    t.weight = weight;

    tags.add(t);
  }

  @Override
  public void onDraw(Canvas canvas) {
    width = getWidth();
    height = getHeight();
    
    if (!layoutDone) {
      for (int i = 0; i < tags.size(); i++) {
        Tag t = tags.get(i);
        if (t.placed && !t.hidden) {
          paint.setTextSize(t.textSize);
          // The text size is set first because measureText depends on it.
          float tx = (width - paint.measureText(t.text)) / 2.0f;

          canvas.drawText(t.text, tx, t.baseline, paint);
        }
      }

      if (progressBar != null) {
        progressBar.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    width = w;
    height = h;
  }
  
  public void setProgressBar(ProgressBar pb) {
    progressBar = pb;
  }
  
  public void set_minTextSize(int size) {
    minTextSize = size;
    maxTextSize = minTextSize * 5;
  }
}
