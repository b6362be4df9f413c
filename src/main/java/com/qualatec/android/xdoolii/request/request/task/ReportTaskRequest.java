package com.qualatec.android.xdoolii.request.request.task;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
		if (null == baos) {
			return super.connectUrl();
		}
		try {
			String end = "\r\n";
			String twoHyphens = "--";
			String boundary = "*****";
			HttpURLConnection con = (HttpURLConnection) new URL(getRequestUrl()).openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			byte[] imgByte = baos.toByteArray();
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition:form-data;name=\"imageData\";filename=\"imageData\"" + end);
			ds.writeBytes(end);
			ds.write(imgByte, 0, imgByte.length);
			ds.writeBytes(end);
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			ds.flush();
			ds.close();

			InputStream input = con.getInputStream();
			try {
				return parseBody(input);
			} finally {
				input.close();
				con.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 96;
	}
}
