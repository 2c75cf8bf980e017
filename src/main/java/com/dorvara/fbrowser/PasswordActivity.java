/*
 * Builds, in code and with no layout resource, a vertical screen holding a masked password field
 * and an OK button. The screen sends a result back to the activity that started it. The OK handler
 * checks the typed text against the "appPass" preference, and back is overridden so that leaving
 * never counts as success.
 */
package com.dorvara.fbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Asks for the stored appPass before the browser can be used. The right password returns
 * RESULT_OK; back returns RESULT_CANCELED, which closes the browser.
 */
public class PasswordActivity extends Activity {

	/**
	 * Kept as a field so that the click listener can read the typed text and clear it.
	 */
	EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		password = new EditText(this);
		password.setHint("Password");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored password is read at each press, so a change made meanwhile is seen.
				// When none is stored the value is null and no entry is accepted.
				String pass = PreferenceManager.getDefaultSharedPreferences(PasswordActivity.this).getString("appPass", null);
				if (pass != null && pass.equals(password.getText().toString())) {
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(PasswordActivity.this, "Wrong Password", Toast.LENGTH_SHORT).show();
					// A wrong entry clears the box and keeps the activity open, so any number of
					// tries is allowed.
					password.setText("");
				}
			}
		});
		layout.addView(password);
		layout.addView(ok);
		setContentView(layout);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
