/*
 * Keeps at most one progress dialog open, in a static field. Showing a new dialog dismisses the
 * previous one. Hiding dismisses it and clears the field, and does nothing when no dialog is open.
 */
package com.master.context;

import android.app.ProgressDialog;
import android.content.Context;

public class Helper {
  private static ProgressDialog mProgressDialog;

  public static void showProgressDialog(Context ctx, int messageId) {
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
    mProgressDialog = ProgressDialog.show(ctx, null, ctx.getString(messageId));
  }

  public static void hideProgressDialog(Context ctx) {
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
      mProgressDialog = null;
    }
  }
}
