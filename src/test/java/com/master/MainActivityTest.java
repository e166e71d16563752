/*
 * Drives MainActivity under Robolectric through AppDriver, which logs in against a test server and
 * returns the activity. Each test then checks what the screen shows: dashboard gauges and charts
 * read by reflection, the report lists, the saved-account menu, the sliding side menus and the
 * exit dialogs. Each test builds its own activity. Order matters in places: values are read only
 * after the loading dialog has closed, and swipes wait for background work to settle.
 */
package com.master;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.master.context.AccountInfo.AccountHelper;
import com.master.context.business.ScrollData;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @After
  public void tearDown() {
    // Runs after every test, including one that failed mid-way, so whatever AppDriver opened is
    // closed before the next test starts.
    AppDriver.closeAll();
  }

  /**
   * Reads the private mValue field of the view with this id by reflection, so the test sees the
   * value the gauge holds rather than anything drawn. The cast fails if the field holds anything
   * but a Float.
   */
  static float gauge(MainActivity main, int id) throws Exception {
    return (Float) AppDriver.field(main.findViewById(id), "mValue");
  }

  /**
   * Reads a chart view's mDataset field by reflection in the same way and returns the array the
   * view holds.
   */
  private static double[] chart(MainActivity main, int id) throws Exception {
    return (double[]) AppDriver.field(main.findViewById(id), "mDataset");
  }

  /**
   * Logs in to two suites in turn on the same server. The activity returned comes from the second
   * login, so account 002 is current and both accounts are saved.
   */
  private static MainActivity loginTwoAccounts() throws Exception {
    AppDriver.login(AppDriver.server(), "001", "admin", "admin123");
    return AppDriver.login(AppDriver.server(), "002", "li", "li2026");
  }

  @Test
  public void dashboardShowsTheSuitesFigures() throws Exception {
    MainActivity main = AppDriver.login(AppDriver.server(), "001", "admin", "admin123");

    // A tolerance of 0.001 absorbs float rounding of decimal figures such as 78.4, which has no
    // exact binary form.
    assertEquals(78.4f, gauge(main, R.id.dashboardSalesSKURate), 0.001f);
    assertEquals(45.2f, gauge(main, R.id.dashboardSoldOutRate), 0.001f);
    assertEquals(3.6f, gauge(main, R.id.dashboardInventoryPressure), 0.001f);
    assertEquals(120.5f, gauge(main, R.id.dashboardPurchaseSalesRate), 0.001f);
    assertEquals(22.1f, gauge(main, R.id.dashboardOldStorageRate), 0.001f);
    assertArrayEquals(new double[] { 82, 67, 91, 54, 73 }, chart(main, R.id.currentTargetView), 0);
    assertArrayEquals(new double[] { 88, 76, 95, 69, 80 }, chart(main, R.id.recentlyTargetView), 0);
    ListView scroll = (ListView) main.findViewById(R.id.scrollDataListView);
    assertEquals(4, scroll.getCount());
    // Only the first row's value is checked. A successful load gives four rows, while a failed one
    // leaves six.
    assertEquals("¥128,560", ((ScrollData) scroll.getItemAtPosition(0)).value);
  }

  /**
   * Logs in with a wrong password against each server. Both failures must leave the dashboard
   * exactly as it starts.
   */
  @Test
  public void failedRequestsKeepTheStartValuesAndCloseTheDialog() throws Exception {
    // refused by the server, then no server at all
    for (String server : new String[] { AppDriver.server(), "localhost:1" }) {
      MainActivity main = AppDriver.login(server, "001", "admin", "wrong");
      assertEquals(0f, gauge(main, R.id.dashboardInventoryPressure), 0);
      // new double[5] is five zeros, the chart's content before any data arrives.
      assertArrayEquals(new double[5], chart(main, R.id.currentTargetView), 0);
      assertEquals(6, ((ListView) main.findViewById(R.id.scrollDataListView)).getCount());
    }
  }

  /**
   * A new latest dialog is taken as the sign that a reload started, because the test compares
   * dialog identities before and after each event.
   */
  @Test
  public void shakeReloadsOnlyWhileResumed() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // Waits for the load started by setup to finish, so the dialog it showed becomes the baseline
    // for comparison.
    AppDriver.waitForDialogClosed();
    Dialog loaded = ShadowDialog.getLatestDialog();

    // gravity alone is no shake
    shadowOf(sensors).sendSensorEventToListeners(accelerometer(9.8f, 2));
    assertSame(loaded, ShadowDialog.getLatestDialog());

    // An x of 25 with z at 9.8 is far above gravity alone. Timestamps rise between events (2, 3
    // and 5 seconds), so each event is newer than the last.
    shadowOf(sensors).sendSensorEventToListeners(accelerometer(25, 3));
    Dialog reloading = ShadowDialog.getLatestDialog();
    assertNotSame(loaded, reloading);
    AppDriver.waitForDialogClosed();

    // Once paused, the activity must not react, so the same strong event leaves the reloading
    // dialog as the latest one.
    controller.pause();
    shadowOf(sensors).sendSensorEventToListeners(accelerometer(25, 5));
    assertSame(reloading, ShadowDialog.getLatestDialog());
  }

  /**
   * Builds an accelerometer event with the given x, no y, and z fixed at 9.8. The timestamp is in
   * nanoseconds, so second 2 becomes 2,000,000,000.
   */
  private static SensorEvent accelerometer(float x, int second) {
    return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        .setValues(new float[] { x, 0, 9.8f }).setTimestamp(second * 1000000000L).build();
  }

  /**
   * Taps each category button with a drag from x 10 to x 10 at y 10, which has zero length. The
   * first string of each expected row is the report title, and the rest are the list entries in
   * order.
   */
  @Test
  public void categoryButtonsListTheirReports() throws Exception {
    MainActivity main = AppDriver.login(AppDriver.server(), "001", "admin", "admin123");
    ListView reports = (ListView) main.findViewById(R.id.listViewReport);
    int[] buttons = { R.id.btnPurchase, R.id.btnSale, R.id.btnInventory, R.id.btnFinancial };
    String[][] expected = { { "采购报表", "采购订单汇总" }, { "销售报表", "销售日报", "门店销售排行" },
        { "库存报表", "库存结构分析" }, { "财务报表", "应收账款" } };
    for (int i = 0; i < buttons.length; i++) {
      AppDriver.drag(main.findViewById(buttons[i]), 10, 10, 10);
      assertEquals(expected[i][0],
          ((TextView) main.findViewById(R.id.textViewReportTitle)).getText().toString());
      assertEquals(expected[i].length - 1, reports.getCount());
      for (int j = 1; j < expected[i].length; j++) {
        // Builds each row fresh through the adapter rather than reading list children, so rows are
        // checked even when the list has not laid them out.
        TextView row = (TextView) reports.getAdapter().getView(j - 1, null, reports);
        assertEquals(expected[i][j], row.getText().toString());
      }
    }
  }

  /**
   * Two routes open a report. The fourth scroll-data row puts its path in the urlpath extra, and a
   * report-list row's intent is fed to a real DetailActivity.
   */
  @Test
  public void reportRowOpensItsPageOfTheServer() throws Exception {
    MainActivity main = AppDriver.login(AppDriver.server(), "001", "admin", "admin123");
    shadowOf((ListView) main.findViewById(R.id.scrollDataListView)).performItemClick(3);
    assertEquals("/report/receivables",
        shadowOf(main).getNextStartedActivity().getStringExtra("urlpath"));

    main.findViewById(R.id.btnPurchase).performClick();
    shadowOf((ListView) main.findViewById(R.id.listViewReport)).performItemClick(0);
    Intent intent = shadowOf(main).getNextStartedActivity();
    DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();

    // The WebView is expected as the first child of the activity's content frame.
    ViewGroup content = (ViewGroup) detail.findViewById(android.R.id.content);
    ShadowWebView web = shadowOf((WebView) content.getChildAt(0));
    // Fetches the URL the WebView last loaded and replays its extra HTTP headers on the request,
    // so the server gets the same headers. The body must contain the report's heading.
    URLConnection page = new URL(web.getLastLoadedUrl()).openConnection();
    for (Map.Entry<String, String> header : web.getLastAdditionalHttpHeaders().entrySet()) {
      page.setRequestProperty(header.getKey(), header.getValue());
    }
    try (InputStream in = page.getInputStream()) {
      assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>采购订单汇总</h1>"));
    }
  }

  @Test
  public void leftMenuListsTheSavedAccounts() throws Exception {
    MainActivity main = loginTwoAccounts();
    ListView accounts = (ListView) main.findViewById(R.id.listViewAccountList);
    assertEquals(2, accounts.getCount());
    // Row 0 shows the second login, 002. The server line shows the host string exactly as it was
    // passed to login.
    View row = accounts.getAdapter().getView(0, null, accounts);
    String[] expected = { "账户名称: 账户002", "服务器: " + AppDriver.server(), "账套: 002", "用户名: li" };
    int[] ids = { R.id.textViewAccountListName, R.id.textViewAccountListServer,
        R.id.textViewAccountListSuite, R.id.textViewAccountListUser };
    for (int i = 0; i < ids.length; i++) {
      assertEquals(expected[i], ((TextView) row.findViewById(ids[i])).getText().toString());
    }
  }

  @Test
  public void tapOnSavedAccountSwitchesToIt() throws Exception {
    MainActivity main = loginTwoAccounts();
    View content = main.findViewById(R.id.content);
    // Drags right from x 20 to 220 at y 100, which opens the left menu before the switch.
    AppDriver.drag(content, 20, 220, 100);
    assertTrue(content.getTranslationX() > 0);

    // Row 1 is account 001. Picking it must slide the content back at once and reload, after which
    // that suite's inventory pressure of 3.6 shows.
    shadowOf((ListView) main.findViewById(R.id.listViewAccountList)).performItemClick(1);
    assertEquals(0, content.getTranslationX(), 0);
    AppDriver.waitForDialogClosed();
    assertEquals(3.6f, gauge(main, R.id.dashboardInventoryPressure), 0.001f);
  }

  /**
   * Swipes left to show row 0's delete button, right to hide it, then left to show it again.
   * Clicking delete must remove account 002 from both the list and stored history, which a fresh
   * MainActivity reads back.
   */
  @Test
  public void swipedAccountIsDeletedForGood() throws Exception {
    MainActivity main = loginTwoAccounts();
    ListView accounts = (ListView) main.findViewById(R.id.listViewAccountList);
    ImageButton delete = (ImageButton) accounts.getChildAt(0).findViewById(R.id.btnAccountListDelete);
    // Half the row height keeps every drag on row 0.
    float y = accounts.getChildAt(0).getHeight() / 2;

    AppDriver.drag(accounts, 200, 100, y);
    // The next swipe is sent only after the task flag reads false, so it is not sent while the
    // show/hide task is still running.
    AppDriver.waitFor(() -> delete.getVisibility() == View.VISIBLE && !buttonTaskRunning());
    AppDriver.drag(accounts, 100, 200, y);
    AppDriver.waitFor(() -> delete.getVisibility() == View.GONE);
    AppDriver.drag(accounts, 200, 100, y);
    AppDriver.waitFor(() -> delete.getVisibility() == View.VISIBLE);
    delete.performClick();

    assertEquals(1, accounts.getCount());
    assertEquals("001", AccountHelper.getHistoryAccountList(main).get(0).getAccountSuite());
    MainActivity restarted = AppDriver.open(new Intent(main, MainActivity.class));
    assertEquals(1, ((ListView) restarted.findViewById(R.id.listViewAccountList)).getCount());
  }

  /**
   * Reads the static mTaskIsRunning flag of the nested ShowHideButtonTask by reflection;
   * getBoolean(null) works only for a static field. Any lookup failure becomes an AssertionError,
   * so the wait ends with a failure.
   */
  private static boolean buttonTaskRunning() {
    try {
      java.lang.reflect.Field running =
          Class.forName("com.master.MainActivity$ShowHideButtonTask").getDeclaredField("mTaskIsRunning");
      running.setAccessible(true);
      return running.getBoolean(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Opens MainActivity without logging in. Dragging right on the content shifts it by exactly the
   * left menu's width, and dragging left returns it and hides the menu. A left drag starting on
   * the scroll list shifts the content by minus the right menu's width, and a right drag starting
   * on a button closes that menu.
   */
  @Test
  public void dragsSlideTheMenusInAndOut() throws Exception {
    MainActivity main = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    View content = main.findViewById(R.id.content);
    View left = main.findViewById(R.id.left_menu);
    View right = main.findViewById(R.id.right_menu);

    AppDriver.drag(content, 20, 220, 100);
    assertEquals(left.getWidth(), content.getTranslationX(), 0);
    assertEquals(View.VISIBLE, left.getVisibility());
    AppDriver.drag(content, 300, 100, 100);
    assertEquals(0, content.getTranslationX(), 0);
    assertEquals(View.INVISIBLE, left.getVisibility());

    AppDriver.drag(main.findViewById(R.id.scrollDataListView), 220, 20, 10);
    assertEquals(-right.getWidth(), content.getTranslationX(), 0);
    assertEquals(View.VISIBLE, right.getVisibility());
    AppDriver.drag(main.findViewById(R.id.btnSale), 20, 220, 10);
    assertEquals(0, content.getTranslationX(), 0);
    // the drag that started on the button is no click
    assertEquals(main.getString(R.string.reports),
        ((TextView) main.findViewById(R.id.textViewReportTitle)).getText().toString());
  }

  /**
   * The back press and item 1 of the two-item long-press menu both lead to the exit confirmation.
   * Idling the main looper runs posted work before isFinishing is read. Item 0 opens no new
   * dialog, the negative button keeps the activity, and the positive button finishes it.
   */
  @Test
  public void exitAsksFirst() throws Exception {
    MainActivity main = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    main.onBackPressed();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(main.getString(R.string.exitConfirmDialogTitle), shadowOf(confirm).getTitle());
    confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(main.isFinishing());

    main.findViewById(R.id.content).performLongClick();
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(2, menu.getListView().getCount());
    shadowOf(menu).clickOnItem(0);
    assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());

    main.findViewById(R.id.content).performLongClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(main.isFinishing());
  }
}
