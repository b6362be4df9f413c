/*
 * Backs a selection list grouped under titles. For each title key, the ids, contents and status
 * maps hold lists that line up by index, so position i in each describes one option. mSelected is
 * set only by set and clearPreSetting and is never recounted from mStatus, so callers must keep it
 * in step when they toggle entries. getCurrentSelectedInformation relies on that count to know
 * when to stop.
 */
package com.qualatec.android.xdoolii.request.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 用于较通用的显示选择内容的列表数据
 *
 */
public class SelectReasonListData {
	/**
	 * Outer maps are rebuilt in set, but the inner id and content lists are the caller's own
	 * lists, not copies.
	 */
	public HashMap<String, ArrayList<String>> mIds;
	public HashMap<String, ArrayList<String>> mContents;
	public ArrayList<String> mTitles;
	public HashMap<String, ArrayList<Boolean>> mStatus;
	
	public int mMax;//最大可选项数目
	
	public int mSelected;
	
	/**
	 * Starts with all options unchecked and mSelected 0.
	 */
	public SelectReasonListData(int max,ArrayList<String> titles,HashMap<String, ArrayList<String>> ids,HashMap<String, ArrayList<String>> contents){
		set(max, titles, ids, contents);
	}
	
	/**
	 * 保持原来已选纪录的刷新，如过滤等操作
	 * @param status
	 */
	public void refreshStatus(HashMap<String, ArrayList<Boolean>> status) {
		// Replaces each listed key's list with the caller's list by reference and leaves other
		// keys as they are.
		Iterator<String> keyIter = status.keySet().iterator();
		while(keyIter.hasNext()){
			String key = keyIter.next();
			mStatus.put(key, status.get(key));
		}
	}
	
	/**
	 * Gives new lists per key, so changing the copy leaves mStatus alone.
	 */
	public HashMap<String, ArrayList<Boolean>> getStatusCopy() {
		HashMap<String, ArrayList<Boolean>> status = new HashMap<String, ArrayList<Boolean>>();
		Iterator<String> keyIter = mStatus.keySet().iterator();
		while(keyIter.hasNext()){
			String key = keyIter.next();
			ArrayList<Boolean> albOri = mStatus.get(key);
			ArrayList<Boolean> albDst = new ArrayList<Boolean>();
			for(Boolean b:albOri){
				albDst.add(Boolean.valueOf(b));
			}
			status.put(key, albDst);
		}
		return status;
	}
	
	/**
	 * Same as the full form with selected 0 and status null, which resets every option to false.
	 */
	public void set(int max,ArrayList<String> titles,HashMap<String, ArrayList<String>> ids,HashMap<String, ArrayList<String>> contents){

		set(max, 0, titles, ids, contents, null);
	}

	/**
	 * Titles and outer maps are copied, and a given status map is copied list by list. Every title
	 * must have an entry in ids, or building the empty status fails on ids.get(key).size().
	 */
	public void set(int max,int selected,ArrayList<String> titles,HashMap<String, ArrayList<String>> ids,HashMap<String, ArrayList<String>> contents,HashMap<String, ArrayList<Boolean>> status){
		mMax = max;
		mTitles = new ArrayList<String>();
		for(String str:titles){
			mTitles.add(str);
		}
		mIds = new HashMap<String, ArrayList<String>>();
		Iterator<String> keyIter = ids.keySet().iterator();
		while(keyIter.hasNext()){
			String key = keyIter.next();
			mIds.put(key, ids.get(key));
		}
		mContents = new HashMap<String, ArrayList<String>>();
		keyIter = contents.keySet().iterator();
		while(keyIter.hasNext()){
			String key = keyIter.next();
			mContents.put(key, contents.get(key));
		}
		
		mSelected = selected;
		mStatus = new HashMap<String, ArrayList<Boolean>>();
		// Builds one false per id under each title, e.g. titles [A] with ids A=[x,y] gives
		// A=[false,false].
		if(status == null){//重新设置，清空
			String key;
			ArrayList<Boolean> s;
			int size = titles.size();
			int len;
			for(int i=0;i < size;i++){
				key = titles.get(i);
				s = new ArrayList<Boolean>();
				len = ids.get(key).size();
				for(int j=0;j < len;j++){
					s.add(false);
				}
				mStatus.put(key, s);
			}	
		}else{
			keyIter = status.keySet().iterator();
			while(keyIter.hasNext()){
				String key = keyIter.next();
				ArrayList<Boolean> albOri = status.get(key);
				ArrayList<Boolean> albDst = new ArrayList<Boolean>();
				for(Boolean b:albOri){
					albDst.add(Boolean.valueOf(b));
				}
				mStatus.put(key, albDst);
			}
		}
	}
	
	/**
	 * @return 选中项的id和内容（逗号分隔），无选中项时为null
	 */
	public String[] getCurrentSelectedInformation(){
		// Walks the titles in order and joins matching ids and contents with commas. It stops as
		// soon as mSelected matches are found. Example: mSelected 2 with A=[false,true] and
		// B=[true] gives ids "A1,B0", where A1 and B0 are the ids at those positions.
		if(mSelected > 0){
			String[] ret = new String[2];
			StringBuilder sb_id = new StringBuilder();
			StringBuilder sb_content = new StringBuilder();
			
			int cnt = 0;
			int index;
			ArrayList<Boolean> status;
			
			for(String key:mTitles){
				index = 0;//控制mIds的取值
				status = mStatus.get(key);
				for(Boolean b:status){
					if(b){//被选中的项
						sb_id.append(mIds.get(key).get(index));
						sb_content.append(mContents.get(key).get(index));
						cnt++;
						// The comma is added only when more are expected, so the result has no
						// trailing comma. If fewer true entries exist than mSelected, the loop
						// ends and null is returned.
						if(cnt >= mSelected){
							ret[0] = sb_id.toString();
							ret[1] = sb_content.toString();
							return ret;
						}else{
							sb_id.append(",");
							sb_content.append(",");
						}
					}
					index++;
				}
			}
		}	
		return null;
	}
	
	/**
	 * Strictly less than mMax, so with mMax 3, counts 0 to 2 allow another pick.
	 */
	public boolean canSelect(int selected){
		return selected < mMax;
	}
	
	/**
	 * 清除之前的设置
	 */
	public void clearPreSetting(){
		// Does nothing when mSelected is 0, even if some status entries are true; otherwise it
		// rebuilds all-false lists from mTitles and mIds.
		if(mSelected > 0){
			mStatus.clear();
		
			String key;
			ArrayList<Boolean> s;
			int size = mTitles.size();
			int len;
			for(int i=0;i < size;i++){
				key = mTitles.get(i);
				s = new ArrayList<Boolean>();
				len = mIds.get(key).size();
				for(int j=0;j < len;j++){
					s.add(false);
				}
				mStatus.put(key, s);
			}
			mSelected=0;
		}
	}
	
	/**
	 * Debug dump of every field, with lines split by CRLF.
	 */
	public String logString(){
		return "mMax: " + mMax + " mSelected: " + mSelected + " \r\nmStatus: " + mStatus + " \r\nmIds: " + mIds +
				"\r\nmContents: " + mContents + "\r\nmTitles: " + mTitles;
	}

}
