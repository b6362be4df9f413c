package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for Umeng push's UMessage (not served): a push message read from its JSON; extra holds
 * the object "extra" as texts, null when the message has none.
 */
public class UMessage {

	public Map<String, String> extra;

	public UMessage(JSONObject json) {
		JSONObject ex = json.optJSONObject("extra");
		if (ex != null) {
			extra = new HashMap<String, String>();
			Iterator<String> keys = ex.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				extra.put(key, ex.optString(key));
			}
		}
	}
}
