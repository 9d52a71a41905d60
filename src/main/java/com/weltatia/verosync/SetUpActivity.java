/*
 * Collects a server, user name, password and SSL choice, signs in on a background thread, and on
 * success stores the settings and moves on to the main screen. onCreate skips the form when the
 * application reports it is configured and forwards straight to MainActivity. Otherwise
 * attemptLogin checks the fields and starts a LoginTask. The task's result handler clears
 * loginTask, brings the form back, and then either saves the credentials and shows a dialog whose
 * OK opens the main screen, or marks a field with an error. A share (ACTION_SEND) intent that
 * opened this screen is passed on to MainActivity.
 */
package com.weltatia.verosync;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.weltatia.verosync.model.AesCrypto;
import com.weltatia.verosync.model.EulaManager;

import java.util.Locale;

/**
 * A login screen that offers login via userName/password.
 */
public class SetUpActivity extends SherlockActivity {
	BisApplication app;
	
	/**
	 * Non-null only while a sign-in is running. attemptLogin returns early while it is set, and
	 * onLoginResult or onCancelled sets it back to null, so only one sign-in runs at a time.
	 */
	private LoginTask loginTask = null;

	private TextView statusMessage;

	private View loginStatus;
	private View loginForm;
	private EditText userNameField;
	private EditText passwordField;
	private EditText serverField;
	private CheckBox sslCheckBox;

	/**
	 * Filled and trimmed by attemptLogin before the task starts. LoginTask reads them from its
	 * background thread, and saveCredentials stores them after a successful sign-in.
	 */
	private String username;
	private String password;
	private String server;
	private boolean useSsl;

	/**
	 * On API 13 and above both views are made visible and then cross-faded. When the animation
	 * ends, the hidden one is set to GONE.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);
			this.loginStatus.setVisibility(View.VISIBLE);
			this.loginStatus.animate().setDuration(shortAnimTime)
					.alpha(show ? 1.0F : 0.0F)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});
			this.loginForm.setVisibility(View.VISIBLE);
			this.loginForm.animate().setDuration(shortAnimTime)
					.alpha(show ? 0.0F : 1.0F)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
						}
					});
		} else {
			// Below API 13 there is no animation, so the two views swap visibility at once.
			this.loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
			this.loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * The checks run password, then user name, then server, and each failing check overwrites
	 * focusView. With all three empty, all three show errors and the server field takes focus.
	 */
	public void attemptLogin() {
		if (this.loginTask != null)
			return;

		this.userNameField.setError(null);
		this.passwordField.setError(null);
		this.serverField.setError(null);

		this.username = this.userNameField.getText().toString();
		this.password = this.passwordField.getText().toString();
		this.server = this.serverField.getText().toString();
		this.useSsl = this.sslCheckBox.isChecked();

		// Trimming comes after the emptiness test. A field of only spaces trims to an empty string
		// and is then caught as required below.
		if (!TextUtils.isEmpty(this.username)) {
			this.username = this.username.trim();
		}
		if (!TextUtils.isEmpty(this.password)) {
			this.password = this.password.trim();
		}
		if (!TextUtils.isEmpty(this.server)) {
			this.server = this.server.trim();
		}

		boolean cancel = false;
		View focusView = null;
		if (TextUtils.isEmpty(this.password)) {
			this.passwordField.setError(getString(R.string.error_field_required));
			focusView = this.passwordField;
			cancel = true;
		} else if (this.password.length() < 1) {
			this.passwordField.setError(getString(R.string.error_invalid_password));
			focusView = this.passwordField;
			cancel = true;
		}

		if (TextUtils.isEmpty(this.username)) {
			this.userNameField.setError(getString(R.string.error_field_required));
			focusView = this.userNameField;
			cancel = true;
		}

		if (TextUtils.isEmpty(this.server)) {
			this.serverField.setError(getString(R.string.error_field_required));
			focusView = this.serverField;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			this.statusMessage.setText(R.string.login_progress_signing_in);
			showProgress(true);
			loginTask = new LoginTask(this);
			// The single null argument is passed through to doInBackground, which ignores it.
			this.loginTask.execute(new Void[] { null });
		}
	}

	public class LoginTask extends AsyncTask<Void, Void, Integer> {
		public SetUpActivity owner;

		public LoginTask(SetUpActivity activity) {
			this.owner = activity;
		}

		/**
		 * Runs on the background thread and reads the outer activity's fields, which attemptLogin
		 * set before execute.
		 */
		protected Integer login(Void[] params) {
			return app.login(server, username, password, useSsl);
		}

		/**
		 * Runs on the main thread through onPostExecute. Zero means success. Three specific codes
		 * put a specific error on the server or user name field, and any other value shows the
		 * unknown error on the server field.
		 */
		protected void onLoginResult(Integer result) {
			loginTask = null;
			showProgress(false);

			int rc = result.intValue();
			if (rc == 0) {
				saveCredentials(this.owner);

				showSuccessDialog(this.owner);
			} else if (rc == -900) {
				serverField.setError(getString(R.string.error_incorrect_server_name));
				serverField.requestFocus();
			} else if (rc == -901) {
				userNameField.setError(getString(R.string.error_invalid_user_name_or_pw));
				userNameField.requestFocus();
			} else if (rc == -902) {
				userNameField.setError(getString(R.string.error_tos_accept_required));
				userNameField.requestFocus();
			} else {
				serverField.setError(getString(R.string.error_unknown));
				serverField.requestFocus();
			}
		}

