package com.umeng.message;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Umeng push's tag manager (not served): the device's push tags, kept locally.
 */
public class TagManager {

	private static final String KEY_TAGS = "tags";
	private final SharedPreferences prefs;

	TagManager(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/** The tags, sorted; empty when none. */
	public List<String> list() {
		List<String> tags = new ArrayList<String>(prefs.getStringSet(KEY_TAGS, Collections.<String>emptySet()));
		Collections.sort(tags);
		return tags;
	}

	public void add(String... tags) {
		Set<String> all = new HashSet<String>(prefs.getStringSet(KEY_TAGS, Collections.<String>emptySet()));
		Collections.addAll(all, tags);
		prefs.edit().putStringSet(KEY_TAGS, all).commit();
	}

	public void reset() {
		prefs.edit().remove(KEY_TAGS).commit();
	}
}
