/*
 * Helpers that run the app in Robolectric against a local report server. server starts a Python
 * script on a free port once per JVM. login and open drive the login form and the dashboard until
 * its progress dialog closes. waitFor polls a condition while running the main looper, so answers
 * posted from the request thread get delivered. closeAll unregisters every dashboard opened so far
 * from the shared PageDataResponse.
 */
package com.master;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.master.net.PageDataResponse;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app in Robolectric against the report server stand-in, as a user would. */
class AppDriver {
  private static String sServer;
  private static List<MainActivity> sOpened = new ArrayList<MainActivity>();

  /** host:port of the stand-in, started once. */
  static String server() throws Exception {
    if (sServer == null) {
      final int port;
      // Binding to port 0 makes the system pick a free port; the socket is closed again so the
      // script can bind to it.
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
      // The script is run from the working directory, and its error output is discarded.
      Process process = new ProcessBuilder("python3", "stubs/report_server.py", String.valueOf(port))
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      // The server process lives for the whole test run and is killed when the JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
      // The server is ready once a connection to its port succeeds.
      waitFor(() -> {
        try (Socket socket = new Socket("localhost", port)) {
          return true;
        } catch (IOException e) {
          return false;
        }
      });
      sServer = "localhost:" + port;
    }
    return sServer;
  }

  /** Fills the login form, opened by New account, taps login and opens the dashboard it starts. */
  static MainActivity login(String server, String suite, String user, String password)
      throws Exception {
    // With autologin false the form shows even when accounts are saved.
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
        new Intent().putExtra("autologin", false)).setup().get();
    // The account name is a fixed prefix followed by the suite, so each suite gets its own name.
    fill(login, "账户" + suite, server, suite, user, password);
    login.findViewById(R.id.btnLogin).performClick();
    // The started intent is the MainActivity one built by LoginActivity.login.
    return open(shadowOf(login).getNextStartedActivity());
  }

  static void fill(Activity login, String... texts) {
    int[] ids = { R.id.editTextAccountName, R.id.editTextServer, R.id.editTextAccountSuite,
        R.id.editTextUserName, R.id.editTextPassword };
    for (int i = 0; i < ids.length; i++) {
      ((EditText) login.findViewById(ids[i])).setText(texts[i]);
    }
  }

  /** Starts the dashboard and waits until its progress dialog closes. */
  static MainActivity open(Intent intent) throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    // Recorded so that closeAll can unregister it.
    sOpened.add(main);
    waitForDialogClosed();
    return main;
  }

  static void waitForDialogClosed() throws Exception {
    // Takes the most recent dialog, the one the dashboard has just shown.
    Dialog dialog = ShadowDialog.getLatestDialog();
    waitFor(() -> !dialog.isShowing());
  }

  /** Dashboards of an earlier test get no more answers. */
  static void closeAll() {
    for (MainActivity main : sOpened) {
      // PageDataResponse is a singleton whose listener list outlives each test's activities.
      PageDataResponse.getInstance().unregisterDataListener(main);
    }
    sOpened.clear();
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    // Gives up after 10 seconds by failing the assertion.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
      // Runs tasks posted to the main thread, such as PageDataResponse deliveries, between polls.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static void drag(View view, float fromX, float toX, float y) {
    // The halfway move already exceeds the touch slop, so sliding starts before the final move and
    // the up settles it.
    float[] xs = { fromX, (fromX + toX) / 2, toX, toX };
    int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
        MotionEvent.ACTION_UP };
    for (int i = 0; i < xs.length; i++) {
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], xs[i], y, 0));
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Object field(Object owner, String name) throws Exception {
    // getDeclaredField finds only fields declared on the exact runtime class, not on its
    // superclasses.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
