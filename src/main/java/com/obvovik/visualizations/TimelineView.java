/*
 * Plots up to two time series as line paths on a custom view, with an optional dashed threshold
 * line and a dashed quarter grid. A caller sets a series' value and time range, which turns the
 * current view size into X and Y scales and clears that series' path, then adds points one by one.
 * The threshold and grid are placed from the main range and the view size, so they must be added
 * after setMainRange, which clears them. onDraw strokes only the paths that are non-empty, using
 * the size fields that onSizeChanged and onDraw keep current.
 */
package com.obvovik.visualizations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class TimelineView extends View {
	
	private Paint mainPaint = new Paint();
	private Paint secondaryPaint = new Paint();
	private Paint thresholdPaint = new Paint();
	private Paint gridPaint = new Paint();
	private Path mainPath = new Path();
	private Path secondaryPath = new Path();
	private Path thresholdPath = new Path();
	private Path gridPath = new Path();

	/**
	 * Timestamp of each series that is placed at x=0; only a point with exactly this timestamp
	 * starts that series' line.
	 */
	private long mainStart;
	private long secondaryStart;

	private float mainXScale;
	private float mainYScale;
	private float mainMax;
	private float secondaryXScale;
	private float secondaryYScale;
	private float secondaryMax;
	
	/**
	 * Stays -1 until onSizeChanged or onDraw stores the real size; a range setter called before
	 * then scales by -1.
	 */
	private int viewWidth = -1;
	private int viewHeight = -1;
	
	/**
	 * While false, every onDraw copies getWidth and getHeight into the size fields.
	 */
	private boolean sizeKnown = false;
	
	private ProgressBar progressBar = null;
	
	public TimelineView(Context context) {
		super(context);
		
		// build default paints
		mainPaint.setColor(Color.GREEN); 
		mainPaint.setStyle(Paint.Style.STROKE);
		mainPaint.setStrokeWidth(2);
		
		secondaryPaint.setColor(Color.YELLOW); 
		secondaryPaint.setStyle(Paint.Style.STROKE);
		secondaryPaint.setStrokeWidth(2);
		
		thresholdPaint.setColor(Color.RED);
		thresholdPaint.setStyle(Paint.Style.STROKE);
		thresholdPaint.setStrokeWidth(2);
		// Dashes of 10 px with 20 px gaps; the grid below uses 5 and 10 with a 1 px stroke.
		thresholdPaint.setPathEffect(new DashPathEffect(new float[] { 10.f, 20.f }, 0.f));					
		
		gridPaint.setColor(Color.WHITE);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1);
		gridPaint.setPathEffect(new DashPathEffect(new float[] { 5.f, 10.f }, 0.f));
	}

	public TimelineView(Context context, AttributeSet attr) {
		super(context, attr);

		// build default paints
		mainPaint.setColor(Color.GREEN); 
		mainPaint.setStyle(Paint.Style.STROKE);
		mainPaint.setStrokeWidth(2);
		
		secondaryPaint.setColor(Color.YELLOW); 
		secondaryPaint.setStyle(Paint.Style.STROKE);
		secondaryPaint.setStrokeWidth(2);
		
		thresholdPaint.setColor(Color.RED);
		thresholdPaint.setStyle(Paint.Style.STROKE);
		thresholdPaint.setStrokeWidth(2);
		thresholdPaint.setPathEffect(new DashPathEffect(new float[] { 10.f, 20.f }, 0.f));					
		
		gridPaint.setColor(Color.WHITE);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1);
		gridPaint.setPathEffect(new DashPathEffect(new float[] { 5.f, 10.f }, 0.f));
	}
	
	/**
	 * Heights are divided as ints, so with height 201 the rows sit at 50, 100 and 150, while
	 * column positions use float division. Lines are appended, so call this once after each
	 * setMainRange.
	 */
	public void buildGrid()
	{
		gridPath.moveTo(0, viewHeight/4);
		gridPath.lineTo(viewWidth, viewHeight/4);
		
		gridPath.moveTo(0, viewHeight/2);
		gridPath.lineTo(viewWidth, viewHeight/2);
		
		gridPath.moveTo(0, viewHeight/4 * 3);
		gridPath.lineTo(viewWidth, viewHeight/4 * 3);
		
		gridPath.moveTo(viewWidth/4.0f, 0);
		gridPath.lineTo(viewWidth/4.0f, viewHeight);
		
		gridPath.moveTo(viewWidth/2.0f, 0);
		gridPath.lineTo(viewWidth/2.0f, viewHeight);
		
		gridPath.moveTo(viewWidth/4.0f*3.0f, 0);
		gridPath.lineTo(viewWidth/4.0f*3.0f, viewHeight);
	}
	
	/**
	 * With max 100 and Y scale 2, a val of 75 lands at y=50; each call appends another line.
	 */
	public void addThresholdLine(float val) {
		
		thresholdPath.moveTo(0, (mainMax - (val)) * mainYScale);
		thresholdPath.lineTo(viewWidth, (mainMax - (val)) * mainYScale);
	}

	public void setMainRange(float min, float max, long start, long end) {
		
		mainMax = max;
		mainStart = start;

		// The scales use the current view size, so call this after layout, because the default
		// size is -1. With width 400 and a range of 1000 ms, the X scale is 0.4, so a point 500 ms
		// after start lands at x=200.
		// A range of no length gives the scale 0, which addMainPoint draws as a full-width line.
		mainXScale = end == start ? 0 : (float)viewWidth / (end - start);
		// Y is flipped: (max - value) * scale puts max at y=0 and min at the bottom edge. With min
		// 0, max 100 and height 200, a value of 25 lands at y=150. Equal min and max give y=0.
		mainYScale = max == min ? 0 : viewHeight / (max - min);

		// Threshold and grid positions come from this range and size, so they are cleared along
		// with the main line.
		mainPath.reset();
		thresholdPath.reset();
		gridPath.reset();
	}

	/**
	 * The first point must carry mainStart, since only that point begins the line with moveTo;
	 * every other timestamp extends the line with lineTo, so points are joined in the order they
	 * are added, not sorted by time.
	 */
	public void addMainPoint(long timestamp, float value) {
		float xPos = (timestamp - mainStart) * mainXScale;
		if (timestamp == mainStart)
		{
			if (mainXScale != 0)
				mainPath.moveTo(xPos, (mainMax - value) * mainYScale);
			else
			{
				mainPath.moveTo(0, (mainMax - value) * mainYScale);
				mainPath.lineTo(viewWidth, (mainMax - value) * mainYScale);
			}
		}
		else
			mainPath.lineTo(xPos, (mainMax - value) * mainYScale);
	}
	
	/**
	 * Same scaling as setMainRange on separate fields, so the two series keep their own ranges;
	 * the threshold and grid are left alone.
	 */
	public void setSecondaryRange(float min, float max, long start, long end) {
		
		secondaryMax = max;
		secondaryStart = start;

		secondaryXScale = end == start ? 0 : (float)viewWidth / (end - start);
		secondaryYScale = max == min ? 0 : viewHeight / (max - min);

		secondaryPath.reset();
	}
	
	public void addSecondaryPoint(long timestamp, float value) {
		float xPos = (timestamp - secondaryStart) * secondaryXScale;
		if (timestamp == secondaryStart)
		{
			if (secondaryXScale != 0)
				secondaryPath.moveTo(xPos, (secondaryMax - value) * secondaryYScale);
			else
			{
				secondaryPath.moveTo(0, (secondaryMax - value) * secondaryYScale);
				secondaryPath.lineTo(viewWidth, (secondaryMax - value) * secondaryYScale);
			}
		}
		else
			secondaryPath.lineTo(xPos, (secondaryMax - value) * secondaryYScale);
	}


	@Override
	public void onDraw(Canvas canvas) {
		
		if (!sizeKnown)
		{
			viewWidth = getWidth();
			viewHeight = getHeight();
		}
		
		// Drawn in this order, so the threshold and grid lie over both series.
		if (!mainPath.isEmpty())
			canvas.drawPath(mainPath, mainPaint);	

		if (!secondaryPath.isEmpty())
			canvas.drawPath(secondaryPath, secondaryPaint);	

		if (!thresholdPath.isEmpty())
			canvas.drawPath(thresholdPath, thresholdPaint);	
		
		if (!gridPath.isEmpty())
			canvas.drawPath(gridPath, gridPaint);
		
		if (progressBar != null)
			progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Only the size fields change; existing paths and scales keep the old size until a range
		// setter runs again.
		viewWidth = w;
		viewHeight = h;
	}

	public void setMainColor(int color) {
		mainPaint.setColor(color);
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	
	public void setSecondaryColor(int color) {
		secondaryPaint.setColor(color);
	}
}
