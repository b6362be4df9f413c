/*
 * Pages through event tasks from earlier years. The constructor sends the company id, the operator
 * id, an id and the base page size to getEventTaskListAgo.do. Only on an OK result, parseBody
 * reads totalNum and builds one TaskListData per LISTB entry into a list that is created once in
 * the constructor. Callers read the rows and the total through the two getters after the request
 * has run.
 */
package com.qualatec.android.xdoolii.request.request.task;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.task.TaskListData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTaskListFormerYearsRequest extends ExtendsRequest {
    private String param;
    /**
     * Stays 0 until an OK response containing totalNum has been parsed.
     */
    private int totalNum;

    private ArrayList<TaskListData> taskListDataList;

    public GetTaskListFormerYearsRequest(Context context, int id) {
        super(context);
        HashMap<String, Object> params = new HashMap<>();
        params.put("cid", getCompanyId());
        params.put("oid", getOperatorId());
        params.put("id", id);
        params.put("pageSize", getPageSize());

        param = paramToString(params);

        // Created once and only appended to, so parsing a second response adds to the earlier rows
        // instead of replacing them.
        taskListDataList = new ArrayList<>();
    }

    @Override
    public String getRequestUrl() {

        return getReqParam("getEventTaskListAgo.do", param);
    }

    @Override
    public int parseBody(InputStream is) {
        int requestResult;
        try {
            JSONObject jo = getJsonObject(is);
            requestResult = getResultNumber(jo);

            if (T_RESULT_OK == requestResult) {
                // getInt and getString throw on a missing or mistyped field, which ends the loop
                // with T_RESULT_EX_JSON_EXC while rows already added stay in the list; only title
                // is read with optString and so may be absent.
                totalNum = jo.getInt("totalNum");

                JSONArray ja = jo.getJSONArray("LISTB");
                int len = ja.length();
                for (int i = 0; i < len; i++) {
                    JSONObject ob = ja.getJSONObject(i);

                    TaskListData data = new TaskListData();
                    data.id = ob.getInt("id");
                    // The server's release fields fill the creator fields.
                    data.creatorId = ob.getInt("releaseId");
                    data.creatorName = ob.getString("releaseName");
                    data.displayTime = ob.getString("displayTime");
                    data.executorId = ob.getInt("executorId");
                    data.executorName = ob.getString("executorName");
                    // Any non-zero integer counts as true, e.g. 2 gives true and 0 gives false.
                    data.isEncrypt = ob.getInt("isEncrypt") == 0 ? false : true;
                    data.isOverdue = ob.getInt("isOverdue") == 0 ? false : true;
                    data.status = ob.getInt("status");
                    data.title = ob.optString("title");
                    data.statusName = ob.getString("statusName");
                    taskListDataList.add(data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            requestResult = T_RESULT_EX_JSON_EXC;
        }
        return requestResult;
    }

    public ArrayList<TaskListData> getTaskListDataList() {
        return taskListDataList;
    }

    public int getTotalNum() {
        return totalNum;
    }
}
