/*
 * Downloads a URL into saveFilePath/fileName with HttpURLConnection, copying the stream chunk by
 * chunk, and skips the work when that file already exists. URL and IO errors are printed rather
 * than thrown, so callers learn the outcome only by checking the file. The partial reference marks
 * a file that was created but not fully written; after closing both streams and disconnecting, the
 * finally block deletes it.
 */
package com.qualatec.android.xdoolii.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownLoader {
	public static void download(String downLoadPath, String saveFilePath, String fileName){
        OutputStream output = null;
        InputStream input = null;
        HttpURLConnection conn = null;
        File partial = null;
        try{
            URL url = new URL(downLoadPath);
            conn = (HttpURLConnection) url.openConnection();
	        String saveFile = saveFilePath+"/"+fileName;
	        File file = new File(saveFile);
	        // Returns before reading any data; the finally block still disconnects the opened
	        // connection.
	        if(file.exists()){
	        	System.out.println("exits");
	        	return ;
	        }
	        input = conn.getInputStream();
	        int bytesum = 0;
	        int byteread = 0;
	        // mkdir creates only the last directory level, so createNewFile fails if a parent of
	        // saveFilePath is absent.
	        new File(saveFilePath).mkdir();
	        partial = file;
	        file.createNewFile();
	        output = new FileOutputStream(file);
	        byte[] buffer = new byte[1204];
	        while((byteread = input.read(buffer))!=-1){
	            bytesum += byteread;
	            output.write(buffer,0,byteread);
	        }
	        output.flush();
	        // Cleared only after the whole stream is written and flushed; any earlier exception
	        // leaves it set, so the incomplete file is deleted.
	        partial = null;
        }
        catch(MalformedURLException e) {
	        e.printStackTrace();
        } catch (IOException e) {
	        e.printStackTrace();
        }finally{
            try {
            	if (output != null) {
            		output.close();
            		System.out.println("success");
            	}
            } catch (IOException e) {
            	System.out.println("fail");
	            e.printStackTrace();
            }
            try {
            	if (input != null) {
            		input.close();
            	}
            } catch (IOException e) {
	            e.printStackTrace();
            }
            if (conn != null) {
            	conn.disconnect();
            }
            if (partial != null) {
            	partial.delete();
            }
        }
    }

}
