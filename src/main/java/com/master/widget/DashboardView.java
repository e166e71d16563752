package com.master.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A gauge: a dial over 240 degrees with red, yellow and green bands, graduations with their value
 * labels, a title and the pointer image turned to the value. A value in no band has no colour.
 * Only setValue redraws; the other setters take effect on the next draw.
 */
public class DashboardView extends View {

	private static final int DEFAULT_SIZE = 100;
	private static final int PADDING = 4;
	private static final float START_ANGLE = 150;
	private static final float SWEEP_ANGLE = 240;
	private static final int BAND_WIDTH = 6;
	private static final int GRADUATION_LENGTH = 5;

	private Paint mDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mGraduationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint mLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private RectF mBandOval = new RectF();

	private Drawable mPointer;
	private String mTitle;
	private float mValue;
	private int mMinValue;
	private int mMaxValue;
	private int mGraduationNum;
	private boolean mGraduationGap;
	private int mRedRange[];
	private int mYellowRange[];
	private int mGreenRange[];

	private float mDensity;

	public DashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;

		mDialPaint.setColor(0xFF333B45);
		mBandPaint.setStyle(Paint.Style.STROKE);
		mBandPaint.setStrokeWidth(BAND_WIDTH * mDensity);
		mGraduationPaint.setColor(Color.WHITE);
		mGraduationPaint.setStrokeWidth(mDensity);
		mLabelPaint.setColor(Color.WHITE);
		mLabelPaint.setTextAlign(Paint.Align.CENTER);
		mTitlePaint.setColor(Color.WHITE);
		mTitlePaint.setTextAlign(Paint.Align.CENTER);
		mTitlePaint.setTextSize(12 * mDensity);
	}

	public void setPointer(int drawableId) {
		mPointer = getResources().getDrawable(drawableId);
	}

	public void setTitle(int stringId) {
		mTitle = getResources().getString(stringId);
	}

	public void setValue(float value) {
		mValue = value;
		invalidate();
	}

	public void setValueRange(int min, int max) {
		mMinValue = min;
		mMaxValue = max;
	}

	public void setGraduationNum(int n) {
		mGraduationNum = n;
	}

	public void setTextSize(int size) {
		mLabelPaint.setTextSize(size * mDensity);
	}

	/** Labels only every other graduation, leaving a gap between the labels. */
	public void setGraduationGap(boolean gap) {
		mGraduationGap = gap;
	}

	public void setRedRange(int from, int to) {
		mRedRange = new int[] { from, to };
	}

	public void setYellowRange(int from, int to) {
		mYellowRange = new int[] { from, to };
	}

	public void setGreenRange(int from, int to) {
		mGreenRange = new int[] { from, to };
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a size from the layout the gauge takes its default width; the height follows it.
		int width = resolveSize((int) (DEFAULT_SIZE * mDensity), widthMeasureSpec);
		setMeasuredDimension(width, resolveSize(width * 4 / 5, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The dial's open bottom takes less height than its top, so a height of 4/5 the width fits.
		float radius = Math.min(getWidth(), getHeight() * 5 / 4f) / 2 - PADDING * mDensity;
		float centerX = getWidth() / 2f;
		float centerY = PADDING * mDensity + radius;
		canvas.drawCircle(centerX, centerY, radius, mDialPaint);

		float bandRadius = radius - BAND_WIDTH * mDensity / 2;
		mBandOval.set(centerX - bandRadius, centerY - bandRadius, centerX + bandRadius,
				centerY + bandRadius);
		drawBand(canvas, mRedRange, Color.RED);
		drawBand(canvas, mYellowRange, Color.YELLOW);
		drawBand(canvas, mGreenRange, Color.GREEN);

		float outer = radius - BAND_WIDTH * mDensity;
		float inner = outer - GRADUATION_LENGTH * mDensity;
		float labelRadius = inner - mLabelPaint.getTextSize();
		for (int i = 0; i <= mGraduationNum; i++) {
			double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / mGraduationNum);
			float cos = (float) Math.cos(angle);
			float sin = (float) Math.sin(angle);
			canvas.drawLine(centerX + outer * cos, centerY + outer * sin, centerX + inner * cos,
					centerY + inner * sin, mGraduationPaint);
			if (!mGraduationGap || i % 2 == 0) {
				String label = String.valueOf(mMinValue + (mMaxValue - mMinValue) * i / mGraduationNum);
				// drawText takes the baseline, so the label is lowered by a third of its size to centre it.
				canvas.drawText(label, centerX + labelRadius * cos,
						centerY + labelRadius * sin + mLabelPaint.getTextSize() / 3, mLabelPaint);
			}
		}

		if (mTitle != null) {
			canvas.drawText(mTitle, centerX, centerY + radius * 0.6f, mTitlePaint);
		}

		if (mPointer != null) {
			// The pointer image points up from its bottom centre, which stays on the dial's centre.
			float length = radius * 0.8f;
			int halfWidth = (int) (length * mPointer.getIntrinsicWidth()
					/ mPointer.getIntrinsicHeight() / 2);
			mPointer.setBounds((int) centerX - halfWidth, (int) (centerY - length),
					(int) centerX + halfWidth, (int) centerY);
			float value = Math.max(mMinValue, Math.min(mMaxValue, mValue));
			canvas.save();
			canvas.rotate(angleOf(value) + 90, centerX, centerY);
			mPointer.draw(canvas);
			canvas.restore();
		}
	}

	private float angleOf(float value) {
		return START_ANGLE + SWEEP_ANGLE * (value - mMinValue) / (mMaxValue - mMinValue);
	}

	private void drawBand(Canvas canvas, int range[], int color) {
		if (range != null) {
			mBandPaint.setColor(color);
			canvas.drawArc(mBandOval, angleOf(range[0]), angleOf(range[1]) - angleOf(range[0]), false,
					mBandPaint);
		}
	}
}
