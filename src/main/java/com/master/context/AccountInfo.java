/*
 * Holds one login account and keeps the history of used accounts in private shared preferences as
 * a JSON array string. Each save reads the whole array, edits it as a list and writes the whole
 * array back. Identity for replacing and removing comes from equals, which compares server, suite
 * and user only, so a new account name or password replaces the old entry instead of adding one.
 */
package com.master.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable after construction; all five values come from the login form or the saved JSON.
 */
public class AccountInfo {
  private String mAccountName;
  private String mServer;
  private String mAccountSuite;
  private String mUserName;
  private String mPassword;

  public AccountInfo(String accountName, String server, String accountSuite, String userName,
      String password) {
    mAccountName = accountName;
    mServer = server;
    mAccountSuite = accountSuite;
    mUserName = userName;
    mPassword = password;
  }

  public String getAccountName() {
    return mAccountName;
  }

  public String getServer() {
    return mServer;
  }

  public String getAccountSuite() {
    return mAccountSuite;
  }

  public String getUserName() {
    return mUserName;
  }

  public String getPassword() {
    return mPassword;
  }

  /** The same server, suite and user are the same account. */
  @Override
  public boolean equals(Object o) {
    // Also false for null, since instanceof fails on null.
    if (!(o instanceof AccountInfo)) {
      return false;
    }
    AccountInfo other = (AccountInfo) o;
    return mServer.equals(other.mServer) && mAccountSuite.equals(other.mAccountSuite)
        && mUserName.equals(other.mUserName);
  }

  @Override
  public int hashCode() {
    // Built from the same three fields as equals, so equal accounts hash alike.
    return Objects.hash(mServer, mAccountSuite, mUserName);
  }

  /** The saved accounts, newest first, kept in the shared preferences as a JSON array. */
  public static class AccountHelper {
    private static final String TAG = "AccountHelper";
    private static final String PREFS_NAME = "accounts";
    private static final String KEY_HISTORY = "history";

    public static List<AccountInfo> getHistoryAccountList(Context ctx) {
      List<AccountInfo> accounts = new ArrayList<AccountInfo>();
      try {
        // With nothing saved the default "[]" gives an empty list.
        JSONArray array = new JSONArray(getPrefs(ctx).getString(KEY_HISTORY, "[]"));
        for (int i = 0; i < array.length(); i++) {
          JSONObject o = array.getJSONObject(i);
          accounts.add(new AccountInfo(o.getString("accountName"), o.getString("server"),
              o.getString("accountSuite"), o.getString("userName"), o.getString("password")));
        }
      } catch (JSONException e) {
        // Entries read before the bad one stay in the returned list; the bad one and the rest are
        // dropped.
        Log.w(TAG, "Saved accounts unreadable: " + e.getMessage());
      }
      return accounts;
    }

    /** Puts the account first, in place of a saved one with the same server, suite and user. */
    public static void saveHistoryAccount(Context ctx, AccountInfo account) {
      List<AccountInfo> accounts = getHistoryAccountList(ctx);
      // remove uses equals, so the first entry with the same server, suite and user goes. For
      // example, saving ("x", "h:1", "001", "admin", "c") over a saved ("y", "h:1", "001",
      // "admin", "a") leaves one entry, the new one, at the front.
      accounts.remove(account);
      accounts.add(0, account);
      saveHistoryAccountList(ctx, accounts);
    }

    public static void removeHistoryAccount(Context ctx, AccountInfo account) {
      List<AccountInfo> accounts = getHistoryAccountList(ctx);
      // An account matching no saved entry leaves the list as it was, and it is still written
      // back.
      accounts.remove(account);
      saveHistoryAccountList(ctx, accounts);
    }

    private static void saveHistoryAccountList(Context ctx, List<AccountInfo> accounts) {
      JSONArray array = new JSONArray();
      try {
        for (AccountInfo info : accounts) {
          array.put(new JSONObject().put("accountName", info.mAccountName)
              .put("server", info.mServer).put("accountSuite", info.mAccountSuite)
              .put("userName", info.mUserName).put("password", info.mPassword));
        }
      } catch (JSONException e) {
        Log.w(TAG, "Account not saved: " + e.getMessage());
      }
      // apply writes to disk in the background but updates the in-memory preferences at once, so a
      // read straight after sees the new list.
      getPrefs(ctx).edit().putString(KEY_HISTORY, array.toString()).apply();
    }

    private static SharedPreferences getPrefs(Context ctx) {
      return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
  }
}
