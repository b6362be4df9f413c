/*
 * Limits and counts what the user types into an EditText. The constructor installs three input
 * filters: one drops an insertion containing '&', one drops an insertion matching the emoji
 * pattern, and one caps the length at maxNum. The TextWatcher callbacks record where the cursor
 * should land. afterTextChanged then updates an optional counter view showing the characters left
 * and moves the cursor.
 */
package com.qualatec.android.xdoolii.ui.common;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.qualatec.android.xdoolii.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//内容监听
public class ContentTextWatcher implements TextWatcher {
	private static final String TAG = ContentTextWatcher.class.getSimpleName();

	public ContentTextWatcher(Context context, EditText mContent, TextView mMaxText, int dispNum, int maxNum) {
		this.context = context;
		this.mContent = mContent;
		this.mMaxText = mMaxText;
		this.mDispNum = dispNum;
		this.mMaxNum = maxNum;
		// setFilters replaces any filters already on the EditText. Filters run in array order, so
		// the length cap only sees text the first two let through.
		this.mContent.setFilters(new InputFilter[] { invalidFilter, emojiFilter, new InputFilter.LengthFilter(maxNum) });
	}
	
	public ContentTextWatcher(Context context, EditText mContent, TextView mMaxText, int maxNum) {
		this(context, mContent, mMaxText, 0, maxNum);
	}
	Context context;
	private EditText mContent;
	private TextView mMaxText;
	private int mMaxNum;
	private int mDispNum;

	private int selectionEnd;

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Utils.logh(TAG, "onTextChanged: " + mContent.getSelectionStart() + " " + mContent.getSelectionEnd());
		// Puts the cursor after the inserted text: typing "ab" at offset 3 gives start 3 and count
		// 2, so selectionEnd is 5. This overrides the value stored by beforeTextChanged.
		selectionEnd = start + count;
		Utils.logh(TAG, "111 onTextChanged selectionEnd: " + selectionEnd + " start+ : "
				+ (start + count) + " before+ : " + (before + count));

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		Utils.logh(TAG, "beforeTextChanged: " + mContent.getSelectionStart() + " " + mContent.getSelectionEnd());
		selectionEnd = mContent.getSelectionEnd();

	}

	@Override
	public void afterTextChanged(Editable s) {
		Utils.logh(TAG, "afterTextChanged selectionEnd: " + selectionEnd + " s: " + s.toString());
		int number = s.length();
		if (mMaxText != null) {
			// 显示字符数
			if (mDispNum != 0 && mDispNum + number < mMaxNum) {
				Utils.setGone(mMaxText);
			} else {
				Utils.setVisible(mMaxText);
			}
			// 字符数达到上限显示为红色
			if (number >= mMaxNum) {
				mMaxText.setTextColor(0xffFF0000);
			} else {
				mMaxText.setTextColor(0xff999999);
			}
			// The counter shows the characters left, e.g. 100 - 85 = 15.
			number = mMaxNum - number;
			mMaxText.setText(String.valueOf(number));
		}
		// 设置光标位置
		mContent.setSelection(selectionEnd);

	}

	InputFilter invalidFilter = new InputFilter() {
		Pattern invalid = Pattern.compile("&", 0);

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			Matcher invalidMatcher = invalid.matcher(source);
			if (invalidMatcher.find()) {
				// Returning an empty string drops the whole inserted chunk, not just the matching
				// character; returning null keeps the input unchanged.
				return "";
			} else {
				return null;
			}
		}
	};

	InputFilter emojiFilter = new InputFilter() {
		Pattern emoji = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]",
				Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			Matcher emojiMatcher = emoji.matcher(source);
			if (emojiMatcher.find()) {
				return "";
			} else {
				return null;
			}
		}
	};
}
