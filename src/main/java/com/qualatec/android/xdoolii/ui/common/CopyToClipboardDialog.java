/*
 * Shows a one-item list dialog over the given context. Tapping its copy entry hands the text to
 * Utils.copyToClipboard. Closing the dialog without a choice copies nothing.
 */
package com.qualatec.android.xdoolii.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.utils.Utils;

/**
 * A one-item "copy" list dialog; choosing it puts the text on the clipboard.
 */
public class CopyToClipboardDialog {

	private Context context;

	public CopyToClipboardDialog(Context context) {
		this.context = context;
	}

	public void showCopyDialog(final String text) {
		new AlertDialog.Builder(context)
		.setItems(new String[] { context.getString(R.string.str_circle_dialog_menu_copy) }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list has one item, so which is always 0 and is not checked.
				Utils.copyToClipboard(context, text);
			}
		}).show();
	}
}
