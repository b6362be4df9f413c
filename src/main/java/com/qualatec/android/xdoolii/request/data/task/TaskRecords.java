/*
 * Serializable bean for one status record of a task, read only through getters; nothing here
 * assigns its fields, so each stays 0 or null unless set by other means.
 */
package com.qualatec.android.xdoolii.request.data.task;

import java.io.Serializable;

public class TaskRecords implements Serializable {

  private static final long serialVersionUID = 1649388806388200951L;
  private int id;// id
  private String recordTitle;// 标题
  private String recordContent;// 密文
  private String recordDate;// 时间
  private String image;// 图库

  public int getId() {
    return id;
  }

  public String getRecordContent() {
    return recordContent;
  }

  public String getRecordTitle() {
    return recordTitle;
  }

  public String getRecordDate() {
    return recordDate;
  }

  public String getImage() {
    return image;
  }

}
