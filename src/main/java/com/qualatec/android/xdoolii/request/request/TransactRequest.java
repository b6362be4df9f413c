/*
 * Sends items to receivers, optionally with images and a voice clip. The constructor puts text
 * parameters into paramStr, and type selects the endpoint: 1 gives send.do, 2 gives
 * departmentSend.do, and getRequestUrl throws for any other value. With at least one image or a
 * voice clip, connectUrl builds a multipart POST by hand: the text parameters go in the URL and
 * the binary parts in the body. Without them it defers to the base connectUrl.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 物品发送请求
 */
public class TransactRequest extends ExtendsRequest {

	private final String TAG = TransactRequest.class.getSimpleName();
	/**
	 * Each element becomes one image part in the multipart body.
	 */
	private List<ByteArrayOutputStream> baos;
	private ByteArrayOutputStream voiceBaos;
	private int type;

	public TransactRequest(Context context, int sendVoiceTime, String receiverIds, int unit, String reason, 
			String words, List<ByteArrayOutputStream> baos, ByteArrayOutputStream voiceBaos, int type) {
		super(context);
		HashMap<String, Object> param = new HashMap<String, Object>();
		// sendVoiceTime is included only when positive, so 0 or a negative value leaves it out.
		if (sendVoiceTime > 0)
			param.put("sendVoiceTime", sendVoiceTime);
		param.put("sendId", getOperatorId());
		param.put("receiverIds", receiverIds);
		param.put("count", unit);
		param.put("reason", reason);
		param.put("content", words);
		this.paramStr = paramToString(param);
		this.baos = baos;
		this.voiceBaos = voiceBaos;
		this.type = type;
	}

	@Override
	public int connectUrl() {

		// with images or voice, upload everything as one multipart request
		if ((null != baos && baos.size() > 0) || null != voiceBaos) {
			HttpURLConnection con = null;
			DataOutputStream ds = null;
			BufferedReader reader = null;
			try {
				long start = System.currentTimeMillis();
				String url_str = getRequestUrl();
				Utils.logh("TransactRequest", "url_str: " + url_str);
				
				// Each part opens with "--" + boundary + CRLF, and the body closes with "--" +
				// boundary + "--" + CRLF.
				String end = "\r\n";
				String twoHyphens = "--";
				String boundary = "*****";
				URL url = new URL(url_str);
				con = (HttpURLConnection) url.openConnection();
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Charset", "UTF-8");
				// The boundary named here must match the delimiters written into the body.
				con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				
				ds = new DataOutputStream(con.getOutputStream());
				
				// 发送文件数据
				for (int index = 0; null != baos && index < baos.size(); index++) {
					byte[] imgByte = baos.get(index).toByteArray();
					Utils.logh("TransactRequest", "image(" + index + "): " + 
							imgByte.length / 1024);
					
					ds.writeBytes(twoHyphens + boundary + end);
					// Every image part uses the same field name and filename "imageData", so the
					// server receives that field once per image.
					ds.writeBytes("Content-Disposition:form-data;name=\"" + "imageData" + 
							"\";filename=\"" + "imageData" + "\"" + end);
					// This blank line separates the part headers from the raw bytes.
					ds.writeBytes(end);
					ds.write(imgByte, 0, imgByte.length);
					ds.writeBytes(end);
				}
				
				// 发送语音数据
				if (null != voiceBaos) {
					ds.writeBytes(twoHyphens + boundary + end);
					ds.writeBytes("Content-Disposition:form-data;name=\"" + "voiceData" + 
							"\";filename=\"" + "voiceData" + "\"" + end);
					ds.writeBytes(end);
					ds.write(voiceBaos.toByteArray(), 0, voiceBaos.toByteArray().length);
					ds.writeBytes(end);
				}
				
				// The closing delimiter ends the body; without it the parts are not terminated.
				ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
				ds.flush();
				
				Utils.logh("TransactRequest", "flush time: " + (System.currentTimeMillis() - start));
				
				// Reading the response is what completes the exchange. An error status makes
				// getInputStream throw, and the catch below maps that to T_RESULT_EX_SERVER_EXC.
				InputStream input = con.getInputStream();
				StringBuffer sb = new StringBuffer();
				InputStreamReader inputReader = new InputStreamReader(input);
				reader = new BufferedReader(inputReader);
				String inputLine = null;
				// readLine drops line breaks, so the lines are joined into one string with no
				// newlines before JSON parsing.
				while ((inputLine = reader.readLine()) != null) {
					sb.append(inputLine);
				}
				Utils.logh("TransactRequest", "time: " + (System.currentTimeMillis() - start) + " result: " + sb.toString());
				reader.close();
				ds.close();
				inputReader.close();
				input.close();
				con.disconnect();

				
				try {
					// A reply that is not valid JSON returns T_RESULT_EX_JSON_EXC, kept distinct
					// from network failures.
					JSONObject jObj = new JSONObject(sb.toString());
					return this.getResultNumber(jObj);
				} catch (org.json.JSONException e) {
					e.printStackTrace();
					return T_RESULT_EX_JSON_EXC;
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { if (null != reader) reader.close(); } catch (Exception e) { }
				try { if (null != ds) ds.close(); } catch (Exception e) { }
				if (null != con) con.disconnect();
			}

			// Any other exception on the multipart path, including the IllegalArgumentException
			// from getRequestMethod for an unknown type, ends here.
			return T_RESULT_EX_SERVER_EXC;
			
		} else {
			Utils.logh(TAG, "transact message, no image or voice !");
			
			// Passes 40 * 1000 = 40000 to the base connectUrl.
			return super.connectUrl(40 * 1000);
		}
	}
	
	/**
	 * Maps type to the endpoint name: 1 gives send.do and 2 gives departmentSend.do. Any other
	 * value throws IllegalArgumentException.
	 */
	private String getRequestMethod() {
		switch (type) {
		 case 1:
			return "send.do";
		 case 2:
			return "departmentSend.do";
		 default:
			throw new IllegalArgumentException("Waring: comfirm your request type !!!");
		}
	}

	@Override
	public String getRequestUrl() {
		return getReqParam(getRequestMethod(), paramStr);
	}

}
