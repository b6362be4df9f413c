/*
 * Summarises one department's tasks: its balance, the number of tasks and a completion percentage
 * kept as text. It also tells whether any task exists. No setters are declared, so the instance
 * cannot be changed through this class.
 */
package com.qualatec.android.xdoolii.request.data;

import java.io.Serializable;

public final class DepartmentTaskData implements Serializable {
	private static final long serialVersionUID = -6112150872644965641L;
	private int departmentBalance;
	private int taskNum;
	private String completePercent;

	public int getDepartmentBalance() {
		return departmentBalance;
	}

	public int getTaskNum() {
		return taskNum;
	}

	public String getCompletePercent() {
		return completePercent;
	}
	
	/**
	 * True only for a positive count, so 0 or any negative taskNum means no task is set up.
	 */
	public boolean isTaskSetup(){
		return taskNum>0;
	}

	/**
	 * Lists all three fields for logging.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DepartmentTaskData [departmentBalance=")
				.append(departmentBalance).append(", taskNum=").append(taskNum)
				.append(", completedPercent=").append(completePercent)
				.append("]");
		return builder.toString();
	}


}
