/*
 * Holds the child views of one circle post row so each view is looked up only once. getViewHolder
 * runs every findViewById on a given row view and returns a new holder. The fields are protected,
 * so classes in this package read them directly. A field ends up null when the view passed in has
 * no child with that id.
 */
package com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gl.lib.widget.NestGridView;

import com.qualatec.android.widget.ExpandableTextView;
import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.R;

public class CircleViewHodler {
	protected RoundedImageView avatarRiv;
	protected TextView nameTv;
	protected ExpandableTextView contentTv;
	protected NestGridView pictureNgv;
	protected ImageView commentIv;
	protected TextView praisePersonTv;
	protected ImageView praiseIv;
	protected TextView timeTv;
	protected TextView deleteTv;
	protected LinearLayout praisePersonLl;
	protected LinearLayout commentContainerLl;
	
	/**
	 * Builds a fresh holder per call. The praise person text is looked up by a trans_info_detail
	 * id, not a circle_public_info one, so the row layout must contain a view with that id.
	 */
	protected static CircleViewHodler getViewHolder(View view) {
		CircleViewHodler holder = new CircleViewHodler();
		holder.avatarRiv = (RoundedImageView) view.findViewById(R.id.circle_public_info_avatar);
		holder.nameTv = (TextView) view.findViewById(R.id.circle_public_info_name);
		holder.contentTv = (ExpandableTextView) view.findViewById(R.id.circle_public_info_content);
		holder.pictureNgv = (NestGridView) view.findViewById(R.id.circle_public_info_picture);
		holder.commentIv = (ImageView) view.findViewById(R.id.circle_public_info_comment);
		holder.praiseIv = (ImageView) view.findViewById(R.id.circle_public_info_praise);
		holder.timeTv = (TextView) view.findViewById(R.id.circle_public_info_time);
		holder.deleteTv = (TextView) view.findViewById(R.id.circle_public_info_delete);
		holder.praisePersonLl = (LinearLayout) view.findViewById(R.id.circle_public_info_praise_person_region);
		holder.praisePersonTv = (TextView) view.findViewById(R.id.trans_info_detail_praise_person);
		holder.commentContainerLl = (LinearLayout) view.findViewById(R.id.circle_public_info_comment_container);
		return holder;
	}
}
