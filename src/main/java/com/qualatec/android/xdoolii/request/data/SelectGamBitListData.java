package com.qualatec.android.xdoolii.request.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The canned phrases: group names in server order and each group's phrases.
 */
public class SelectGamBitListData {
	public ArrayList<String> mTitles;
	public HashMap<String, ArrayList<String>> mContents;

	/**
	 * Titles are copied; the phrase lists are the caller's own objects.
	 */
	public SelectGamBitListData(ArrayList<String> titles, HashMap<String, ArrayList<String>> contents) {
		mTitles = new ArrayList<String>(titles);
		mContents = new HashMap<String, ArrayList<String>>(contents);
	}
}
