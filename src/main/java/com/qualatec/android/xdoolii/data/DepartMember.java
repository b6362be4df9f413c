package com.qualatec.android.xdoolii.data;

import android.content.Context;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.db.DepartMemberService;
import com.qualatec.android.xdoolii.request.data.ReceiverData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The company's member tree as DepartMemberService.getDataList() builds it from the local
 * database, and the current receiver selection, which is the selected flag of its member nodes.
 * Every getter hands out the same node instances.
 */
public class DepartMember {

	private static DepartMember instance;

	/** Top level of the tree; null while nothing is loaded. */
	private ArrayList<ReceiverData> receiverData;
	/** Every member node of the tree, in tree order. */
	private ArrayList<ReceiverData> receiverList = new ArrayList<ReceiverData>();

	public static synchronized DepartMember getInstance() {
		if (instance == null) {
			instance = new DepartMember();
		}
		return instance;
	}

	/** The tree, loaded from the database on first use; null when no tree is cached. */
	public synchronized ArrayList<ReceiverData> getReceiverData(Context context) {
		if (receiverData == null) {
			load(context, new HashSet<Integer>());
		}
		return receiverData;
	}

	/** Reloads the tree from the database; members that were selected stay selected. */
	public synchronized void resetReceiverData(Context context) {
		load(context, getSelectedIds());
	}

	public synchronized void clearReceiverData() {
		receiverData = null;
		receiverList = new ArrayList<ReceiverData>();
	}

	private void load(Context context, Set<Integer> selectedIds) {
		ArrayList<ReceiverData> tree = new DepartMemberService(context).getDataList();
		Map<Integer, ReceiverData> held = new HashMap<Integer, ReceiverData>();
		for (ReceiverData member : receiverList) {
			held.put(member.getId(), member);
		}
		receiverData = tree.isEmpty() ? null : tree;
		receiverList = new ArrayList<ReceiverData>();
		addMembers(tree, held, receiverList);
		for (ReceiverData member : receiverList) {
			member.selected = selectedIds.contains(member.getId());
		}
	}

	/**
	 * Collects the members below the nodes. A member the last load had keeps that node, updated, in
	 * the new tree (unless its gender changed, which has no setter): an open picker still holds and
	 * ticks the last load's nodes.
	 */
	private static void addMembers(ArrayList<ReceiverData> nodes, Map<Integer, ReceiverData> held,
			ArrayList<ReceiverData> members) {
		for (int i = 0; i < nodes.size(); i++) {
			ReceiverData node = nodes.get(i);
			ReceiverData kept = held.get(node.getId());
			if (node.isDepart()) {
				if (node.getChildren() != null) {
					addMembers(node.getChildren(), held, members);
				}
			} else if (kept != null && kept.getGender() == node.getGender()) {
				kept.setParent(node.getParent());
				kept.setName(node.getName());
				kept.setAvatar(node.getAvatar());
				kept.setPhone(node.getPhone());
				nodes.set(i, kept);
				members.add(kept);
			} else {
				members.add(node);
			}
		}
	}

	/** Every member node; never null. */
	public synchronized ArrayList<ReceiverData> getReceiverList() {
		if (receiverData == null) {
			getReceiverData(MainApp.getInstance());
		}
		return receiverList;
	}

	public synchronized ArrayList<ReceiverData> getReceiverSelection() {
		ArrayList<ReceiverData> selection = new ArrayList<ReceiverData>();
		for (ReceiverData member : receiverList) {
			if (member.selected) {
				selection.add(member);
			}
		}
		return selection;
	}

	public synchronized int getSelectNum() {
		return getReceiverSelection().size();
	}

	/** Ids of the selected members joined by ",", e.g. "7,12". */
	public synchronized String getReceiverSelectIds() {
		StringBuilder sb = new StringBuilder();
		for (ReceiverData member : getReceiverSelection()) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(member.getId());
		}
		return sb.toString();
	}

	/** Names of the same members in the same order, joined by ",". */
	public synchronized String getReceiverSelectNames() {
		StringBuilder sb = new StringBuilder();
		for (ReceiverData member : getReceiverSelection()) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(member.getName());
		}
		return sb.toString();
	}

	private Set<Integer> getSelectedIds() {
		Set<Integer> ids = new HashSet<Integer>();
		for (ReceiverData member : getReceiverSelection()) {
			ids.add(member.getId());
		}
		return ids;
	}

	/** Selects exactly the members whose ids the comma list names. */
	public synchronized void resetReceiverSelection(String ids) {
		Set<Integer> selected = new HashSet<Integer>();
		if (ids != null) {
			for (String id : ids.split(",")) {
				try {
					selected.add(Integer.valueOf(id.trim()));
				} catch (NumberFormatException e) {
					// an empty list or a blank entry selects nothing
				}
			}
		}
		for (ReceiverData member : receiverList) {
			member.selected = selected.contains(member.getId());
		}
	}

	public synchronized void clearReceiverSelection() {
		for (ReceiverData member : receiverList) {
			member.selected = false;
		}
	}

	/** Unselects the member, or every member under the department. */
	public synchronized void clearChildrenSelection(ReceiverData node) {
		if (!node.isDepart()) {
			node.selected = false;
		} else if (node.getChildren() != null) {
			for (ReceiverData child : node.getChildren()) {
				clearChildrenSelection(child);
			}
		}
	}

	/** A pick in the member search: turns that member's selection over. */
	public synchronized void resetSearchSelection(int memberId) {
		for (ReceiverData member : receiverList) {
			if (member.getId() == memberId) {
				member.selected = !member.selected;
			}
		}
	}

	/** The department with that id in the current tree; null when absent. */
	public synchronized ReceiverData getDepartment(int departId) {
		return receiverData == null ? null : findDepartment(receiverData, departId);
	}

	private static ReceiverData findDepartment(ArrayList<ReceiverData> nodes, int departId) {
		for (ReceiverData node : nodes) {
			if (node.isDepart()) {
				if (node.getId() == departId) {
					return node;
				}
				ReceiverData found = findDepartment(node.getChildren(), departId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
