/*
 * Loads this year's event tasks, filtered by searchType and sortType, from getEventTaskList.do.
 * The server groups the tasks, and parseBody flattens the groups into one list created in the
 * constructor. It tags each row with its group's index and gives the first row of each group a
 * heading built from a string resource. totalNum and the list are filled only on an OK result, and
 * both are read through the getters after the request has run.
 */
package com.qualatec.android.xdoolii.request.request.task;

import android.content.Context;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.task.TaskListData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTaskListThisYearRequest extends ExtendsRequest {
    private String param;
    private int totalNum;

    private ArrayList<TaskListData> taskListDataList;

    /*
     * searchType:
     * 1. 待处理 =》 4未激活 5已激活 6被确认
     * searchType = 1 并且  sortType 为1 ,2 ,3 
     * sortType: 
     * 1.由我发布 2.待我执行 3.待我确认
     */
    public GetTaskListThisYearRequest(Context context, int searchType, int sortType) {
        super(context);
        HashMap<String, Object> params = new HashMap<>();
        params.put("oid", getOperatorId());
        params.put("searchType", searchType);
        params.put("sortType", sortType);

        param = paramToString(params);

        taskListDataList = new ArrayList<>();
    }

    @Override
    public String getRequestUrl() {

        return getReqParam("getEventTaskList.do", param);
    }

    public int getTotalNum() {
        return totalNum;
    }

    public ArrayList<TaskListData> getTaskList() {
        return taskListDataList;
    }

    @Override
    public int parseBody(InputStream is) {
        int requestResult;
        // The whole body is read into a string first, unlike the former-years request, which uses
        // getJsonObject; the inherited context is needed later for the group heading.
        String str = transferIs2String(is);
        try {
            JSONObject jo = new JSONObject(str);
            requestResult = getResultNumber(jo);

            if (T_RESULT_OK == requestResult) {
                totalNum = jo.getInt("totalNum");

                JSONArray ja = jo.getJSONArray("LISTB");
                int len = ja.length();
                for (int i = 0; i < len; i++) {
                    JSONObject ob = ja.getJSONObject(i);

                    // Each group has a count num, a name and its own list of tasks; num appears
                    // only in the heading and is not checked against the list's length.
                    int num = ob.getInt("num");
                    String name = ob.getString("name");
                    JSONArray la = ob.getJSONArray("list");
                    int length = la.length();
                    for (int j = 0; j < length; j++) {
                        JSONObject obj = la.getJSONObject(j);
                        TaskListData data = new TaskListData();
                        data.id = obj.getInt("id");
                        data.creatorId = obj.getInt("releaseId");
                        data.creatorName = obj.getString("releaseName");
                        data.displayTime = obj.getString("displayTime");
                        data.executorId = obj.getInt("executorId");
                        data.executorName = obj.getString("executorName");
                        data.isEncrypt = obj.getInt("isEncrypt") == 0 ? false : true;
                        data.isOverdue = obj.getInt("isOverdue") == 0 ? false : true;
                        // newAction is read with getBoolean, unlike isEncrypt and isOverdue, which
                        // are 0 or 1 integers; a missing value throws and ends the parse with
                        // T_RESULT_EX_JSON_EXC.
                        data.newAction = obj.getBoolean("newAction");
                        data.status = obj.getInt("status");
                        data.statusName = obj.getString("statusName");
                        data.title = obj.optString("title");
                        // Example: group A with num 2 and two tasks, then group B with num 1 and
                        // one task, give three rows with sort 0, 0 and 1; only the first and third
                        // rows get a sortName, formatted from A with 2 and from B with 1.
                        data.sort = i + "";
                        if (j == 0) {
                            data.sortName = context.getString(R.string.str_task_sort_name, name, num);
                        }
                        // The list is never cleared, so a second parse appends to the earlier
                        // rows.
                        taskListDataList.add(data);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            requestResult = T_RESULT_EX_JSON_EXC;
        }
        return requestResult;
    }

}
