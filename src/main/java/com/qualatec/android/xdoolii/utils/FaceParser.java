/*
 * Turns smiley text codes into inline images. A singleton, created on first use, loads two
 * parallel resource arrays, one of texts and one of drawables, into a map. It also builds a single
 * regex that matches any of the codes. replaceByFace scans text with that regex and attaches an
 * ImageSpan to each match. The two list getters read the same resource arrays again on every call.
 */
package com.qualatec.android.xdoolii.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.qualatec.android.xdoolii.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceParser {

	private Context mContext;
	
	private HashMap<String, Integer> mSmileyToRes;
	private Pattern mPattern;
	
	private static FaceParser instance = null;

	/**
	 * The first call creates the instance and keeps the application context, not the caller's
	 * context, so a passed Activity is not held. Later calls ignore their argument.
	 */
	public static FaceParser getInstance(Context context) {
		if (instance == null) {
			instance = new FaceParser(context.getApplicationContext());
		}
		return instance;
	}
	

	private FaceParser(Context context) {
		mContext = context;
		mSmileyToRes = buildFaceToRes();
	}
	
	/**
	 * Texts and drawables are paired by index, so the two arrays must have the same length or
	 * construction throws. An entry that is not a resource falls back to R.drawable.f_ok. As a
	 * side effect this method sets mPattern, which replaceByFace depends on.
	 */
	private HashMap<String, Integer> buildFaceToRes() {
		Resources res = mContext.getResources();
		String[] faceTxt = res.getStringArray(R.array.array_default_smiley_texts);
		TypedArray ta = res.obtainTypedArray(R.array.array_default_smiley_drawable);
		
		final int len = ta.length();
		if (len != faceTxt.length) {
			throw new IllegalStateException("Face resource ID/text dismatch!");
		}
		HashMap<String, Integer> faceToRes = new HashMap<String, Integer>(len);

		for (int i = 0; i < len; i ++) {
			faceToRes.put(faceTxt[i], ta.getResourceId(i, R.drawable.f_ok));
		}
		ta.recycle();
		
		mPattern = buildPattern(faceTxt);
		return faceToRes;
	}
	/**
	 * Builds an alternation of quoted codes: codes a and b give (\Qa\E|\Qb\E), with the trailing |
	 * replaced by the closing parenthesis. Alternatives are tried in array order, so if one code
	 * is a prefix of another, the earlier code wins. An empty array would leave only ")", which
	 * does not compile.
	 */
	private Pattern buildPattern(String[] faceTxt) {
		StringBuilder psb = new StringBuilder(faceTxt.length * 3);
		psb.append('(');
		for (String s : faceTxt) {
			psb.append(Pattern.quote(s));
			psb.append('|');
		}
		psb.replace(psb.length() - 1, psb.length(), ")");

		return Pattern.compile(psb.toString());
	}
	/**
	 * Every match is the exact text of some array entry, which is a map key, so the lookup finds a
	 * resource id. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from being drawn
	 * into the image. The characters are copied unchanged; only spans are added.
	 */
	public CharSequence replaceByFace(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		
		int resId ;
		Matcher matcher = mPattern.matcher(text);
		while (matcher.find()) {
			resId = mSmileyToRes.get(matcher.group());

			builder.setSpan(new ImageSpan(mContext, resId),
					matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return builder;
	}
	
	public ArrayList<String> getFacesTextList() {
		Resources res = mContext.getResources();
		String[] faceTxt = res.getStringArray(R.array.array_default_smiley_texts);
		ArrayList<String> list = new ArrayList<String>();
		for(String s : faceTxt) {
			list.add(s);
		}
		return list;
	}
	
	/**
	 * The order matches getFacesTextList index by index, with the same f_ok fallback used when the
	 * map is built.
	 */
	public ArrayList<Integer> getFacesDrawableList() {
		Resources res = mContext.getResources();
		TypedArray ta = res.obtainTypedArray(R.array.array_default_smiley_drawable);
		ArrayList<Integer> list = new ArrayList<Integer>();
		final int len = ta.length();
		for (int i = 0; i < len; i ++) {
			list.add(ta.getResourceId(i, R.drawable.f_ok));
		}
		ta.recycle();
		return list;
	}
}
