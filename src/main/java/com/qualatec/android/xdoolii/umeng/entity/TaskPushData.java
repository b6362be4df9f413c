/*
 * A push message about a task. It adds a numeric taskId and a TaskType, decoded from the taskType
 * key, to the shared PushData fields, and toString prints all of them.
 */
package com.qualatec.android.xdoolii.umeng.entity;

import java.util.Map;

public final class TaskPushData extends PushData{

	private static final long serialVersionUID = 1L;
	
	public enum TaskType {
		TYPE_NEW, TYPE_SUPERVISE, TYPE_COMPLETED, TYPE_ACTIVE, TYPE_REMIND;
	}
	
	int taskId;
	TaskType taskType;
	
	
	public TaskPushData(Map<String, String> extra) {
		super(extra);
		taskId = Integer.parseInt(extra.get("taskId"));
		
		// Codes 0 to 4 map to TYPE_NEW through TYPE_REMIND in declaration order. Any other code
		// leaves taskType null. A missing taskId or taskType key makes parseInt throw
		// NumberFormatException.
		switch (Integer.parseInt(extra.get("taskType"))) {
		case 0: taskType = TaskType.TYPE_NEW; break;
		case 1: taskType = TaskType.TYPE_SUPERVISE; break;
		case 2: taskType = TaskType.TYPE_COMPLETED; break;
		case 3: taskType = TaskType.TYPE_ACTIVE; break;
		case 4: taskType = TaskType.TYPE_REMIND; break;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TaskPushData [taskId=").append(taskId).append(", taskType=")
		.append(taskType).append(", title=").append(title).append(", content=")
		.append(content).append(", type=").append(type).append("]");
		return builder.toString();
	}

}
