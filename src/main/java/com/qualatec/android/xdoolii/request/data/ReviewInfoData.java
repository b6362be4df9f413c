/*
 * Holds one review comment, its reply links (who replied to whom), author avatar and time, and a
 * nested list of replies. Fields are public except the comment text, which is returned only after
 * formatting with a Context.
 */
package com.qualatec.android.xdoolii.request.data;

import android.content.Context;

import com.qualatec.android.xdoolii.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReviewInfoData implements Serializable{

	private static final long serialVersionUID = 1410994693839417604L;

	private String comment;
	
	public int replyToId;
	public String replyToName;
	public int replyId;
	public String replyName;
	public String avatarUrl;
	public String releaseTime;
	public int id;
	/**
	 * Starts empty rather than null, so callers can add replies or loop over it at once.
	 */
	public List<ReviewInfoData> comments = new ArrayList<ReviewInfoData>();
	
	public CharSequence getComment(Context context){
		// Trims first, then parses HTML, then applies Utils.getTransferContent. The comment must
		// have been set, since trim is called on it directly.
		return Utils.getTransferContent(context, Utils.parseHtmlContent(comment.trim()));
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
}
