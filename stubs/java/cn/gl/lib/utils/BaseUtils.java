package cn.gl.lib.utils;

import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for cn.gl.lib.utils.BaseUtils (served nowhere): the logging switch, logging and the
 * small view and text helpers the app calls through utils.Utils.
 */
public class BaseUtils {

	/** Debug switch: debug logs and debug-only checks run only when true. */
	public static boolean LOG_H = false;

	/** Debug log, written only when LOG_H is set. */
	public static void logh(String tag, String msg) {
		if (LOG_H) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void logw(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void logn(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/** The field's text without outer blanks, or null when nothing else is there. */
	public static String getEditTextString(EditText et) {
		String text = et.getText().toString().trim();
		return text.length() == 0 ? null : text;
	}

	/** The whole stream as UTF-8 text; "" when it can't be read. The caller closes the stream. */
	public static String transferIs2String(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			logw("BaseUtils", "transferIs2String: " + e.getMessage());
			return "";
		}
	}

	public static void setVisible(View... views) {
		setVisibility(View.VISIBLE, views);
	}

	public static void setGone(View... views) {
		setVisibility(View.GONE, views);
	}

	public static void setInvisible(View... views) {
		setVisibility(View.INVISIBLE, views);
	}

	/** Shows the first view and hides the others (GONE). */
	public static void setVisibleGone(View visible, View... gone) {
		setVisible(visible);
		setGone(gone);
	}

	private static void setVisibility(int visibility, View... views) {
		for (View v : views) {
			if (v != null) {
				v.setVisibility(visibility);
			}
		}
	}
}
