/*
 * Carries the fields of a new event task to AddTaskRequest, which copies each one into its request
 * parameters.
 */
package com.qualatec.android.xdoolii.request.request.task;

import java.io.Serializable;

public class AddTaskParamsData implements Serializable {
    private static final long serialVersionUID = 3731447734076755755L;

    public String executorIds;

    public int type;

    public String title;

    public String content;

    public long startTime;

    public long endTime;

    public int remindTime;

    /**
     * Sent as 1 or 0 by AddTaskRequest.
     */
    public boolean isEncrypt;

    public String reportIds;
}
