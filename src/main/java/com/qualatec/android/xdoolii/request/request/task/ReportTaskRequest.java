package com.qualatec.android.xdoolii.request.request.task;

import android.content.Context;

import java.io.ByteArrayOutputStream;

/**
 * 汇报接口, with a picture: the same report as ReportTaskNoImageRequest (reportEventTask.do, same
 * parameters) with the JPEG sent as one multipart part "imageData".
 */
public class ReportTaskRequest extends ReportTaskNoImageRequest {

	private final ByteArrayOutputStream baos;

	public ReportTaskRequest(Context mContext, int eventTaskId, String content, ByteArrayOutputStream baos) {
		super(mContext, eventTaskId, content);
		this.baos = baos;
	}

	/**
	 * Sends the picture as TransactRequest does; without one it is the plain report. 96 when the
	 * upload fails, 95 when the answer is no JSON.
	 */
	@Override
	public int connectUrl() {
		return null == baos ? super.connectUrl() : connectImage(baos);
	}
}
