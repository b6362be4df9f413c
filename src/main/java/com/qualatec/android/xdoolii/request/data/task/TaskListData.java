package com.qualatec.android.xdoolii.request.data.task;

import java.io.Serializable;

/**
 * One row of a task list. All fields are public and mutable.
 */
public class TaskListData implements Serializable {

  private static final long serialVersionUID = 8696208625909577170L;

  public int id;// id
  public String title;//标题
  public int status;//任务状态
  public String statusName;//状态名称
  public boolean isEncrypt;
  public String displayTime;//剩余时间
  public int executorId;//接收人id
  public String executorName;//接受人
  public int creatorId;//下达人id
  public String creatorName;//下达人

  /**
   * Defaults to empty, so it is not null on a new instance.
   */
  public String sortName = "";
  public String sort; // 为排序使用
  public boolean newAction;// 新标签
  public boolean isOverdue;// 是否逾期
}
