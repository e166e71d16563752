package com.master.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
  private static final int DIAL = 0xFF333B45;
  private static final int POINTER = 0xFF4FC3F7;

  private final Context mCtx = RuntimeEnvironment.getApplication();

  private static Bitmap draw(View view, int widthSpec, int heightSpec) {
    view.measure(widthSpec, heightSpec);
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  /** The pixel at this value's angle and this distance from the centre of a 200 x 160 gauge. */
  private static int at(Bitmap gauge, float value, float radius) {
    double angle = Math.toRadians(150 + 2.4 * value);
    return gauge.getPixel((int) Math.round(100 + radius * Math.cos(angle)),
        (int) Math.round(100 + radius * Math.sin(angle)));
  }

  @Test
  public void gaugeDrawsBandsAndPointerWithinRange() {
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
    draw(gauge, unspecified, unspecified);
    assertEquals(100, gauge.getWidth());
    assertEquals(80, gauge.getHeight());

    int width = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
    Bitmap bitmap = draw(gauge, width, View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.AT_MOST));
    assertEquals(0xFFFF0000, at(bitmap, 25, 93));
    assertEquals(0xFFFFFF00, at(bitmap, 65, 93));
    assertEquals(0xFF00FF00, at(bitmap, 90, 93));
    assertEquals(DIAL, at(bitmap, 55, 93));
    assertEquals(POINTER, at(bitmap, 75, 40));
    assertEquals(DIAL, at(bitmap, 100, 40));

    gauge.setValue(500);
    bitmap = draw(gauge, width, View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.AT_MOST));
    assertEquals(POINTER, at(bitmap, 100, 40));
  }

  @Test
  public void chartDrawsABarPerValue() {
    RectangleChartView chart = new RectangleChartView(mCtx);
    chart.setTitle("本月指标");
    chart.setYAxisRange(0, 100);
    chart.setYAxisLabels(5);
    chart.setDataset(new double[] { 100, 30 });
    int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    Bitmap bitmap = draw(chart, unspecified, unspecified);

    assertEquals(2, bars(bitmap, bitmap.getHeight() - 1));
    assertEquals(1, bars(bitmap, bitmap.getHeight() / 2));
  }

  private static int bars(Bitmap chart, int y) {
    int bars = 0;
    for (int x = 1; x < chart.getWidth(); x++) {
      if (chart.getPixel(x, y) == 0xFF4982EA && chart.getPixel(x - 1, y) != 0xFF4982EA) {
        bars++;
      }
    }
    return bars;
  }
}
