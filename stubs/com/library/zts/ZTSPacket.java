// Replaces the maker's com.library.zts.ZTSPacket (not served): the helpers the app calls.
// - repStr fills a text's placeholders %s / %d (or numbered %1$s, %2$d) in turn with the values.
// - Serializing: text <-> base64 (standard alphabet, no line breaks) of the GZIP of its UTF-8
//   bytes; fileGetStringFromB64zip reads the same form (ZTSHttp replies carry it in resultData).
// - Zip: the text files of a ZIP archive (asset or stream).
// - The debug-data file (readDebuggerData, ErrorReporter.saveAsFile, crash reports) is
//   DEBUG_FILE in the app's files dir.
// - News: getNewsMustShow is true while the text of the news asset differs from the one last
//   marked as shown; showHelpDialog/showWebDialog show HTML in a DialogWebView.
package com.library.zts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZTSPacket {

	static final String TAG = "ZTSPacket";
	static final String DEBUG_FILE = "zts_debug_data.txt";
	static final String REPORT_EMAIL = "crash-reports@mail.example";
	static final String PREF_KEY_NEWS_SHOWN = "zts_news_shown_hash";

	public static ErrorReporter errorReporter;

	public enum ESendAnyEmailTypes {
		Html, Message
	}

	public static class EmailAttachments {
		public ArrayList<Uri> uris = new ArrayList<Uri>();
	}

	public static class CustomDialogParams {
		final Integer styleResId;
		final Integer layoutResId;

		public CustomDialogParams(Integer styleResId, Integer layoutResId) {
			this.styleResId = styleResId;
			this.layoutResId = layoutResId;
		}
	}

	/** A dialog of the given style and layout that shows HTML in the first WebView of the layout; a button with id btOk in the layout closes it. */
	public static class DialogWebView extends Dialog {
		final WebView webView;

		public DialogWebView(Context context, CustomDialogParams params) {
			super(context, params != null && params.styleResId != null ? params.styleResId : 0);
			if (params != null && params.layoutResId != null)
				setContentView(params.layoutResId);
			WebView found = findWebView(getWindow().getDecorView());
			if (found == null) {
				found = new WebView(context);
				setContentView(found);
			}
			webView = found;
			int btOKId = context.getResources().getIdentifier("btOk", "id", context.getPackageName());
			View btOK = btOKId != 0 ? findViewById(btOKId) : null;
			if (btOK != null) {
				btOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}
		}

		private static WebView findWebView(View view) {
			if (view instanceof WebView)
				return (WebView) view;
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					WebView w = findWebView(group.getChildAt(i));
					if (w != null)
						return w;
				}
			}
			return null;
		}
	}

	public static class ErrorReporter implements Thread.UncaughtExceptionHandler {
		public boolean sendEmailImmediatelyOnCrash = true;
		final Thread.UncaughtExceptionHandler previous;

		ErrorReporter(Thread.UncaughtExceptionHandler previous) {
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			uncaughtExceptionCreateText(ex, "Thread: " + thread.getName());
			if (previous != null)
				previous.uncaughtException(thread, ex);
		}

		/** Writes a report of the exception into the debug-data file and, if asked, offers it by e-mail at once. */
		public void uncaughtExceptionCreateText(Throwable ex, String addendum) {
			Context c = ZTSApplication.getContext();
			String text = "Error report " + new java.util.Date() + "\nApp version: " + ZTSApplication.getVersion()
					+ "\nAndroid: " + Build.VERSION.RELEASE + " " + Build.MODEL + "\n" + addendum + "\n" + Log.getStackTraceString(ex);
			saveAsFile(text);
			if (sendEmailImmediatelyOnCrash && c != null)
				sendAnyEmail(c, new String[]{REPORT_EMAIL}, c.getPackageName() + " error report", text);
		}

		/** Appends the text to the debug-data file. */
		public static void saveAsFile(String text) {
			try {
				FileOutputStream out = new FileOutputStream(new File(ZTSApplication.getContext().getFilesDir(), DEBUG_FILE), true);
				out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
				out.close();
			} catch (IOException e) {
				Log.e(TAG, "saveAsFile: " + e);
			}
		}
	}

	public static class Serializing {
		/** base64 of the GZIP of the text, or null when text is null */
		public static String getStringZipped(String text) {
			if (text == null)
				return null;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				GZIPOutputStream zip = new GZIPOutputStream(bytes);
				zip.write(text.getBytes(StandardCharsets.UTF_8));
				zip.close();
				return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
			} catch (IOException e) {
				return null;
			}
		}

		/** The text of getStringZipped's form, or null when b64 is null or not of that form */
		public static String getStringUnzipped(String b64) {
			if (b64 == null)
				return null;
			try {
				return readAll(new GZIPInputStream(new ByteArrayInputStream(Base64.decode(b64, Base64.DEFAULT))));
			} catch (IOException | IllegalArgumentException e) {
				Log.e(TAG, "getStringUnzipped: " + e);
				return null;
			}
		}
	}

	public static class Files {
		public static BufferedInputStream getBufferedInputStreamOfFile(String path) throws FileNotFoundException {
			return new BufferedInputStream(new FileInputStream(path));
		}

		public static String readStringFileFromLocation(String path) throws IOException {
			return readAll(new FileInputStream(path));
		}

		/** The asset's text, or null when it can't be read */
		public static String readAssetTextFile(AssetManager assets, String name) {
			try {
				return readAll(assets.open(name));
			} catch (IOException e) {
				Log.e(TAG, "readAssetTextFile: " + name + " " + e);
				return null;
			}
		}

		public static String readAssetTextFile(Context context, String name) {
			return readAssetTextFile(context.getAssets(), name);
		}

		/** The names in the asset folder (its files and sub-folders), empty when it can't be listed */
		public static String[] listAssetFileNames(AssetManager assets, String path) {
			try {
				String[] names = assets.list(path);
				if (names == null)
					return new String[0];
				// Robolectric's host lists the files of the sub-folders too, as "sub/file"
				LinkedHashSet<String> own = new LinkedHashSet<String>();
				for (String name : names)
					own.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
				return own.toArray(new String[0]);
			} catch (IOException e) {
				return new String[0];
			}
		}
	}

	public static class Zip {
		public static class TextFileListItem {
			public String fileName;
			public String fileContent;
		}

		public static ArrayList<TextFileListItem> unzipFromAssetMultipleTextFiles(AssetManager assets, String name) {
			try {
				return unzipMultipleTextFilesFromStream(assets.open(name));
			} catch (IOException e) {
				throw new RuntimeException("unzip asset: " + name, e);
			}
		}

		/** The files of the ZIP stream as texts, folders left out */
		public static ArrayList<TextFileListItem> unzipMultipleTextFilesFromStream(InputStream in) {
			ArrayList<TextFileListItem> list = new ArrayList<TextFileListItem>();
			try {
				ZipInputStream zip = new ZipInputStream(in);
				for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
					if (e.isDirectory())
						continue;
					TextFileListItem item = new TextFileListItem();
					item.fileName = e.getName();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					for (int n; (n = zip.read(buf)) > 0; )
						bytes.write(buf, 0, n);
					item.fileContent = bytes.toString("UTF-8");
					list.add(item);
				}
				zip.close();
			} catch (IOException e) {
				throw new RuntimeException("unzip", e);
			}
			return list;
		}
	}

	public static class imgHandle {
		public static Drawable getDrawableFromAsset(AssetManager assets, String name) {
			try {
				return getDrawableFromBufferedInputStream(new BufferedInputStream(assets.open(name)));
			} catch (IOException e) {
				throw new RuntimeException("image asset not found: " + name, e);
			}
		}

		public static Drawable getDrawableFromBufferedInputStream(BufferedInputStream in) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			try {
				in.close();
			} catch (IOException e) {
			}
			if (bitmap == null)
				throw new RuntimeException("image can't be decoded");
			return new BitmapDrawable(ZTSApplication.getContext().getResources(), bitmap);
		}
	}

	static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				bytes.write(buf, 0, n);
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static String fileGetStringFromB64zip(String b64) {
		return Serializing.getStringUnzipped(b64);
	}

	public static boolean cmpString(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isStrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean nullSafeEquals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?[sd]");

	/** The text with its placeholders %s / %d, or numbered %1$s / %1$d, replaced by the values */
	public static String repStr(String text, Object... values) {
		if (text == null)
			return null;
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuffer out = new StringBuffer();
		int next = 0;
		while (m.find()) {
			int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
			String value = i >= 0 && i < values.length ? String.valueOf(values[i]) : m.group();
			m.appendReplacement(out, Matcher.quoteReplacement(value));
		}
		m.appendTail(out);
		return out.toString();
	}

	public static String repStr(Context context, int resId, Object... values) {
		return repStr(context.getString(resId), values);
	}

	public static String strFormat(String format, Object... values) {
		return String.format(format, values);
	}

	public static int arrayFind(int[] array, int value) {
		if (array != null)
			for (int i = 0; i < array.length; i++)
				if (array[i] == value)
					return i;
		return -1;
	}

	public static int arrayFind(Object[] array, Object value) {
		if (array != null)
			for (int i = 0; i < array.length; i++)
				if (nullSafeEquals(array[i], value))
					return i;
		return -1;
	}

	/** The values of a and then those of b not yet in it; a null array counts as empty */
	public static int[] arrayMergeSafe(int[] a, int[] b) {
		int[] out = new int[(a == null ? 0 : a.length) + (b == null ? 0 : b.length)];
		int n = 0;
		for (int[] src : new int[][]{a, b})
			if (src != null)
				for (int v : src) {
					boolean known = false;
					for (int i = 0; i < n && !known; i++)
						known = out[i] == v;
					if (!known)
						out[n++] = v;
				}
		int[] ret = new int[n];
		System.arraycopy(out, 0, ret, 0, n);
		return ret;
	}

	public static int[] arrayToIntArray(Collection<Integer> list) {
		int[] ret = new int[list.size()];
		int i = 0;
		for (Integer v : list)
			ret[i++] = v;
		return ret;
	}

	/** The array without its null elements */
	@SuppressWarnings("unchecked")
	public static <T> T[] arrayAnyShrink(Class<T> type, T[] array) {
		if (array == null)
			return null;
		ArrayList<T> list = new ArrayList<T>();
		for (T t : array)
			if (t != null)
				list.add(t);
		return list.toArray((T[]) Array.newInstance(type, list.size()));
	}

	/** a followed by b; a null array counts as empty */
	@SuppressWarnings("unchecked")
	public static <T> T[] arrayJoin(Class<T> type, T[] a, T... b) {
		int la = a == null ? 0 : a.length, lb = b == null ? 0 : b.length;
		T[] ret = (T[]) Array.newInstance(type, la + lb);
		if (la > 0)
			System.arraycopy(a, 0, ret, 0, la);
		if (lb > 0)
			System.arraycopy(b, 0, ret, la, lb);
		return ret;
	}

	public static boolean isInternetConnected(Context context, boolean showMessage) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (!connected && showMessage)
			Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
		return connected;
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			Log.e(TAG, "no activity for " + intent + " " + e);
		}
	}

	public static void showWebUrl(Context context, String url) {
		startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void sendAnyEmail(Context context, String[] to, String subject, String body) {
		sendAnyEmail(context, to, subject, body, null, null);
	}

	/** Starts an ACTION_SEND (ACTION_SEND_MULTIPLE for several attachments) e-mail intent */
	public static void sendAnyEmail(Context context, String[] to, String subject, String body, EmailAttachments attachments, ESendAnyEmailTypes type) {
		int count = attachments == null ? 0 : attachments.uris.size();
		Intent intent = new Intent(count > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (type == ESendAnyEmailTypes.Html) {
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
		} else {
			intent.setType(type == ESendAnyEmailTypes.Message ? "message/rfc822" : "text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		if (count == 1)
			intent.putExtra(Intent.EXTRA_STREAM, attachments.uris.get(0));
		else if (count > 1)
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments.uris);
		if (count > 0)
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(context, intent);
	}

	/** The content of the debug-data file (null when there is none); clear deletes the file */
	public static String readDebuggerData(Context context, boolean clear) {
		File file = new File(context.getFilesDir(), DEBUG_FILE);
		String text = null;
		try {
			if (file.exists())
				text = readAll(new FileInputStream(file));
		} catch (IOException e) {
			Log.e(TAG, "readDebuggerData: " + e);
		}
		if (clear)
			file.delete();
		return text;
	}

	/** Sets up the crash reporter once, then offers a report left in the debug-data file by e-mail. */
	public static void ErrorReporterInitAndShow(final Activity activity) {
		if (errorReporter == null) {
			errorReporter = new ErrorReporter(Thread.getDefaultUncaughtExceptionHandler());
			Thread.setDefaultUncaughtExceptionHandler(errorReporter);
		}
		final String report = readDebuggerData(activity, false);
		if (isStrEmpty(report))
			return;
		new AlertDialog.Builder(activity)
				.setTitle("Error report")
				.setMessage("The app had an error. Send the report to the developer?")
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						readDebuggerData(activity, true);
						sendAnyEmail(activity, new String[]{REPORT_EMAIL}, activity.getPackageName() + " error report", report);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						readDebuggerData(activity, true);
					}
				})
				.show();
	}

	/** True when the news asset differs from the one last marked as shown; markShown remembers it as shown. */
	public static boolean getNewsMustShow(Context context, boolean markShown) {
		String news = Files.readAssetTextFile(context, ZTSConstants.ASSET_FILE_NEWS);
		if (isStrEmpty(news))
			return false;
		String hash = String.valueOf(news.hashCode());
		if (cmpString(Prefs.getString(context, PREF_KEY_NEWS_SHOWN, null), hash))
			return false;
		if (markShown)
			Prefs.setString(context, PREF_KEY_NEWS_SHOWN, hash);
		return true;
	}

	/** Shows the HTML asset in a DialogWebView; null when the asset can't be read */
	public static DialogWebView showHelpDialog(Activity activity, int titleResId, String assetName, CustomDialogParams params) {
		String html = Files.readAssetTextFile(activity, assetName);
		if (html == null)
			return null;
		return showWebDialog(activity, titleResId, null, params, html);
	}

	/** Shows the HTML (asset paths relative to the assets) in a DialogWebView titled by titleResId (if not 0) or title (if not null). */
	public static DialogWebView showWebDialog(Activity activity, int titleResId, String title, CustomDialogParams params, String html) {
		DialogWebView dialog = new DialogWebView(activity, params);
		if (titleResId != 0)
			dialog.setTitle(titleResId);
		else if (title != null)
			dialog.setTitle(title);
		dialog.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
		dialog.show();
		return dialog;
	}
}