		@Override
		protected Integer doInBackground(Void[] params) {
			return login(params);
		}

		@Override
		protected void onCancelled() {
			loginTask = null;
			showProgress(false);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onLoginResult(result);
		}
	}

	/**
	 * When encryption returns null nothing is written, so boolRanSetupWizard stays unset. User
	 * name and server are lowercased with Locale.US, so the stored values do not depend on the
	 * device locale. commit writes synchronously, before the success dialog appears.
	 */
	void saveCredentials(Context ctx) {
		if (ctx == null) {
			return;
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		if (editor == null) {
			return;
		}

		String encPassword = AesCrypto.encrypt(this.password);
		if (encPassword == null) {
			this.app.logWithTimestamp("SetUpActivity: Error, not able to encrypt pw");
		} else {
			editor.putBoolean("boolRanSetupWizard", true);
			editor.putString("pref_acount_info_user", this.username.toLowerCase(Locale.US));
			editor.putString("pref_acount_info_pw", encPassword);
			editor.putString("pref_server_name", this.server.toLowerCase(Locale.US));
			editor.putBoolean("pref_ssl_checkbox", this.useSsl);
			editor.commit();
		}
	}

	/**
	 * When this screen was opened by an ACTION_SEND share, the action and extras are copied onto
	 * the MainActivity intent and the share is marked pending, so the shared file goes on after
	 * sign-in. Any other intent leads to the main screen with no action.
	 */
	void goToMain(SetUpActivity activity) {
		Intent from = getIntent();
		Intent to = new Intent().setClass(activity, MainActivity.class);

		if (from != null) {
			String action = from.getAction();

			if (Intent.ACTION_SEND.equals(action)) {
				this.app.logWithTimestamp("SetUpActivity: new share send intent detected");

				this.app.setShareIntentPending(true);

				to.setAction(Intent.ACTION_SEND);

				/*
				 * Recover the extras
				 */
				to.putExtras(from.getExtras());
			}
		}

		// setFlags replaces any flags already set.
		to.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(to);
	}

	/**
	 * On a tablet layout the message keeps "configured Verosync Mobile." on one line; on a phone
	 * it breaks after "configured". The dialog cannot be cancelled, so only OK closes it, which
	 * opens the main screen and finishes this one.
	 */
	void showSuccessDialog(SetUpActivity owner) {
		boolean tablet = this.app.isTabletLayout();

		final SetUpActivity activity = owner;

		String msg = "\nYou have successfully configured" + (tablet ? " " : "\n")
                + "Verosync Mobile.\n Press 'OK' to continue\n";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setTitle("Verosync").setIcon(R.drawable.ic_verosync)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        goToMain(activity);

                        finish();
                    }
                });
		builder.create().show();
	}

	@Override
	protected void onDestroy() {
		// A sign-in still running must not call back into this screen once it is gone, as when
		// the device is turned; onCancelled then clears loginTask instead of onLoginResult.
		if (this.loginTask != null) {
			this.loginTask.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.app = (BisApplication) getApplicationContext();

		this.app.setCurrentActivity(this);
		// A configured application goes straight to the main screen and finishes. In that case
		// none of the views below are looked up, so attemptLogin and showProgress must not run.
		if (this.app.isConfigured()) {
			goToMain(this);

			finish();
		} else {
			BisApplication.initialize();
			
			setContentView(R.layout.activity_setup);

			this.userNameField = ((EditText) findViewById(R.id.userName));
			// In a new instance username, password and server have not been assigned yet.
			this.userNameField.setText(this.username);

			this.passwordField = ((EditText) findViewById(R.id.password));
			this.passwordField.setText(this.password);
			this.passwordField
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView textView, int id,
								KeyEvent keyEvent) {
							// IME_NULL is what the Enter key sends.
							if ((id == R.id.login)
									|| (id == EditorInfo.IME_NULL)) {
								attemptLogin();
								return true;
							}
							return false;
						}
					});
			// These are the two views that showProgress cross-fades between the form and the
			// sign-in status.
			this.loginForm = findViewById(R.id.login_form);
			this.loginStatus = findViewById(R.id.login_status);
			this.statusMessage = ((TextView) findViewById(R.id.login_status_message));

			findViewById(R.id.sign_in_button).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View view) {
							attemptLogin();
						}
					});
			this.serverField = ((EditText) findViewById(R.id.vsync_server));
			this.serverField.setText(this.server);
			this.sslCheckBox = ((CheckBox) findViewById(R.id.useSecure));

			// The licence prompt is shown over the form when it has not been accepted yet.
			if (!EulaManager.isEulaAccepted(this)) {
				// Show the Eula
				EulaManager.showEulaIfNeeded(this);
			}

		}
	}
}
