/*
 * Supplies images for Html.fromHtml. Each img source is resolved against the app's server path,
 * then downloaded and decoded on the calling thread and sized to a square. Any failure in opening,
 * reading or decoding returns null.
 */
package com.qualatec.android.xdoolii.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.utils.FileUtils;

import java.io.InputStream;
import java.net.URL;

public class HtmlImgGetter implements Html.ImageGetter {
	private Context context;

	public HtmlImgGetter(Context context) {
		this.context = context;
	}

	@Override
	public Drawable getDrawable(String source) {
		URL url;
		Drawable drawable = null;
		String filePathName = FileUtils.getFilePathName(MainApp.getInstance().getServerPath(), source);
		try {
			url = new URL(filePathName);
			InputStream in = url.openStream();
			try {
				drawable = Drawable.createFromStream(in, "");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return drawable;
		}
		if (drawable == null) {
			return null;
		}
		// getDimension returns pixels, and the cast truncates, e.g. 23.6 becomes 23.
		int size = (int) context.getResources().getDimension(R.dimen.web_face_size);
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}
}
