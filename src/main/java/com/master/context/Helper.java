package com.master.context;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class Helper {
  private static ProgressDialog mProgressDialog;

  public static void showProgressDialog(Context ctx, int messageId) {
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
    mProgressDialog = ProgressDialog.show(ctx, null, ctx.getString(messageId));
  }

  /** May be called off the UI thread; the dialog is dismissed on it. */
  public static void hideProgressDialog(Context ctx) {
    final ProgressDialog dialog = mProgressDialog;
    mProgressDialog = null;
    if (dialog != null) {
      new Handler(ctx.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          dialog.dismiss();
        }
      });
    }
  }
}
