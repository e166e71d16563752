/*
 * Talks to the report server over HTTP. requestLogin stores the server and session, and the
 * request* methods fetch JSON pages and pass them to PageDataResponse. All work runs as tasks on
 * one background executor. Each page task reads the server and session that the tasks before it
 * left behind.
 */
package com.master.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends the requests to the report server (host:port) off the UI thread. One thread runs them
 * one at a time in the order they were sent, so page data requests follow the login before them.
 */
public class PageDataRequest {
  private static final String TAG = "PageDataRequest";
  public static final String SESSION_HEADER = "Session";

  private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
  /**
   * Both are written on the executor thread and read from the UI thread through getUrl and
   * getSession, hence volatile.
   */
  private static volatile String mServer;
  private static volatile String mSession;

  public static void requestLogin(final String server, String accountSuite, String userName,
      String password) {
    // The form is URL-encoded here, on the caller's thread; only the sending waits in the queue.
    final String form = "suite=" + URLEncoder.encode(accountSuite) + "&user="
        + URLEncoder.encode(userName) + "&password=" + URLEncoder.encode(password);
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // The server is set inside the task, so page requests queued before this login still go to
        // the previous server.
        mServer = server;
        // The session is cleared first, so after a failed login no old session lingers. Later page
        // requests then fail with "Not logged in".
        mSession = null;
        try {
          mSession = new JSONObject(fetch("/login", form)).getString("session");
        } catch (Exception e) {
          Log.w(TAG, "Login failed: " + e.getMessage());
        }
      }
    });
  }

  public static void requestTodayData() {
    requestPageData("/todayData");
  }

  public static void requestScrollData() {
    requestPageData("/scrollData");
  }

  public static void requestReportList() {
    requestPageData("/reportList");
  }

  public static String getUrl(String path) {
    return "http://" + mServer + path;
  }

  public static String getSession() {
    return mSession;
  }

  private static void requestPageData(final String path) {
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        PageDataResponse response = PageDataResponse.getInstance();
        try {
          if (mSession == null) {
            throw new IOException("Not logged in");
          }
          // Any failure, whether no session, a network error, a non-200 status or a body that is
          // not a JSON object, reaches the listeners as an error message instead.
          response.deliver(new JSONObject(fetch(path, null)), null);
        } catch (Exception e) {
          response.deliver(null, e.getMessage());
        }
      }
    });
  }

  private static String fetch(String path, String form) throws IOException {
    // The login task clears mSession before calling fetch, so no session header goes with a login.
    HttpURLConnection conn = (HttpURLConnection) new URL(getUrl(path)).openConnection();
    conn.setConnectTimeout(5000);
    conn.setReadTimeout(10000);
    if (mSession != null) {
      conn.setRequestProperty(SESSION_HEADER, mSession);
    }
    if (form != null) {
      conn.setDoOutput(true);
      OutputStream out = conn.getOutputStream();
      out.write(form.getBytes("UTF-8"));
      out.close();
    }
    // A status other than 200 becomes an IOException such as "500 Internal Server Error", which
    // both callers catch.
    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage());
    }
    InputStream in = conn.getInputStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // read returns -1 at end of stream; the buffer is never empty, so 0 does not occur.
    for (int n; (n = in.read(buffer)) > 0; ) {
      bytes.write(buffer, 0, n);
    }
    in.close();
    return bytes.toString("UTF-8");
  }
}
