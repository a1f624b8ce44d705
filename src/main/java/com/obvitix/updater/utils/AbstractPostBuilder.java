/*
 * Sends a multipart POST whose parts a subclass supplies. The request runs on a background thread,
 * and the response body comes back on the main thread through a PostListener.
 */
package com.obvitix.updater.utils;

import android.os.AsyncTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

public abstract class AbstractPostBuilder {
	
	public interface PostListener{
		public void onPostCompleted(byte[] data);
	}
	
	/**
	 * Synchronized on the builder, so two uploads started from the same instance run one after the
	 * other. The body is returned only for status 200; any other status or any exception gives
	 * null. The connection is released in every case, after the body has been read.
	 */
	private synchronized  byte[] excute(String url) {

		PostMethod method = new PostMethod(url);
		method.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		try {
			Part[] parts = getParts();
			for(Part part : parts){
				Log.e("AbstractPostBuilder", "part name : " + part.getName());
			}
			MultipartRequestEntity mre = new MultipartRequestEntity(parts, method.getParams());
			method.setRequestEntity(mre);
			HttpClient client = new HttpClient();

			if (client != null) {
				Log.e("AbstractPostBuilder","Params : " + method.getParams());
			}
			method.getParams().setContentCharset("UTF-8");

			int server_status = client.executeMethod(method);
			System.out.println("server status:" + server_status);
			if (server_status == HttpStatus.SC_OK) {
				return method.getResponseBody();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			method.releaseConnection();
		}
		return null;
	}
	
	public void start(String url,final PostListener listener) {
		// With a null listener nothing is sent at all.
		if(listener != null){
			new AsyncTask<String,Void,byte[]>() {
				@Override
				protected byte[] doInBackground(String... params) {
					return excute(params[0]);
				}
				
				@Override
				protected void onPostExecute(byte[] result) {
					listener.onPostCompleted(result);
					super.onPostExecute(result);
				}
			}.execute(url);
		}
	}
	
	protected abstract Part[] getParts(); 
}
