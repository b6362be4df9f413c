/*
 * Turns one relation notice into styled display text. The numeric type picks one of four layouts,
 * and contentType separates transact items from circle items. getContent reads the current user's
 * id, unit and currency from MainApp's global data and reads string and colour resources from the
 * given Context. Apart from getContent, the class is read-only getters.
 */
package com.qualatec.android.xdoolii.request.data;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.Serializable;

public class RelationData implements Serializable {
	private static final long serialVersionUID = 4744644139213137763L;


	/**
	 * 0 marks a transact item and 1 a circle item, matched against contentType.
	 */
	private enum ContentType {
		TRANSACT(0), CIRCLE(1), ;
		private int value;

		private ContentType(int value) {
			this.value = value;
		}

		protected int getTypeValue() {
			return value;
		}
	}

	/**
	 * Codes 0 to 3 matched against the type field; isType tests one exact value.
	 */
	private enum RelationType {
		TRANSACT(0), COMMENT(1), COMMENT_REPLY(2), PRAISE(3);
		private int value;

		private RelationType(int value) {
			this.value = value;
		}

		protected boolean isType(int type) {
			return type == this.value;
		}
	}

	private int id;
	private int type;
	private int contentType;
	private int contentId;
	private int operatorId;
	private int creatorId;
	private int sendCount;
	private String creatorName;
	private String operatorName;
	private String content;
	private String avatarUrl;
	private String time;

	public int getId() {
		return id;
	}

	/**
	 * False both for circle items and for any code other than 0.
	 */
	public boolean isTransactInfo() {
		return contentType == ContentType.TRANSACT.getTypeValue();
	}

	public boolean isCircleInfo() {
		return contentType == ContentType.CIRCLE.getTypeValue();
	}

	/**
	 * The raw content is run through HTML parsing first, and the parsed result is then passed to
	 * Utils.getTransferContent.
	 */
	private CharSequence getCommentContent(Context context){
		return Utils.getTransferContent(context, Utils.parseHtmlContent(content));
	}

	/**
	 * Starts from an empty builder, and a type code outside 0 to 3 matches no branch, so such
	 * records give empty text.
	 */
	public SpannableStringBuilder getContent(Context context) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if (RelationType.TRANSACT.isType(type)) {

			//操作 数量 单位 货币
			ssb.append(context.getString(R.string.str_relative_content_send));
			// sendCount fills the format resource, and the whole formatted string is coloured red,
			// not just the digits.
			String countStr = context.getString(R.string.str_space_wrap_num,sendCount);
			ssb.append(SpanAttr.setSpan(countStr,
					new SpanAttr(0, countStr.length(), Color.RED)));
			// Unit and currency follow the logged-in user's settings rather than this record, so
			// the same record can read differently per account.
			ssb.append(MainApp.getInstance().getGlobalData().getUserData().getUnit(context));
			ssb.append(MainApp
					.getInstance().getGlobalData().getUserData().getCurrency(context));

		} else if (RelationType.COMMENT.isType(type)) {


			//操作： 内容
			ssb.append(context.getString(R.string.str_relative_content_comment));

			// A plain comment always shows the "me" label, whatever operatorId holds.
			String nameStr=context.getString(R.string.str_operator_name_me);
			ssb.append(SpanAttr.setSpan(nameStr,new SpanAttr(0,nameStr.length(),context.getResources().getColor(R.color.color_hint_content))));
			ssb.append(context.getString(R.string.str_colon_all_space));
			ssb.append(getCommentContent(context));
		} else if (RelationType.COMMENT_REPLY.isType(type)) {

			//操作 收信人：内容
			ssb.append(context.getString(R.string.str_relative_content_reply));

			String nameStr;
			// Only the reply branch checks the operator: the current user's own id gives the "me"
			// label, and any other id gives operatorName, which then must not be null because its
			// length is read for the span.
			if(operatorId==MainApp.getInstance().getGlobalData().getUserData().getID()){
				nameStr=context.getString(R.string.str_operator_name_me);
			}else{
				nameStr=operatorName;
			}

			ssb.append(SpanAttr.setSpan(nameStr,new SpanAttr(0,nameStr.length(),context.getResources().getColor(R.color.color_hint_content))));
			ssb.append(context.getString(R.string.str_colon_all_space));
			ssb.append(getCommentContent(context));
		} else if (RelationType.PRAISE.isType(type)) {

			//操作 信息类型  ->  赞
			ssb.append(context.getString(R.string.str_relative_content_public));
			String contentTypeStr;
			// Any contentType other than 0, not only 1, picks the circle label.
			if(isTransactInfo()){
				contentTypeStr=context.getString(R.string.str_relative_content_transact);
			}else{
				contentTypeStr=context.getString(R.string.str_relative_content_circle);
			}
			// The label is wrapped by a format resource before colouring, so the span covers the
			// wrapped text.
			contentTypeStr=context.getString(R.string.str_space_wrap_str,contentTypeStr);
			ssb.append(SpanAttr.setSpan(contentTypeStr,new SpanAttr(0,contentTypeStr.length(),context.getResources().getColor(R.color.color_hl_content))));
			ssb.append(context.getString(R.string.str_relative_content_praise));
		}

		return ssb;
	}

	public int getContentId() {
		return contentId;
	}

	public int getCreatorId() {
		return creatorId;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public int getSendCount() {
		return sendCount;
	}

	public int getOperatorId() {
		return operatorId;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getTime() {
		return time;
	}

}
