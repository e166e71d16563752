/*
 * Logs in to a report server and opens the dashboard. It does this either at once with the newest
 * saved account or from a five-field form. Both paths end in login, which saves the account,
 * queues the login request and hands over to MainActivity. The login request is only queued, so
 * the dashboard starts before the server has answered.
 */
package com.master;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.master.context.AccountInfo;
import com.master.net.PageDataRequest;

import java.util.List;

public class LoginActivity extends Activity {
  private EditText mAccountNameEdit;
  private EditText mServerEdit;
  private EditText mAccountSuiteEdit;
  private EditText mUserNameEdit;
  private EditText mPasswordEdit;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unless opened by New account, the newest saved account logs in without the form.
    List<AccountInfo> accounts = AccountInfo.AccountHelper.getHistoryAccountList(this);
    if (getIntent().getBooleanExtra("autologin", true) && !accounts.isEmpty()) {
      login(accounts.get(0));
      return;
    }

    setContentView(R.layout.activity_login);
    mAccountNameEdit = (EditText) findViewById(R.id.editTextAccountName);
    mServerEdit = (EditText) findViewById(R.id.editTextServer);
    mAccountSuiteEdit = (EditText) findViewById(R.id.editTextAccountSuite);
    mUserNameEdit = (EditText) findViewById(R.id.editTextUserName);
    mPasswordEdit = (EditText) findViewById(R.id.editTextPassword);
    findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Every field must be non-empty, the password included. A field holding only spaces counts
        // as filled.
        EditText[] fields = { mAccountNameEdit, mServerEdit, mAccountSuiteEdit, mUserNameEdit,
            mPasswordEdit };
        for (EditText field : fields) {
          if (field.getText().length() == 0) {
            Toast.makeText(LoginActivity.this, R.string.emptyField, Toast.LENGTH_SHORT).show();
            return;
          }
        }
        login(new AccountInfo(mAccountNameEdit.getText().toString(),
            mServerEdit.getText().toString(), mAccountSuiteEdit.getText().toString(),
            mUserNameEdit.getText().toString(), mPasswordEdit.getText().toString()));
      }
    });
  }

  private void login(AccountInfo account) {
    // The account is saved before the login request is queued. A wrong password is therefore
    // remembered too, and used again by the next auto-login.
    AccountInfo.AccountHelper.saveHistoryAccount(this, account);
    PageDataRequest.requestLogin(account.getServer(), account.getAccountSuite(),
        account.getUserName(), account.getPassword());
    Intent intent = new Intent(this, MainActivity.class);
    // A dashboard already open (New account) is replaced, so Exit leaves the app.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Finishing the login screen keeps Back from returning to it from the dashboard.
    startActivity(intent);
    finish();
  }
}
