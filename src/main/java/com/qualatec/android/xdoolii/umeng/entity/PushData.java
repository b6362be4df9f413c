/*
 * Holds the fields that every push message shares, built from a string-keyed extra map: title,
 * content, and a numeric message type decoded into MessageType. Subclasses pass the same map to
 * the protected constructor and then read their own keys from it. getPushDataType lets a caller
 * read the type before deciding which subclass to build.
 */
package com.qualatec.android.xdoolii.umeng.entity;

import java.io.Serializable;
import java.util.Map;

public abstract class PushData implements Serializable{
	
	private static final long serialVersionUID = 1L;

	protected String title;
	protected String content;
	protected MessageType type;
	
	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public MessageType getType() {
		return type;
	}
	
	/**
	 * If the title or content key is missing, that field stays null. A missing or non-numeric type
	 * key makes Integer.parseInt throw NumberFormatException.
	 */
	protected PushData(Map<String, String> extra) {
		this.title = extra.get("msgTitle");
		this.content = extra.get("msgContent");
		this.type = PushData.MessageType.parseType(extra.get("type"));
	}
	
	
	
	public static final MessageType getPushDataType(Map<String, String> extra) {
		return MessageType.parseType(extra.get("type"));
	}
	

	public enum MessageType {
		TYPE_RECEIVE(1), TYPE_DISTRIBUTION(2), TYPE_ANNOUNCE(3), 
		TYPE_SMS(4), TYPE_EVENTTASK(5), TYPE_PARISE(6), TYPE_COMMENT(7);
		private int type;
		private MessageType(int i) {
			type = i;
		}
		public int getTypeValue() {
			return type;
		}
		protected final static MessageType parseType(String type) {
			return parseType(Integer.parseInt(type));
		}
		/**
		 * Numbers outside 1..7 fall through the switch and return null. For example, "8" gives
		 * null, not an exception, so callers must check the result.
		 */
		protected static MessageType parseType(int type) {
			MessageType t = null;
			switch (type) {
			case 1: t = TYPE_RECEIVE; break;
			case 2: t = TYPE_DISTRIBUTION; break;
			case 3: t = TYPE_ANNOUNCE; break;
			case 4: t = TYPE_SMS; break;
			case 5: t = TYPE_EVENTTASK; break;
			case 6: t = TYPE_PARISE; break;
			case 7: t = TYPE_COMMENT; break;
			}
			return t;
		}
	}
}
