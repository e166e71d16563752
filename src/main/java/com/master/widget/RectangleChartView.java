/*
 * A custom Android view that draws a bar chart: an optional centered title, a column of
 * right-aligned integer labels counting down from the y-axis maximum, and a row of fixed-width
 * bars rising from the bottom edge. Callers set the title, range and label count through setters,
 * then pass values with setDataset, which alone requests layout and redraw. Both constructors run
 * initView, which scales spacing constants by screen density and sets paint colors and text sizes
 * before any measuring. onMeasure caches the font heights that onDraw later reads, so drawing
 * depends on a prior measure pass.
 */
package com.master.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class RectangleChartView extends View {

	private static final String TAG = RectangleChartView.class.getSimpleName();

	/**
	 * Spacing constants are in dp; initView scales most of them by density into the m-prefixed
	 * fields, while PADDING is always added unscaled.
	 */
	private static final int PADDING = 5;
	private static final int SPACES_BETWEEN_TITLE_AND_LABELS = 5;
	private static final int SPACES_BETWEEN_LABELS = 10;
	private static final int SPACES_BETWEEN_RECTANGLE = 5;
	private static final int RECTANGLE_WIDTH = 10;

	private TextPaint mTitlePaint = new TextPaint();
	private TextPaint mLabelPaint = new TextPaint();
	private Paint mRectanglePaint = new Paint();

	/**
	 * Descent minus ascent. These are set only in onMeasure and reused by onDraw for baselines and
	 * layout.
	 */
	private int mTitleFontHeight;
	private int mLabelFontHeight;

	private String mTitle;
	private int mYAxisMin;
	private int mYAxisMax;
	private int mYAxisLabels;
	private double mDataset[];
	
	private float mDensity;
	private float mSpacesBetweenTitleAndLabels;
	private float mSpacesBetweenLabels;
	private float mSpacesBetweenRectangle;
	private float mRectangleWidth;

	private Context mCtx;

	public RectangleChartView(Context context) {
		super(context);
		mCtx = context;
		initView();
	}

	public RectangleChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;
		initView();
	}

	public void setTitle(int resid) {
		String title = mCtx.getResources().getString(resid);
		setTitle(title);
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setYAxisRange(int min, int max) {
		mYAxisMin = min;
		mYAxisMax = max;
	}

	public void setYAxisLabels(int labels) {
		mYAxisLabels = labels;
	}
	
	/**
	 * Only this setter calls requestLayout, because the number of values changes the wrap-content
	 * width. invalidate then redraws the bars.
	 */
	public void setDataset(double dataset[]) {
		mDataset = dataset;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		if (widthMode == MeasureSpec.EXACTLY) {
			// Must be this size
			width = widthSize;
		} else {

			int datasetCount = (mDataset != null) ? mDataset.length : 0;
			// Without an exact width, the view uses the wider of the bar row and the title, plus
			// the max label's text width and unscaled label spacing. For example, 4 bars at
			// density 2 take 4*(20+10)=120 pixels.
			int datasetWidth = (int) (datasetCount * (mRectangleWidth + mSpacesBetweenRectangle));

			int titleTextWidth = (mTitle != null) ? (int) mTitlePaint
					.measureText(mTitle) : 0;

			int labelTextWidth = (int) mLabelPaint.measureText(String
					.valueOf(mYAxisMax));

			if (datasetWidth > titleTextWidth) {
				width = datasetWidth + labelTextWidth + SPACES_BETWEEN_LABELS;
			} else {
				width = titleTextWidth + labelTextWidth + SPACES_BETWEEN_LABELS;
			}
		}

		Paint.FontMetricsInt fm = mLabelPaint.getFontMetricsInt();
		mLabelFontHeight = fm.descent - fm.ascent;

		fm = mTitlePaint.getFontMetricsInt();
		mTitleFontHeight = fm.descent - fm.ascent;

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {

			// Stacks one label line plus spacing per label step, one extra label line, and the
			// title line. The extra line is needed because the label loop draws labels+1 values,
			// for example 100 to 0 in steps of 25.
			float yAxisHeight = mYAxisLabels
					* (mLabelFontHeight + mSpacesBetweenLabels)
					+ mLabelFontHeight
					+ mTitleFontHeight;

			height = (int) (yAxisHeight + (SPACES_BETWEEN_TITLE_AND_LABELS)
					+ PADDING + mSpacesBetweenTitleAndLabels);

		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float startX;
		float startY = 0;

		// draw title
		if (mTitle != null) {
			float titleTextWidth = mTitlePaint.measureText(mTitle);
			startX = (float) (getWidth() / 2) - titleTextWidth / 2;

			startY += mTitleFontHeight + PADDING;
			canvas.drawText(mTitle, startX, startY, mTitlePaint);
		}
		
		// This advances by a title height even when no title is drawn, so the first label baseline
		// always sits at the same offset.
		startY += (mTitleFontHeight + mSpacesBetweenTitleAndLabels);
		
		// spread the labels over the remaining height, but never tighter than the minimum spacing
		float space = (getHeight() - startY - (mLabelFontHeight * mYAxisLabels))
				/ mYAxisLabels;
		float labelSpaces;
		if(space > mSpacesBetweenLabels) {
			labelSpaces = space;
		} else {
			labelSpaces = mSpacesBetweenLabels;
		}

		float maxLabelTextWidth = mLabelPaint.measureText(String
				.valueOf(mYAxisMax));

		// Integer step over the range, so with 0 to 100 and 4 labels the step is 25 and labels 100,
		// 75, 50, 25, 0 are drawn top to bottom; with 3 labels the step is 33 and the last label is
		// 1. The step is at least 1, also before the label count is set.
		int labelStep = Math.max(1, (mYAxisMax - mYAxisMin) / Math.max(1, mYAxisLabels));
		for (int label = mYAxisMax; label >= mYAxisMin; label = label
				- labelStep) {

			String labelText = String.valueOf(label);
			float labelTextWidth = mLabelPaint.measureText(labelText);
			// Right-aligns each label against the width of the max value's text. For example, with
			// max 100, the label 5 starts two digit widths further right.
			startX = PADDING + maxLabelTextWidth - labelTextWidth;

			canvas.drawText(labelText, startX, startY, mLabelPaint);

			startY += (mLabelFontHeight + labelSpaces);
		}

		// draw dataset
		startY = getHeight();
		
		if (mDataset != null) {
			
			// This is the bar scale height: the view height minus the same title, padding and gap
			// offset that precedes the first label.
			float yAxisPixels = getHeight() - PADDING - (mTitleFontHeight * 2) 
					- mSpacesBetweenTitleAndLabels;
			
			// The first bar sits one bar gap to the right of the label column. Each later bar
			// moves by gap plus width.
			float left = PADDING + maxLabelTextWidth + mSpacesBetweenRectangle;

			for (int i = 0; i < mDataset.length; i++) {

				// Bars scale over the range, so with 200 pixels and 0 to 100 a value of 50 is
				// 100 pixels tall; values above max are clipped to full height.
				float pixels = (float) ((mDataset[i] - mYAxisMin)
						* (yAxisPixels / (mYAxisMax - mYAxisMin)));
				if(pixels > yAxisPixels) {
					pixels = yAxisPixels;
				}
				
				canvas.drawRect(left, startY - pixels, left + mRectangleWidth,
						startY, mRectanglePaint);
				
				left += (mSpacesBetweenRectangle + mRectangleWidth);
			}

		}

	}

	/**
	 * Must run before measuring, since onMeasure reads the scaled spacings and text sizes. At
	 * density 2, for example, the 10 dp bar width becomes 20 pixels.
	 */
	private void initView() {
		DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
		mDensity = dm.density;

		mSpacesBetweenTitleAndLabels = SPACES_BETWEEN_TITLE_AND_LABELS * mDensity;
		mSpacesBetweenLabels = SPACES_BETWEEN_LABELS * mDensity;
		mSpacesBetweenRectangle = SPACES_BETWEEN_RECTANGLE * mDensity;
		mRectangleWidth = RECTANGLE_WIDTH * mDensity;

		mTitlePaint.setColor(Color.WHITE);
		mTitlePaint.setTextSize(12 * mDensity);

		mLabelPaint.setColor(Color.WHITE);
		mLabelPaint.setTextSize(10 * mDensity);

		mRectanglePaint.setColor(0xFF4982EA);
	}
	

}
