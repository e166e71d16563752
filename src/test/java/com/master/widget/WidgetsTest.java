/*
 * Renders DashboardView and RectangleChartView into bitmaps with native graphics and checks single
 * pixels. Gauge band and pointer colours are sampled at angles computed from values. Chart bars
 * are counted by their fill colour along a pixel row, and label lines by ink in the left column.
 * Each render runs measure, layout and draw in that order, because the bitmap takes the laid-out
 * size.
 */
package com.master.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.master.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
  /**
   * Expected dial and pointer colours as opaque ARGB ints, compared directly with getPixel
   * results.
   */
  private static final int DIAL = 0xFF333B45;
  private static final int POINTER = 0xFF4FC3F7;

  private final Context mCtx = RuntimeEnvironment.getApplication();

  /**
   * Measures with the given specs, lays the view out at its measured size and draws it into a
   * bitmap of that size. A view measuring zero in either direction would make createBitmap throw.
   */
  private static Bitmap draw(View view, int widthSpec, int heightSpec) {
    view.measure(widthSpec, heightSpec);
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  /** The pixel at this value's angle and this distance from the centre of a 200 x 160 gauge. */
  private static int at(Bitmap gauge, float value, float radius) {
    // The scale spans 240 degrees, starting at 150 degrees, at 2.4 per unit for a 0 to 100 range.
    // Value 25 gives 210 degrees. The centre is (100, 100), with y pointing down.
    double angle = Math.toRadians(150 + 2.4 * value);
    return gauge.getPixel((int) Math.round(100 + radius * Math.cos(angle)),
        (int) Math.round(100 + radius * Math.sin(angle)));
  }

  @Test
  public void gaugeDrawsBandsAndPointerWithinRange() {
    // Red 0–50, yellow 60–70 and green 80–100 leave gaps at 50–60 and 70–80, and 55 probes one of
    // those gaps.
    DashboardView gauge = new DashboardView(mCtx, null);
    gauge.setPointer(R.drawable.mid_gauge_pin);
    gauge.setTitle(R.string.salesSKURate);
    gauge.setValueRange(0, 100);
    gauge.setGraduationNum(10);
    gauge.setTextSize(9);
    gauge.setRedRange(0, 50);
    gauge.setYellowRange(60, 70);
    gauge.setGreenRange(80, 100);
    gauge.setValue(75);

    int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    // With no constraint the gauge measures 100 by 80, the same 5:4 ratio as the 200 by 160 size
    // drawn next.
    draw(gauge, unspecified, unspecified);
    assertEquals(100, gauge.getWidth());
    assertEquals(80, gauge.getHeight());

    int width = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
    Bitmap bitmap = draw(gauge, width, View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.AT_MOST));
    // Radius 93 samples the band ring and radius 40 the pointer. The pointer sits at 75, and value
    // 100 at radius 40 shows bare dial.
    assertEquals(0xFFFF0000, at(bitmap, 25, 93));
    assertEquals(0xFFFFFF00, at(bitmap, 65, 93));
    assertEquals(0xFF00FF00, at(bitmap, 90, 93));
    assertEquals(DIAL, at(bitmap, 55, 93));
    assertEquals(POINTER, at(bitmap, 75, 40));
    assertEquals(DIAL, at(bitmap, 100, 40));

    // 500 lies beyond the range, and the pointer must stop at the maximum, 150 + 240 = 390
    // degrees.
    gauge.setValue(500);
    bitmap = draw(gauge, width, View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.AT_MOST));
    assertEquals(POINTER, at(bitmap, 100, 40));
  }

  @Test
  public void chartDrawsABarPerValue() {
    RectangleChartView chart = chart(0, 5);
    chart.setDataset(new double[] { 100, 30 });
    int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    Bitmap bitmap = draw(chart, unspecified, unspecified);

    // The bottom pixel row crosses both bars, while at half height only the taller bar, for 100,
    // is crossed.
    assertEquals(2, bars(bitmap, bitmap.getHeight() - 1));
    assertEquals(1, bars(bitmap, bitmap.getHeight() / 2));
  }

  @Test
  public void chartLabelsSpanItsRangeAtAnyHeight() throws InterruptedException {
    int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    int exact = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
    // an exact height places the title as a measured one does
    Bitmap measured = draw(chart(0, 5), unspecified, unspecified);
    Bitmap fixed = draw(chart(0, 5), unspecified, exact);
    // Only the top 20 pixel rows, where the title is drawn, are compared.
    assertTrue(Bitmap.createBitmap(measured, 0, 0, measured.getWidth(), 20)
        .sameAs(Bitmap.createBitmap(fixed, 0, 0, fixed.getWidth(), 20)));

    // labels run from 100 down to a raised minimum, and bars rise from it
    Bitmap raised = draw(chart(50, 5), unspecified, exact);
    // A minimum of 50 with 5 label steps gives six label lines.
    assertEquals(6, labels(raised));
    assertEquals(1, bars(raised, 150));
    // no label count yet, and more labels than values
    draw(chart(0, 0), unspecified, exact);
    // The 200-label case runs on a daemon thread with a ten-second limit, so drawing that never
    // ends fails the assertion instead of hanging the run.
    Thread drawing = new Thread(() -> draw(chart(0, 200), unspecified, exact));
    drawing.setDaemon(true);
    drawing.start();
    drawing.join(10000);
    assertFalse(drawing.isAlive());
  }

  private RectangleChartView chart(int min, int labels) {
    RectangleChartView chart = new RectangleChartView(mCtx);
    chart.setTitle("Target");
    chart.setYAxisRange(min, 100);
    chart.setYAxisLabels(labels);
    chart.setDataset(new double[] { 100, 75 });
    return chart;
  }

  /** The rows of text in the label column, below the title. */
  private static int labels(Bitmap chart) {
    int labels = 0;
    boolean inLabel = false;
    // Starts at y 25 to skip the title. Each change from a blank row to an inked row in the
    // leftmost 20 columns counts one label line.
    for (int y = 25; y < chart.getHeight(); y++) {
      boolean ink = false;
      for (int x = 0; x < 20; x++) {
        ink |= Color.alpha(chart.getPixel(x, y)) != 0;
      }
      if (ink && !inLabel) {
        labels++;
      }
      inLabel = ink;
    }
    return labels;
  }

  private static int bars(Bitmap chart, int y) {
    int bars = 0;
    for (int x = 1; x < chart.getWidth(); x++) {
      // A bar is counted where its colour begins after a pixel of another colour. The scan starts
      // at x 1, so a bar touching the left edge is not counted.
      if (chart.getPixel(x, y) == 0xFF4982EA && chart.getPixel(x - 1, y) != 0xFF4982EA) {
        bars++;
      }
    }
    return bars;
  }
}
