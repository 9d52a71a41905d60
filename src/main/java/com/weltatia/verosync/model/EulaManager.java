/*
 * Shows a licence agreement dialog until the user accepts it for the app's current version code.
 * Acceptance is stored as that version code in the default shared preferences, so a build with a
 * different version code asks again. showEulaIfNeeded returns at once, and the outcome arrives
 * later through the dialog. Accepting saves the version and notifies the activity, while refusing
 * or cancelling finishes the activity.
 */
package com.weltatia.verosync.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.weltatia.verosync.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class EulaManager {
		/**
		 * An activity that implements this gets onAccept after the user accepts and the version
		 * has been saved.
		 */
		interface EulaAcceptCallback {
				void onAccept();
		}

		/**
		 * Preference key under which the accepted version code is stored.
		 */
		private static String eulaPreferenceKey = "weltatia_mobile_eula";

		private static void closeQuietly(Closeable closeable) {
				if (closeable != null)
						try {
								closeable.close();
						} catch (IOException e) {
								// No action required
						}
		}

		public static boolean isEulaAccepted(Activity activity) {
				PackageInfo packageInfo = getPackageInfo(activity);

				// the version number is saved in the preferences
				SharedPreferences preferences = PreferenceManager
								.getDefaultSharedPreferences(activity);
				// Defaults to 0 when nothing is stored, so a first run counts as not accepted
				// unless the version code is 0.
				int lastVersionCode = preferences.getInt(
								eulaPreferenceKey, 0);
				return packageInfo.versionCode == lastVersionCode;

		}

		private static void saveAcceptedVersion(SharedPreferences preferences,
						String key, int version) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(eulaPreferenceKey, version);
				// commit writes to storage before returning.
				editor.commit();
		}

		public static boolean showEulaIfNeeded(final Activity activity) {
				final PackageInfo packageInfo = getPackageInfo(activity);

				// the version number is saved in the preferences
				final String key = eulaPreferenceKey;
				final SharedPreferences preferences = PreferenceManager
								.getDefaultSharedPreferences(activity);

				// true means the agreement was already accepted and the caller can go on; false
				// means the dialog is showing and the caller should wait for onAccept.
				boolean result = true;
				// Captured here so the accept handler saves the version that was current when the
				// dialog was built.
				final int currentVersionCode = packageInfo.versionCode;
				if (!isEulaAccepted(activity)) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(
										activity);
						builder.setTitle(R.string.eula_title);
						// Cancelable, so Back dismisses the dialog and the cancel listener below
						// finishes the activity just as refusing does.
						builder.setCancelable(true);
						builder.setPositiveButton(R.string.eula_accept,
										new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
																int which) {
														saveAcceptedVersion(preferences,
																		key,
																		currentVersionCode);
														if (activity instanceof EulaAcceptCallback) {
																((EulaAcceptCallback) activity)
																				.onAccept();
														}
												}
										});
						builder.setNegativeButton(R.string.eula_refuse,
										new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
																int which) {
														finishActivity(activity);
												}
										});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
										finishActivity(activity);
								}
						});
						// Text from the EULA asset, or an empty message if it cannot be read.
						builder.setMessage(readEulaText(activity));
						builder.create().show();
						result = false;
				}

				return result;
		}

		private static PackageInfo getPackageInfo(final Activity activity) {
				PackageInfo packageInfo = null;
				try {
						packageInfo = activity.getPackageManager()
										.getPackageInfo(activity.getPackageName(),
														PackageManager.GET_ACTIVITIES);
				} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
				}
				return packageInfo;
		}

		private static void finishActivity(Activity activity) {
				activity.finish();
		}

		/**
		 * Reads the asset line by line and ends every line with '\n', so the text ends with a
		 * newline; an IOException on open or read discards any partial text and yields "".
		 */
		private static CharSequence readEulaText(Activity activity) {
				BufferedReader in = null;
				String eula = null;
				try {
						in = new BufferedReader(new InputStreamReader(activity.getAssets()
										.open("EULA")));
						String line;
						StringBuilder buffer = new StringBuilder();
						while ((line = in.readLine()) != null)
								buffer.append(line).append('\n');
						eula = buffer.toString();
				} catch (IOException e) {
						eula = "";
				} finally {
						closeQuietly(in);
				}
				return eula;
		}
}
