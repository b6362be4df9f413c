/*
 * Shows a one-button dialog with an optional title, a tip, styled content and a button label, and
 * calls a DialogAction callback when the user confirms. The texts come in through the constructor
 * and are applied in onCreateView. The shared confirmed flag limits confirm to one call per
 * instance, whether it comes from the button tap or from onDestroy. setDialogAction must be called
 * before either of these, or no callback fires.
 */
package com.qualatec.android.xdoolii.ui.common;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.utils.Utils;

@SuppressLint("ValidFragment")
public class CustomOKDialog extends DialogFragment {
	private TextView dialog_ok_title;
	private TextView dialog_ok_content;
	private TextView dialog_ok_tip;
	private Button dialog_ok;
	private String title = null;
	private SpannableStringBuilder content = null;
	private String buttonText = null;
	private String tip = null;
	private boolean confirmed = false;
	/**
	 * 提示内容
	 * 
	 * @param content
	 * @param buttonText
	 *            按钮文字
	 * @param tip
	 *            提示内容
	 */
	public CustomOKDialog(String title, String tip, SpannableStringBuilder content, String buttonText) {
		this.buttonText = buttonText;
		this.content = content;
		this.title = title;
		this.tip = tip;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME drops the standard dialog frame, so only the custom style and layout
		// appear.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.custom_ok_dialog_style);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_custom_ok, null);
		dialog_ok_title = (TextView) view.findViewById(R.id.dialog_ok_title);
		// A null title leaves the title view as the layout defines it; a non-null title is set and
		// made visible.
		if (title != null) {
			dialog_ok_title.setText(title);
			dialog_ok_title.setVisibility(View.VISIBLE);
		}
		dialog_ok_tip = (TextView) view.findViewById(R.id.dialog_ok_tip);
		dialog_ok_tip.setText(Utils.getTransferContent(getActivity(), tip));
		dialog_ok_content = (TextView) view.findViewById(R.id.dialog_ok_content);
		dialog_ok_content.setText(content);
		dialog_ok = (Button) view.findViewById(R.id.dialog_ok);
		// A null buttonText keeps the layout's own label.
		if (buttonText != null) {
			dialog_ok.setText(buttonText);
		}
		dialog_ok.setOnClickListener(new MyOnclickListener());
		return view;
	}

	class MyOnclickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_ok:
				// Checking confirmed stops a second tap from calling confirm again.
				if (dialogAction != null && !confirmed) {
					confirmed = true;
					dialogAction.confirm();
				}
				break;
			default:
				break;
			}
		}
	}

	private DialogAction dialogAction;

	public interface DialogAction {
		public void confirm();
	}

	public void setDialogAction(DialogAction dialogAction) {
		this.dialogAction = dialogAction;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Done here because the dialog window exists by this point. The window spans the full
		// screen width with a height fitted to its content, and a tap outside does not dismiss it.
		getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		getDialog().setCanceledOnTouchOutside(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// confirm also runs when the fragment is destroyed without a button tap, but not on a
		// configuration change, so it runs at most once per dialog.
		boolean changing = getActivity() != null && getActivity().isChangingConfigurations();
		if (dialogAction != null && !confirmed && !changing) {
			confirmed = true;
			dialogAction.confirm();
		}
	}
}
