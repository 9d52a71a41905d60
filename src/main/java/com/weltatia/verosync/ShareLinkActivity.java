/*
 * Collects recipients, a message and two flags for sharing the node held on the application
 * object, then passes them to the application's server-task runner. Recipients come from three
 * places: autocomplete over a phone-book list loaded in the background, the system contact picker,
 * or text still typed in the email field. Draft fields, the token list, share type and node all
 * live on the application object. setupGui, run from both onCreate and onResume, rebuilds the
 * views from that shared state, and onSaveInstanceState writes the draft back. Each change to the
 * token list is followed by refreshTokenLayout, and onShareResult shows the outcome, clears the
 * draft and leaves.
 */
package com.weltatia.verosync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltatia.verosync.model.AutoCompleteAdapter;
import com.weltatia.verosync.model.BrowserEntry;
import com.weltatia.verosync.model.CustomAutoCompleteTextView;
import com.weltatia.verosync.model.DetailItem;
import com.weltatia.verosync.model.ErrorDetails;
import com.weltatia.verosync.model.Refreshable;
import com.weltatia.verosync.model.ShareParameters;
import com.weltatia.verosync.model.StackTraceReporter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ShareLinkActivity extends SherlockFragmentActivity implements
		OnAccountsUpdateListener, Refreshable {
	/**
	 * Holds all shared state used here: draft fields, recipient tokens, phone-book contacts, share
	 * type and node. Set in onCreate before setupGui or logDebug need it.
	 */
	BisApplication app;
	ImageButton addContactsButton;
	EditText messageField;
	CheckBox authCheckBox;
	CheckBox uploadCheckBox;
	CustomAutoCompleteTextView emailField;
	/**
	 * Built from the application's phone-book list, and replaced when a background load finishes
	 * with a non-empty list.
	 */
	AutoCompleteAdapter adapter;
	/**
	 * Same object as this; inner listeners and dialogs use it as their Context.
	 */
	Activity activity;
	BrowserEntry node;
	final int invalidIndex = -1;
	final int defaultIndex = 0;
	/**
	 * Created in onCreate before the listener is registered, because registering with true as the
	 * last argument makes AccountManager call onAccountsUpdated immediately.
	 */
	private ArrayList<AccountEntry> accountEntries;
	/**
	 * 0 sends a link, 1 sends a folder invite, and any other value shares a folder;
	 * sendShareRequest and onShareResult branch the same way.
	 */
	int shareType;

	/**
	 * Left padding in pixels of each spacer between tokens, and also subtracted from the row
	 * budget in layoutTokenRows.
	 */
	int tokenSpacing = 10;
	LinearLayout tokensLayout;

	TextView emailsLabel;
	/**
	 * While true, the last token is drawn with the selected background; refresh uses it as the
	 * first of two steps that delete that token.
	 */
	boolean lastTokenHighlighted = false;

	int unusedCounter = 0;

	/**
	 * Loads the phone book off the UI thread: onPreExecute notifies the application,
	 * doInBackground stores the filtered list on it, and onPostExecute rebuilds the adapter on the
	 * UI thread. The Long result is always 0.
	 */
	private class ContactLoadTask extends AsyncTask<Void, Void, Long> {

		@Override
		protected void onPreExecute() {
			app.onContactsLoadStarted();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final Long result) {
			onContactsLoaded(result);
		}

		protected void onContactsLoaded(Long result) {

			// The adapter is swapped only when at least one contact was loaded; a null or empty
			// list keeps the field's current adapter.
			if (app.getPhoneBookContacts() != null
					&& app.getPhoneBookContacts().size() > 0) {
				adapter = createAdapter();
				emailField.setAdapter(adapter);
			}
			super.onPostExecute(result);
		}

		protected Long loadContacts(Void... arg0) {
			// getFullContacts runs one Contacts query plus three Data queries for each contact, so
			// this step grows with the size of the phone book.
			app.setPhoneBookContacts(getFullContacts());
			return 0L;
		}

		@Override
		protected Long doInBackground(Void... arg0) {
			return loadContacts(arg0);
		}

	}

	/**
	 * An account name together with the type, label and icon of its authenticator; with a null
	 * description only the name is set.
	 */
	private class AccountEntry {
		private String accountName;
		private String accountType;
		private CharSequence accountLabel;
		private Drawable accountIcon;

		public AccountEntry(String accountName, AuthenticatorDescription item) {
			this.accountName = accountName;
			if (item != null) {
				accountType = item.type;
				PackageManager pm = getPackageManager();
				String packageName = item.packageName;
				// A labelId of 0 means no label and gives an empty one; a non-zero id that cannot
				// be resolved throws instead.
				if (item.labelId != 0) {
					accountLabel = pm.getText(packageName, item.labelId, null);
					if (accountLabel == null) {
						throw new IllegalArgumentException(
								"LabelID provided, but label not found");
					}
				} else {
					accountLabel = "";
				}
				if (item.iconId != 0) {
					accountIcon = pm.getDrawable(packageName, item.iconId, null);
					if (accountIcon == null) {
						throw new IllegalArgumentException(
								"IconID provided, but drawable not found");
					}
				} else {
					// Uses the platform's default app icon when the authenticator gives no icon
					// id.
					accountIcon = getResources().getDrawable(
							android.R.drawable.sym_def_app_icon);
				}
			}
		}
	}

	/**
	 * Obtain the AuthenticatorDescription for a given account type.
	 * 
	 * @param type
	 *            The account type to locate.
	 * @return The description; throws a RuntimeException if not found.
	 */
	private static AuthenticatorDescription findAuthenticatorType(String type,
			AuthenticatorDescription[] dictionary) {
		for (int i = 0; i < dictionary.length; i++) {
			if (dictionary[i].type.equals(type)) {
				return dictionary[i];
			}
		}
		throw new RuntimeException("Unable to find matching authenticator");
	}

	/**
	 * Rebuilds parent as a stack of horizontal rows, wrapping once the running token width reaches
	 * maxWidth - offset - tokenSpacing; spacer widths are not counted. Example: screen 480, offset
	 * 120 gives 470 - 120 - 10 = 340; tokens 150 and 150 share row one (300), and a third token of
	 * 100 brings the total to 400 ≥ 340, so it starts row two with rowWidth 100.
	 */
	private void layoutTokenRows(LinearLayout parent, List<ErrorDetails> tokens,
			int offset) {

		int screenWidth = this.activity.getWindowManager().getDefaultDisplay()
				.getWidth();
		int padding = 10;
		TextView tv;
		int tokenWidth, rowWidth = 0;
		int i = 0;
		String token;

		int maxWidth = screenWidth - padding;

		// Every call recreates all token views from the list, so repeated calls give the same
		// result.
		parent.removeAllViews();

		if (tokens.size() > 0) {
			LinearLayout child = new LinearLayout(this.activity);
			child.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			child.setOrientation(LinearLayout.HORIZONTAL);
			child.setPadding(5, 5, 5, 5);
			for (ErrorDetails recipient : tokens) {
				tv = new TextView(this.activity, null,
						android.R.attr.textColorLink);
				// Only the final token can get the selected background, and only while refresh has
				// set the flag.
				if (lastTokenHighlighted && (i == tokens.size() - 1))
					tv.setBackgroundDrawable(this.activity.getResources()
							.getDrawable(R.drawable.rounded_textview_selected));
				else
					tv.setBackgroundDrawable(this.activity.getResources()
							.getDrawable(R.drawable.rounded_textview));
				token = recipient.getDisplayName();
				// Uses the token's toString when it has no display name, for example a copy made
				// by ContactChoiceDialog.
				if (TextUtils.isEmpty(token))
					token = recipient.toString();
				tv.setText(token);

				tv.setPadding(10, 5, 10, 5);
				tv.setTag(recipient);

				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TextView tv = (TextView) v;
						LinearLayout parent = (LinearLayout) tv.getParent();
						parent = (LinearLayout) parent.getParent();
						ErrorDetails item = (ErrorDetails) tv.getTag();
						final int location[] = new int[2];
						v.getLocationOnScreen(location);
						// The token's on-screen coordinates become the top-left corner of the
						// recipient dialog.
						showRecipientDialog(item, 0, location);
					}
				});

				// A spec of 0 is UNSPECIFIED, so the measured width is the text's natural width;
				// this is needed because the view is not attached yet.
				tv.measure(0, 0);
				tokenWidth = tv.getMeasuredWidth();
				rowWidth += tokenWidth;
				// The overflowing token begins the new row. If the first token alone exceeds the
				// budget, the still-empty first row is attached before it.
				if (rowWidth >= maxWidth - offset - tokenSpacing) {
					parent.addView(child);
					child = new LinearLayout(this.activity);
					child.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					child.setOrientation(LinearLayout.HORIZONTAL);
					child.setPadding(5, 5, 5, 5);
					child.addView(tv);
					rowWidth = tokenWidth;
				} else {
					// Spacers go only between tokens in the same row: never before index 0, and
					// never at the start of a wrapped row.
					if (i != 0) {
						TextView spacer = new TextView(this.activity, null,
								android.R.attr.textColorLink);
						spacer.setPadding(tokenSpacing, 0, 0, 0);
						child.addView(spacer);
					}
					child.addView(tv);
				}
				i++;
			}
			// Attaches the last row, which is still open when the loop ends.
			parent.addView(child);
		}
	}

	/**
	 * Does nothing until onCreate has set app.
	 */
	private void logDebug(String message) {
		if (null != app) {
			app.logWithTimestamp("ShareLinkActivity: " + message);
		}
	}

	/**
	 * Only contacts with at least one valid email address are kept. Each one's display name is replaced
	 * with the Contacts display name. The rows come sorted by display name using the locale's
	 * collation.
	 */
	private List<ErrorDetails> getFullContacts() {

		// These counters only feed the timing log: totalCount counts every Contacts row, and
		// usableCount counts the contacts kept.
		int totalCount = 0;
		int usableCount = 0;
		Date startTime = new Date();

		List<ErrorDetails> list = new ArrayList<ErrorDetails>();

		Uri contactUri = Contacts.CONTENT_URI;
		// A null projection returns every column. The provider sorts by display name with locale
		// collation, and the list keeps that order.
		Cursor cursor = getContentResolver().query(contactUri, null, null,
				null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				totalCount++;
				String displayName = cursor.getString(cursor
						.getColumnIndex(Contacts.DISPLAY_NAME));
				String contactId = cursor.getString(cursor
						.getColumnIndex(Contacts._ID));
				if (!TextUtils.isEmpty(contactId)) {

					ErrorDetails contact = findContactById(contactId);
					// Skips contacts whose lookup failed (null) and contacts with no valid email
					// address.
					if (contact != null) {
						if (contact.hasItems()) {
							usableCount++;
							// Replaces the structured-name display name with the one from the
							// Contacts row, which is the value the query sorted on.
							contact.setDisplayName(displayName);
							list.add(contact);
						}
					}
				}
			}
		}
		cursor.close();

		Date stopTime = new Date();
		// Integer division truncates, so a load under one second logs 0 secs.
		long elapsedTimeSecs = (stopTime.getTime() - startTime.getTime()) / 1000;
		logDebug("getFullContacts: elapsed time is " + elapsedTimeSecs
				+ " secs" + ", Total entries: " + totalCount
				+ ", usable entries: " + usableCount);

		return list;
	}

	/**
	 * Chooses one of three REST calls by type and returns its int status unchanged. Type 0 passes
	 * all flags to sendLink, type 1 passes only item, recipients and message, and any other type
	 * calls shareFolder with its last two arguments fixed at true.
	 */
	public int sendShareRequest(int itemId, boolean isFile,
			String recipients, String message, boolean useAuth,
			boolean sendEmail, int type, boolean uploadAllowed) {

		if (type == 0) {
			return (app.getRestClient().sendLink(itemId, isFile,
					recipients, message, useAuth, sendEmail,
					uploadAllowed));
		} else if (type == 1) {
			return (app.getRestClient().sendFolderInvite(itemId,
					recipients, message));
		} else {
			return (app.getRestClient().shareFolder(itemId,
					recipients, message, sendEmail, true,
					true));
		}
	}

	/**
	 * Builds one ErrorDetails for the id from three queries: the first structured-name row (given,
	 * family and display name), the first organization row (company), and every email row. A null
	 * cursor from any query makes it return null; empty cursors still give a non-null contact,
	 * just with fewer fields.
	 */
	ErrorDetails findContactById(String contactId) {
		ErrorDetails contact = new ErrorDetails();

		Cursor emailCursor, cursor;
		ContentResolver cr = getContentResolver();
		String[] whereParams;
		String where;

		where = ContactsContract.Data.CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		whereParams = new String[] { contactId,
				StructuredName.CONTENT_ITEM_TYPE };
		cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where,
				whereParams, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String familyName = cursor.getString(cursor
						.getColumnIndex(StructuredName.FAMILY_NAME));
				String givenName = cursor.getString(cursor
						.getColumnIndex(StructuredName.GIVEN_NAME));
				String displayName = cursor.getString(cursor
						.getColumnIndex(StructuredName.DISPLAY_NAME));

				contact.setFamilyName(familyName);
				contact.setGivenName(givenName);
				contact.setDisplayName(displayName);

			}
		} else {
			return null;
		}
		cursor.close();

		where = ContactsContract.Data.CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		whereParams = new String[] { contactId,
				Organization.CONTENT_ITEM_TYPE };
		cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where,
				whereParams, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {

				String company = cursor.getString(cursor
						.getColumnIndex(Organization.DATA));

				contact.setCompany(company);
			}
		} else {
			return null;
		}
		cursor.close();

		// get email addresses
		emailCursor = cr.query(CommonDataKinds.Email.CONTENT_URI, null,
				CommonDataKinds.Email.CONTACT_ID + " = ?",
				new String[] { contactId }, null);

		if (emailCursor != null) {
			while (emailCursor.moveToNext()) {
				String email = emailCursor
						.getString(emailCursor
								.getColumnIndex(CommonDataKinds.Email.DATA));
				String strType = "";
				int emailType = emailCursor.getInt(emailCursor
						.getColumnIndex(CommonDataKinds.Email.TYPE));
				// A TYPE_CUSTOM row carries a user-typed LABEL, which can be null; the check below
				// turns that into "".
				if (emailType == CommonDataKinds.Email.TYPE_CUSTOM) {
					strType = emailCursor
							.getString(emailCursor
									.getColumnIndex(CommonDataKinds.Email.LABEL));
				} else if (emailType == CommonDataKinds.Email.TYPE_HOME) {
					strType = "Home Email";
				} else if (emailType == CommonDataKinds.Email.TYPE_MOBILE) {
					strType = "Mobile Email";
				} else if (emailType == CommonDataKinds.Email.TYPE_OTHER) {
					strType = "Other Email";
				} else if (emailType == CommonDataKinds.Email.TYPE_WORK) {
					strType = "Work Email";
				} else {
					strType = "Email";
				}
				if (strType == null) {
					strType = "";
				}
				// Only addresses that isValidRecipient accepts are added, so a contact whose
				// addresses all fail ends up with no items.
				if (isValidRecipient(email)) {
					contact.addNamedItem(strType, email);
				}

			}
			emailCursor.close();
		} else {
			return null;
		}

		return contact;

	}

	/**
	 * AsyncTask.execute must be called on the UI thread; the adapter is replaced when the task
	 * completes.
	 */
	public void runGetPhoneBookContactsTask() {
		logDebug("runGetPhoneBookContacsTask: called");
		new ContactLoadTask().execute();
	}

	/**
	 * The result comes back through onActivityResult, which handles only request code 0, the code
	 * onAddContactsClicked passes.
	 */
	void startContactPicker(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * A nonzero errorcode gives "Error, failed to " plus a lowercase action; zero gives past
	 * tense. Example: 0, type 0, isFile true, "a.txt" gives "Sent link to file a.txt". In both
	 * cases the draft is cleared and the activity goes back.
	 */
	public void onShareResult(int errorcode, int itemId, String nodeName,
			boolean isFile, int type) {
		String result;
		String action;

		if (errorcode != 0) {
			if (type == 0) {
				action = "send link to "
						+ ((isFile) ? ("file") : ("folder")) + " " + nodeName;
			} else if (type == 1) {
				action = "send invite for folder " + nodeName;
			} else {
				action = "share folder " + nodeName;
			}
			result = "Error, failed to " + action;

		} else {
			if (type == 0) {
				action = "Sent link to "
						+ ((isFile) ? ("file") : ("folder"));
			} else if (type == 1) {
				action = "Sent invite for folder";
			} else {
				action = "Shared folder";
			}
			result = action + " " + nodeName;
		}

		logDebug("updateShareLinkResults: " + result);

		Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
		clearShareDraft();
		goBack();
	}

	/**
	 * Lets the user choose one address of a contact that has several. It reads the contact from
	 * the application, not from fragment arguments, and on Ok adds a single-address copy as a
	 * recipient.
	 */
	public static class ContactChoiceDialog extends DialogFragment {

		ShareLinkActivity activity;
		int selectedIndex;
		int requestCode;
		ErrorDetails contact;

		public static ContactChoiceDialog newInstance() {
			return new ContactChoiceDialog();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			activity = (ShareLinkActivity) getActivity();
			requestCode = 0;

			// showContactChoiceDialog must store the contact on the application before this dialog
			// is shown.
			contact = activity.app.getSelectedContact();

			selectedIndex = -1;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Select TO: Address for: "
					+ contact.getDisplayName());

			// Row 0 is shown checked, but selectedIndex stays -1 until a row is tapped; the Ok
			// handler maps -1 to 0 to match.
			builder.setSingleChoiceItems(contact.getItemStrings(),
					0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedIndex = which;
						}

					});
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The copy keeps the name parts and company but not the display name, and
					// holds only the chosen address, so its first value is that address.
					ErrorDetails selected = new ErrorDetails();
					selected.setCompany(contact.getCompany());
					selected.setGivenName(contact.getGivenName());
					selected.setFamilyName(contact.getFamilyName());

					if (selectedIndex == -1) {
						selectedIndex = 0;
					}
					DetailItem selectedItem = contact.getItem(selectedIndex);

					selected.addNamedItem(selectedItem.getName(),
							selectedItem.getValue());
					// requestCode is 0 here, and addRecipientAndRefresh does not read it.
					activity.addRecipientAndRefresh(selected, requestCode);
				}
			}).setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			return builder.create();
		}

	}

	/**
	 * Turns the picked URI into a contact id, loads the contact through findContactById, then adds
	 * it directly if it has one address or opens the choice dialog if it has more. Null data does
	 * nothing; any exception while reading the URI shows a toast and returns.
	 */
	void processContactPickResult(Intent data, int requestCode) {
		if (data != null) {

			Cursor cursor = null;
			String contactId;
			try {
				cursor = getContentResolver().query(data.getData(), null, null,
						null, null);
				// Only the first row is read; an empty cursor makes getString throw, and the catch
				// turns that into the error toast.
				cursor.moveToNext();
				contactId = cursor.getString(cursor
						.getColumnIndex(Contacts._ID));
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
				logDebug("processActivityResultContactPick: error processing result");
				Toast.makeText(this, "Error, not able to retrieve contact info",
						Toast.LENGTH_SHORT).show();
				return;
			}

			ErrorDetails contact = findContactById(contactId);
			pickedContact = contact; // cache contact
										// here

			if (contact == null) {
				Toast.makeText(this, "error reading contact", Toast.LENGTH_LONG)
						.show();
			} else {

				if (!contact.hasItems()) {
					Toast.makeText(this, "no email address detected in contact",
							Toast.LENGTH_LONG).show();
				} else {
					// With hasItems true, a count below 2 means exactly one address.
					if (contact.getItemCount() < 2) {
						addRecipientAndRefresh(contact, requestCode);
					} else {
						showContactChoiceDialog(contact, requestCode);
					}
				}
			}
		}
	}

	void onAddContactsClicked(View v) {
		startContactPicker(0);
	}

	void setupAddContactsButton(ImageButton btnAddContacts) {
		btnAddContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddContactsClicked(v);
			}
		});
	}

	/**
	 * Sets the focus, suggestion-click and filtered-key callbacks, then attaches the adapter,
	 * creating it from the current phone-book list if none exists. setupGui runs on every resume,
	 * so the listeners are reassigned each time.
	 */
	void setupEmailField(CustomAutoCompleteTextView emailField) {

		emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					onEmailFieldFocused(v);
				}
			}
		});
		emailField.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {

				// The suggestion is a whole contact. The typed text is cleared in every case, and
				// the contact becomes a token only if it has exactly one address; otherwise the
				// choice dialog decides.
				ErrorDetails contact = (ErrorDetails) parent
						.getItemAtPosition(position);
				if (contact == null) {
					if (ShareLinkActivity.this.emailField != null) {
						ShareLinkActivity.this.emailField.setText("");
					}
					Toast.makeText(activity,
							"error detected, not able to extract recipient",
							Toast.LENGTH_SHORT).show();
				} else {
					if (ShareLinkActivity.this.emailField != null) {
						ShareLinkActivity.this.emailField.setText("");
					}

					if (!contact.hasItems()) {
						Toast.makeText(activity,
								"no email address detected in contact",
								Toast.LENGTH_LONG).show();
					} else {
						if (contact.getItemCount() < 2) {
							addTokenToList(contact);
							refreshTokenLayout();
							if (ShareLinkActivity.this.emailField != null) {
								ShareLinkActivity.this.emailField.setText("");
							}
						} else {
							showContactChoiceDialog(contact, 0);
						}
					}
				}
			}
		});

		// Registers this activity as the field's Refreshable, which routes those events to
		// refresh.
		emailField.setOnFilteredKeyListener(this);

		if (adapter == null) {
			adapter = createAdapter();
		}
		emailField.setAdapter(adapter);
	}

	/**
	 * requestCode is not read; every recipient goes into the application's shared token list.
	 */
	void addRecipientAndRefresh(ErrorDetails contact, int requestCode) {
		app.getRecipientTokens().add(contact);
		refreshTokenLayout();
	}

	/**
	 * Shows a token's name and address with a delete button, anchored where the token was clicked.
	 * Tapping either text or outside the dialog dismisses it.
	 */
	public void showRecipientDialog(final ErrorDetails token, int mode,
			int location[]) {

		final Dialog dialog = new Dialog(ShareLinkActivity.this,
				R.style.Theme_CustomDialog);

		dialog.setContentView(R.layout.custom_dialog);
		TextView tvRecipName = (TextView) dialog
				.findViewById(R.id.tvRecipTokenName);
		TextView tvRecipText = (TextView) dialog
				.findViewById(R.id.tvRecipTokenEmail);

		Button deleteToken = (Button) dialog
				.findViewById(R.id.btnRecipTokenDelete);

		tvRecipName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		tvRecipText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		deleteToken.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lastTokenHighlighted = false;
				if (removeTokenFromList(token, app.getRecipientTokens())) {
					refreshTokenLayout();
				}
				dialog.dismiss();
			}
		});

		String name = token.toString();
		String email = token.getFirstValue();
		if (TextUtils.isEmpty(name))
			name = token.getFirstValue();
		if (name.equals(email))
			email = "";

		tvRecipName.setText(name);
		tvRecipText.setText(email);

		dialog.setCanceledOnTouchOutside(true);

		// position dialog where it was clicked
		final WindowManager.LayoutParams params = dialog.getWindow()
				.getAttributes();
		// With TOP|LEFT gravity, x and y place the dialog's corner at the clicked token's screen
		// position.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = location[0];
		params.y = location[1];

		dialog.show();
	}

	/**
	 * Adds only when both the token and the list are non-null, and returns whether it did; the
	 * caller must then call refreshTokenLayout.
	 */
	boolean addTokenToList(ErrorDetails token) {
		boolean retval = false;
		List<ErrorDetails> list = getTokenList();
		if (token != null && list != null) {
			list.add(token);
			retval = true;
		}
		return retval;
	}

	/**
	 * Removes the first element that isSameAs matches, by its tracked index, then breaks so the
	 * iterator is never advanced after the list changes. Returns false for null or empty input or
	 * when nothing matches.
	 */
	boolean removeTokenFromList(ErrorDetails token, List<ErrorDetails> list) {
		boolean retval = false;
		if (token == null || list == null || list.size() == 0) {
			return retval;
		}
		int index = 0;
		for (Iterator<ErrorDetails> iterator = list.iterator(); iterator
				.hasNext();) {
			ErrorDetails tokenSource = iterator.next();
			if (token.isSameAs(tokenSource)) {
				list.remove(index);
				retval = true;
				break;
			}
			index++;
		}
		return retval;
	}

	/**
	 * Type 1 maps to "@"; any other type maps to "".
	 */
	String getSeparator(int separatorType) {
		if (separatorType == 1) {
			return "@";
		} else {
			return "";
		}
	}

	/**
	 * Inflates the layout, refills each field from the application's draft, then sets the title
	 * and checkbox visibility from shareType and the node. For type 0 the upload box is shown only
	 * for folders; other types hide both boxes. If the node is null, the email field, contacts
	 * button and token rows are left unwired.
	 */
	void setupGui() {
		setContentView(R.layout.activity_share_link);

		final Resources res = getResources();

		tokensLayout = (LinearLayout) findViewById(R.id.share_link_emails_layout_tokens_out);
		addContactsButton = (ImageButton) findViewById(R.id.ibAddFromContacts);
		emailField = (CustomAutoCompleteTextView) findViewById(R.id.et_share_link_emails);

		messageField = (EditText) findViewById(R.id.et_share_link_message);
		authCheckBox = (CheckBox) findViewById(R.id.cb_share_link_useAuth);
		uploadCheckBox = (CheckBox) findViewById(R.id.cb_share_link_allowUpload);
		emailsLabel = (TextView) findViewById(R.id.tv_share_link_emails_label);

		// The draft is restored from the application rather than from a Bundle, so it persists for
		// as long as the application object does.
		emailField.setText(app.getShareDraftRecipient());
		authCheckBox.setChecked(app.getShareDraftUseAuth());
		uploadCheckBox.setChecked(app.getShareDraftAllowUpload());

		messageField.setText(app.getShareDraftMessage());

		shareType = app.getShareType();
		node = app.getShareNode();

		if (node == null) {
			logDebug("setupGUI: Error, node is null");
		} else {

			if (shareType == 0) {
				if (node.isFile()) {
					setTitle(res
							.getString(R.string.share_activity_send_file_link_desc));
					uploadCheckBox.setVisibility(View.INVISIBLE);
				} else {
					setTitle(res
							.getString(R.string.share_activity_send_folder_link_desc));
					uploadCheckBox.setVisibility(View.VISIBLE);
				}
				authCheckBox.setVisibility(View.VISIBLE);
			} else {
				if (shareType == 2) {
					setTitle(res
							.getString(R.string.share_activity_share_folder_desc_prefix)
							+ " \""
							+ node.getName()
							+ "\" "
							+ res.getString(R.string.share_activity_share_folder_desc_postfix));
				} else {
					setTitle(res
							.getString(R.string.share_activity_shared_folder_invite_desc)
							+ " \"" + node.getName() + "\"");
				}
				authCheckBox.setVisibility(View.INVISIBLE);
				uploadCheckBox.setVisibility(View.INVISIBLE);
			}
			setupEmailField(emailField);
			setupAddContactsButton(addContactsButton);
			refreshTokenLayout();
		}
	}

	/**
	 * Focusing the field cancels a pending highlight, so the next refresh highlights the last
	 * token again instead of deleting it.
	 */
	void onEmailFieldFocused(View view) {
		lastTokenHighlighted = false;
		refreshTokenLayout();
	}

	/**
	 * Set to the most recently picked contact, or null when its lookup failed.
	 */
	ErrorDetails pickedContact = new ErrorDetails();

	/**
	 * The contact is passed to the dialog through the application object; requestCode is not
	 * forwarded.
	 */
	void showContactChoiceDialog(ErrorDetails contact, int requestCode) {

		app.setSelectedContact(contact);
		ContactChoiceDialog.newInstance().show(getSupportFragmentManager(),
				"dialogSelectOneContact");
	}

	boolean isValidRecipient(String recipient) {
		boolean retval = false;

		if (!TextUtils.isEmpty(recipient)
				&& getSeparatorType(recipient) == 1
				&& !TextUtils.isEmpty(getDomainPart(recipient))
				&& !TextUtils.isEmpty(getLocalPart(recipient))) {
			retval = true;
		}
		return retval;
	}

	/**
	 * Returns 1 if the string contains any '@', and -1 if it has none.
	 */
	int getSeparatorType(String recipient) {
		int retval = -1;
		if (recipient.indexOf("@") != -1) {
			retval = 1;
		}
		return retval;
	}

	/**
	 * Reload when contacts were never loaded or were loaded more than 4 * 60 * 1000 = 240000 ms
	 * ago.
	 */
	boolean shouldRefreshContacts() {
		return app.getContactsLoadedTime() == null
				|| new Date().getTime() - app.getContactsLoadedTime().getTime() > 4 * 60 * 1000;
	}

	String joinRecipients() {
		String retval = "";
		for (Iterator<ErrorDetails> iterator = app.getRecipientTokens().iterator(); iterator
				.hasNext();) {
			ErrorDetails val = iterator.next();
			if (retval.length() != 0) {
				retval += ",";
			}
			retval += val.getFirstValue();
		}
		return retval;
	}

	/**
	 * Returns everything after the first "@", or the input unchanged when there is no "@".
	 */
	String getDomainPart(String email) {
		String retval = email;
		int separatorType = getSeparatorType(email);
		if (separatorType != -1) {
			int separatorPos = email.indexOf(getSeparator(separatorType));
			retval = email.substring(separatorPos + getSeparator(separatorType).length());
			retval = retval == null ? "" : retval;
		}
		return retval;
	}

	/**
	 * Returns the text before the first "@", or the whole input when there is no "@".
	 */
	String getLocalPart(String email) {
		String retval = email;
		int separatorType = getSeparatorType(email);
		if (separatorType != -1) {
			retval = email.substring(0, email.indexOf(getSeparator(separatorType)));
			retval = retval == null ? "" : retval;
		}
		return retval;
	}

	/**
	 * Merges the token addresses with any text left in the field and checks them in order: the
	 * typed text alone, a non-empty total, a message (required only for type 0), then the full
	 * list. Passing all checks submits the request as server task 11.
	 */
	void sendShareLink() {
		String message = messageField.getText().toString();
		String recipients = joinRecipients();
		boolean useAuthFlag = authCheckBox.isChecked();
		boolean allowUploadFlag = uploadCheckBox.isChecked();

		String currentRecipient = emailField.getText().toString();

		if (!TextUtils.isEmpty(currentRecipient)) {
			if (app.validateEmailAddresses(currentRecipient) == 0) {
				Toast.makeText(activity,
						"Invalid email address detected", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// Inserts a comma only when tokens exist, so tokens "a@x" and typed "b@y" give
			// "a@x,b@y".
			recipients = !TextUtils.isEmpty(recipients) ? recipients + ","
					: recipients;
			recipients += currentRecipient;
		}

		if (TextUtils.isEmpty(recipients)) {
			Toast.makeText(activity, "Emails field cannot be empty",
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(message)
				&& (shareType == 0)) {
			Toast.makeText(activity, "Message field cannot be empty",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// A result of 0 counts as invalid, and any other value passes.
		if (app.validateEmailAddresses(recipients) == 0) {
			Toast.makeText(activity,
					"Invalid email address detected", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		ShareParameters shareParameters = new ShareParameters(recipients,
				message, useAuthFlag, true, shareType, allowUploadFlag);
		app.startServerTask(this, true,
				11, node, null,
				shareParameters, false, null, null);
	}

	public BisApplication getApp() {
		return app;
	}

	List<ErrorDetails> getTokenList() {
		return app.getRecipientTokens();
	}

	/**
	 * Needs two calls to delete: the first highlights the last token, and the second removes it
	 * and clears the flag. An empty or null list does nothing.
	 */
	@Override
	public void refresh() {

		List<ErrorDetails> tokens = getTokenList();
		if (tokens == null || tokens.size() == 0) {
			return;
		}

		if (lastTokenHighlighted == false) {
			lastTokenHighlighted = true;
			refreshTokenLayout();
		} else {
			lastTokenHighlighted = false;
			if (removeLastToken()) {
				refreshTokenLayout();
			}
		}
	}

	boolean removeLastToken() {
		boolean retval = false;
		List<ErrorDetails> tokens = getTokenList();
		if (tokens == null || tokens.size() == 0) {
			return retval;
		} else {
			// The list is the application's token list, so the removal outlasts this activity
			// instance.
			tokens.remove(tokens.size() - 1);
			retval = true;
		}
		return retval;
	}

	void refreshTokenLayout() {
		int offset = getReservedRowWidth();
		List<ErrorDetails> tokens = getTokenList();
		layoutTokenRows(tokensLayout, tokens, offset);
	}

	int cachedReservedWidth = 0;

	/**
	 * Reserves three times the contacts button's width plus the label's width. Example: 48 and 100
	 * give 244. A nonzero result is cached, and a call where both widths are 0 returns the cache,
	 * which starts at 0.
	 */
	int getReservedRowWidth() {
		int reservedWidth = 0;
		if (null != this.addContactsButton) {
			this.addContactsButton.measure(0, 0);
			reservedWidth += this.addContactsButton.getWidth() * 3;
		}
		if (null != emailsLabel) {
			emailsLabel.measure(0, 0);
			reservedWidth += emailsLabel.getWidth() * 1;
		}
		if (0 != reservedWidth) {
			cachedReservedWidth = reservedWidth;
		}
		return cachedReservedWidth;
	}

	/**
	 * Passes the current phone-book list, which may be null before the first load.
	 */
	AutoCompleteAdapter createAdapter() {
		return new AutoCompleteAdapter(activity, app,
				R.layout.auto_complete_entry, android.R.id.text1,
				app.getPhoneBookContacts());
	}

	void goBack() {
		super.onBackPressed();
	}

	/**
	 * Resets the shared draft: auth on, upload off, empty message and recipient. The token list
	 * becomes null rather than empty, which is why addTokenToList, refresh and removeLastToken
	 * check for null.
	 */
	void clearShareDraft() {
		app.setRecipientTokens(null);
		app.setShareDraftMessage("");
		app.setShareDraftUseAuth(true);
		app.setShareDraftAllowUpload(false);
		app.setShareDraftRecipient("");
	}

	/**
	 * Rebuilds accountEntries from the given accounts; an account type with no matching
	 * authenticator makes findAuthenticatorType throw.
	 */
	@Override
	public void onAccountsUpdated(Account[] accounts) {
		accountEntries.clear();

		AccountManager accountManager = AccountManager.get(this);
		String accountName;
		String accountType;
		AuthenticatorDescription accountDescr;

		AuthenticatorDescription[] authDesc = accountManager
				.getAuthenticatorTypes();
		AccountEntry accountEntry;

		for (int i = 0; i < accounts.length; i++) {
			accountName = accounts[i].name;
			accountType = accounts[i].type;
			accountDescr = findAuthenticatorType(accountType, authDesc);

			accountEntry = new AccountEntry(accountName, accountDescr);
			accountEntries.add(accountEntry);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode is not checked here; processContactPickResult ignores null data.
		if (requestCode == 0) {
			processContactPickResult(data, requestCode);
		}
	}

	/**
	 * activity and app must be set before setupGui and logDebug run, and accountEntries must exist
	 * before registration triggers the first accounts callback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		app = (BisApplication) this.getApplicationContext();
		BisApplication.initialize();
		// Replaces the process-wide default handler, so uncaught exceptions on any thread go to
		// the StackTraceReporter with the app's stack-trace directory.
		Thread.setDefaultUncaughtExceptionHandler(new StackTraceReporter(
				app.getStackTraceDir(), null));

		setupGui();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		accountEntries = new ArrayList<AccountEntry>();
		AccountManager.get(this).addOnAccountsUpdatedListener(this, null, true);

		if (shouldRefreshContacts()) {
			logDebug("onCreate: refresh PB list");
			runGetPhoneBookContactsTask();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.bis_share_link, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		AccountManager.get(this).removeOnAccountsUpdatedListener(this);
	}

	/**
	 * Home and Cancel both discard the draft before leaving; Send stays on the screen unless
	 * validation passes and the task is started.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.menu_option_cancel:
			clearShareDraft();
			goBack();
			break;
		case R.id.menu_option_send:
			sendShareLink();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onPause() {
		logDebug("onPause called");
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public void onResume() {
		logDebug("onResume called");
		// Re-inflates the layout and refills it from the draft, so view fields set earlier are
		// replaced with new views.
		setupGui();
		if (shouldRefreshContacts()) {
			logDebug("onResume: refresh PB list");
			runGetPhoneBookContactsTask();
		}
		// Marks this activity as the application's current one before the superclass resumes it.
		app.setCurrentActivity(this);
		super.onResume();
	}

	/**
	 * Writes the draft to the application instead of outState; setupGui reads it back. Tokens
	 * already live on the application.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		app.setShareDraftRecipient(emailField.getText().toString());
		app.setShareDraftMessage(messageField.getText().toString());
		app.setShareDraftUseAuth(authCheckBox.isChecked());
		app.setShareDraftAllowUpload(uploadCheckBox.isChecked());
		super.onSaveInstanceState(outState);
	}

}
