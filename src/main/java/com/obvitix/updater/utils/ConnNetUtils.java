/*
 * Helpers for plain HTTP GET downloads and for asking the connectivity service whether a network
 * is up and whether it is Wi-Fi.
 */
package com.obvitix.updater.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnNetUtils {
    public static final String TAG = "ConnNetUtils";
    /**
     * Both limits are in milliseconds: 15 000 ms to connect, and 15 000 ms of silence allowed
     * while reading.
     */
    private static final int SO_TIMEOUT = 1000*15; 
    private static final int REQUEST_TIMEOUT = 1000*15;  
    
    /**
     * Creates a fresh client with those limits on each call and returns the raw body stream
     * whatever the status code. The caller owns the stream and should close it. Connection or
     * protocol failures reach the caller as exceptions.
     */
    public static InputStream getServerInputStream(String url) throws ClientProtocolException, IOException {
        
        android.util.Log.e("ConnNetUtils", "getServerInputStream url = "+url);
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);  
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);  
        
        HttpClient httpclient = new DefaultHttpClient(params);  
        
        HttpGet httpget = new HttpGet(url);
        HttpResponse response = httpclient.execute(httpget);
        HttpEntity entity = response.getEntity();
        return entity.getContent();
    }
    
    public static void getServerToString(String url){
        
    }
    
    public static void getServerToFile(String file_path,String url){
        
    }
    
    /**
     * True when an active network exists and reports itself available. A missing connectivity
     * service or no active network gives false.
     */
    public static boolean checkNetworkState(Context mContext) {
        boolean isConnected = false;
        ConnectivityManager connectMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectMgr) {
            NetworkInfo nwInfo = connectMgr.getActiveNetworkInfo();
            isConnected = (null != nwInfo) && nwInfo.isAvailable();
        }
        return isConnected;

    }
    
    
    /**
     * True only when the active network is of the Wi-Fi type; no active network gives false.
     */
    public static boolean isWifi(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);    
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();    
        return null!=activeNetInfo 
        && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
