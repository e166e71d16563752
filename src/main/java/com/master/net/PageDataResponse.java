package com.master.net;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hands the answers of the page data requests on to every registered listener, on the main
 * thread, so an answer to a request sent in onCreate waits for the listener of onResume.
 */
public class PageDataResponse {
  public interface PageDataListener {
    void OnDataReceived(JSONObject pageData);

    void OnErrorReceived(String error);
  }

  private static final PageDataResponse mInstance = new PageDataResponse();

  private List<PageDataListener> mListeners = new ArrayList<PageDataListener>();

  public static PageDataResponse getInstance() {
    return mInstance;
  }

  public void registerDataListener(PageDataListener listener) {
    if (!mListeners.contains(listener)) {
      mListeners.add(listener);
    }
  }

  public void unregisterDataListener(PageDataListener listener) {
    mListeners.remove(listener);
  }

  /** Called from the request thread with the page data, or with null and the error. */
  void deliver(final JSONObject pageData, final String error) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        for (PageDataListener listener : mListeners) {
          if (pageData != null) {
            listener.OnDataReceived(pageData);
          } else {
            listener.OnErrorReceived(error);
          }
        }
      }
    });
  }
}
