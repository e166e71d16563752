/*
 * Checks the login flow against the local report server: that filling the form saves the account
 * and starts the dashboard, and that an empty field is refused. It also checks that launch
 * auto-logs in with the newest saved account and that New account shows an empty form. Finally it
 * checks that saving replaces an entry with the same server, suite and user. Each test starts from
 * empty preferences, and tearDown detaches dashboards left over from earlier tests.
 */
package com.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.master.context.AccountInfo;
import com.master.context.AccountInfo.AccountHelper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
  @After
  public void tearDown() {
    // Without this, dashboards from earlier tests would still receive the page data of later ones.
    AppDriver.closeAll();
  }

  @Test
  public void logInSavesTheAccountAndOpensTheDashboard() throws Exception {
    // No extras, so autologin defaults to true, but nothing is saved yet and the form shows.
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    AppDriver.fill(login, "总部", AppDriver.server(), "001", "admin", "admin123");
    login.findViewById(R.id.btnLogin).performClick();

    Intent started = shadowOf(login).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    // LoginActivity finishes itself once it has started the dashboard.
    assertTrue(login.isFinishing());
    AccountInfo saved = AccountHelper.getHistoryAccountList(login).get(0);
    assertEquals("总部", saved.getAccountName());
    // The password is stored exactly as typed.
    assertEquals("admin123", saved.getPassword());
  }

  @Test
  public void emptyFieldIsRefused() throws Exception {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    // Only the password is empty, which is enough to refuse the login.
    AppDriver.fill(login, "总部", AppDriver.server(), "001", "admin", "");
    login.findViewById(R.id.btnLogin).performClick();

    assertEquals(login.getString(R.string.emptyField), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(login).getNextStartedActivity());
    // Refused input must leave no saved account behind.
    assertTrue(AccountHelper.getHistoryAccountList(login).isEmpty());
  }

  @Test
  public void launchLogsInWithTheNewestSavedAccount() throws Exception {
    String server = AppDriver.server();
    // Saves the 002 account by logging in through the form.
    AppDriver.login(server, "002", "li", "li2026");
    // Saved after the 002 account, so this one is first and becomes the auto-login choice.
    AccountHelper.saveHistoryAccount(RuntimeEnvironment.getApplication(),
        new AccountInfo("总部", server, "001", "admin", "admin123"));

    LoginActivity launch = Robolectric.buildActivity(LoginActivity.class).setup().get();
    // The auto-login path returns before setContentView, so the form's button does not exist.
    assertNull(launch.findViewById(R.id.btnLogin));
    assertTrue(launch.isFinishing());
    MainActivity main = AppDriver.open(shadowOf(launch).getNextStartedActivity());
    // The gauge value shows the dashboard loaded the data of the 001 account, not the 002 one.
    assertEquals(3.6f, MainActivityTest.gauge(main, R.id.dashboardInventoryPressure), 0.001f);
  }

  @Test
  public void newAccountOpensTheEmptyForm() throws Exception {
    MainActivity main = AppDriver.login(AppDriver.server(), "001", "admin", "admin123");
    // The New account button starts LoginActivity with an intent that must not auto-login.
    main.findViewById(R.id.btnNewAccount).performClick();

    Intent intent = shadowOf(main).getNextStartedActivity();
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    // The screen stays open because the intent turns auto-login off, even though an account is
    // saved.
    assertFalse(login.isFinishing());
    // The form starts empty rather than filled from the saved account.
    assertEquals("", ((EditText) login.findViewById(R.id.editTextServer)).getText().toString());
  }

  @Test
  public void sameServerSuiteAndUserReplaceTheSavedAccount() {
    Context ctx = RuntimeEnvironment.getApplication();
    // This first and the third account share server, suite and user; the second differs only in
    // suite.
    AccountHelper.saveHistoryAccount(ctx, new AccountInfo("旧", "h:1", "001", "admin", "a"));
    AccountHelper.saveHistoryAccount(ctx, new AccountInfo("分部", "h:1", "002", "admin", "b"));
    // Replaces the first entry and goes to the front, leaving the third then the second.
    AccountHelper.saveHistoryAccount(ctx, new AccountInfo("新", "h:1", "001", "admin", "c"));

    List<AccountInfo> accounts = AccountHelper.getHistoryAccountList(ctx);
    assertEquals(2, accounts.size());
    assertEquals("新", accounts.get(0).getAccountName());
    assertEquals("c", accounts.get(0).getPassword());

    // Removal goes by equals, so it drops the second account, the 002 one, and leaves one entry.
    AccountHelper.removeHistoryAccount(ctx, accounts.get(1));
    assertEquals(1, AccountHelper.getHistoryAccountList(ctx).size());
  }
}
