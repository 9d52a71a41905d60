/*
 * Records uncaught exceptions. The stack trace is turned into text and written to a timestamped
 * file when a log directory is set. It is then posted as a form when a report URL is set. Last, it
 * is passed to the handler that was the default when the reporter was built. Each step runs on the
 * thread that crashed.
 */
package com.weltatia.verosync.model;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * {@link Thread.UncaughtExceptionHandler} that saves the stack trace in a file
 * and/or posts it to a report URL, then passes the exception on to the
 * previous default handler.
 * 
 */
public class StackTraceReporter implements Thread.UncaughtExceptionHandler {
		private String logDirectory, reportUrl;
		private Thread.UncaughtExceptionHandler defaultHandler;

		public StackTraceReporter(String logDirectory, String reportUrl) {
				this.logDirectory = logDirectory;
				this.reportUrl = reportUrl;
				// Read at construction, so the reporter must be created before it is installed as
				// the default handler in order to keep the earlier handler.
				defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}

		private void writeToFile(String stacktrace, String filename) {
				BufferedWriter bos = null;
				try {
						bos = new BufferedWriter(new FileWriter(
										logDirectory + "/" + filename));
						bos.write(stacktrace);
						bos.flush();
				} catch (Exception e) {
						e.printStackTrace();
				} finally {
						// Close errors are ignored, and any earlier exception is only printed, so
						// a failed write does not stop the rest of the crash handling.
						if (bos != null) try { bos.close(); } catch (IOException e) {}
				}
		}

		private void postReport(String stacktrace, String filename) {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(reportUrl);
				List<NameValuePair> formparams = new ArrayList<NameValuePair>();
				// Sent as a UTF-8 URL-encoded form with fields filename and stacktrace; an
				// IOException is printed and otherwise ignored.
				formparams.add(new BasicNameValuePair("filename", filename));
				formparams.add(new BasicNameValuePair("stacktrace", stacktrace));
				try {
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
										formparams, "UTF-8");
						httpPost.setEntity(entity);
						httpClient.execute(httpPost);
				} catch (IOException e) {
						e.printStackTrace();
				}

		}

		String formatTimestamp(Date date) {
				SimpleDateFormat format = new SimpleDateFormat(
								"MM_dd_yyyy_HH_mm_ss");
				// The pattern gives month, day, four-digit year, 24-hour hour, minute and second
				// joined by underscores; a null date gives "Unknown".
				return date == null ? "Unknown" : format.format(date);
		}

		public void uncaughtException(Thread thread, Throwable exception) {
				String date = formatTimestamp(new Date());

				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				exception.printStackTrace(printWriter);
				String stacktrace = result.toString();
				printWriter.close();

				// "Bis_" plus the stamp plus ".stacktrace.txt"; two crashes in the same second
				// share a name, and FileWriter overwrites the earlier file.
				String filename = "Bis_" + date + ".stacktrace.txt";
				if (logDirectory != null)
						writeToFile(stacktrace, filename);
				if (reportUrl != null)
						postReport(stacktrace, filename);

				// Called last so the usual uncaught-exception handling still runs after reporting.
				defaultHandler.uncaughtException(thread, exception);
		}
}
