/*
 * Builds a tree of receivers in which each node is either a department, with a child list, or a
 * person, with avatar, phone and gender. Nodes link to their parent, and callers toggle the public
 * selected flag. Because parent and children are serializable fields, serializing one node also
 * writes every node reachable from it.
 */
package com.qualatec.android.xdoolii.request.data;

import com.qualatec.android.xdoolii.R;

import java.io.Serializable;
import java.util.ArrayList;

public class ReceiverData implements Serializable {

	private static final long serialVersionUID = -3544787158407165000L;
	private ReceiverData parent = null;
	private ArrayList<ReceiverData> children = null;
	private int id;
	private boolean isDepart;
	private String name;
	private String avatar;
	private String phone = "";//有可能为空
	private int gender;
	
	public boolean selected = false;
	

	/**
	 * Leaves children null and isDepart false.
	 */
	public ReceiverData() {
	}
	/**
	 * Department node: the only constructor that creates a child list, empty here, for callers to
	 * fill through getChildren.
	 */
	public ReceiverData(ReceiverData parent,int id,String name) {
		this.parent = parent;
		this.id=id;
		this.name=name;
		this.isDepart = true;
		this.children = new ArrayList<ReceiverData>();

	}
	
	/**
	 * Person node: children stays null, so callers must check isDepart before using getChildren.
	 */
	public ReceiverData(ReceiverData parent, int id, String name, String avatar,String phone,int gender) {
		this.parent = parent;
		this.id=id;
		this.name=name;
		this.isDepart = false;
		this.avatar=avatar;
		this.phone=phone;
		this.gender=gender;
	}

	public int getGender() {
		// Returns a drawable resource id, not the stored code. A gender of 0 maps to the male
		// icon, and any other value, for example 1 or -1, maps to the female icon.
		return gender==0?R.drawable.icon_gender_male:R.drawable.icon_gender_female;
	}
	public ReceiverData getParent() {
		return parent;
	}
	public void setParent(ReceiverData parent) {
		this.parent = parent;
	}
	public ArrayList<ReceiverData> getChildren() {
		return children;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public boolean isDepart() {
		return isDepart;
	}
	public void setDepart(boolean isDepart) {
		this.isDepart = isDepart;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}


}
