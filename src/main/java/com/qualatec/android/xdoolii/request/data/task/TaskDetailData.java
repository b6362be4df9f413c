/*
 * Holds one task's detail as a Serializable bean that exposes its fields only through getters. No
 * setter or constructor assigns them here, so each field other than listRecords stays 0 or null
 * unless it is written by other means. listRecords starts as an empty list.
 */
package com.qualatec.android.xdoolii.request.data.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskDetailData implements Serializable {

  private static final long serialVersionUID = -1764474155868225331L;
  private int id;
  private String title;//": 标题,
  private int status;//": 编号,
  private String statusName;//": 进度状态,
  private String endTime;//": 结束时间,
  private String content;//": 密文内容,
  private List<TaskRecords> listRecords = new ArrayList<TaskRecords>();// 状态记录
  /**
   * Stored on its own rather than computed from listRecords.size(), so the two values can differ.
   */
  private int listRecordsSize;// 状态记录长度
  private String option;// 科目
  private String releaseName;// 下达人
  private String executorName;// 执行人
  private String type;// 周期
  private String reportName;
  /**
   * Held as a String here, while TaskListData keeps isEncrypt as a boolean.
   */
  private String isEncrypt;
  private String startTime;
  private String remindType;

  public int getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }

  public int getStatus() {
    return status;
  }

  public String getStatusName() {
    return statusName;
  }

  /**
   * Returns the live list, not a copy, so a caller's changes alter this object.
   */
  public List<TaskRecords> getListRecords() {
    return listRecords;
  }

  public int getListRecordsSize() {
    return listRecordsSize;
  }

  public String getOption() {
    return option;
  }

  public String getReleaseName() {
    return releaseName;
  }

  public String getExecutorName() {
    return executorName;
  }

  public String getReportName() {
    return reportName;
  }

  public String getType() {
    return type;
  }

  public String getIsEncrypt() {
    return isEncrypt;
  }

  public String getStartTime() {
    return startTime;
  }

  public String getEndTime() {
    return endTime;
  }

  public String getRemindType() {
    return remindType;
  }

}
