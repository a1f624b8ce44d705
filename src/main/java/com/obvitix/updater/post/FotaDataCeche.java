/*
 * Persists pending FOTA report records as a JSON array in one file under the app's data directory.
 * savePostToJson rewrites the whole file from a vector of FotaData, and getPostContentsFromJson
 * reads it back. FotaQuene uses the pair as its queue between sends.
 */
package com.obvitix.updater.post;

import com.obvitix.updater.configure.FileConfigure;
import com.obvitix.updater.post.FotaHttpPost.FotaData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FotaDataCeche {
    public static final String CECHE_FILE_DIR = "/data/data/com.obvitix.updater/post";
    public static final String CECHE_FILE_NAME = "/data/data/com.obvitix.updater/post/fota_data.json";
    
    private static final String TAG = FotaDataCeche.class.getSimpleName();
    
    public static Vector<FotaData> getPostContentsFromJson() {
        // Any failure to open, read or parse the file leaves json null, so the caller gets an
        // empty vector and never an exception.
        Vector<FotaData> ret = new Vector<FotaData>();
        JSONArray json = null;
        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(CECHE_FILE_NAME)));
            try {
                // Only the first line is read, and savePostToJson writes the array without line
                // breaks, so that one line holds all of it.
                json = new JSONArray(br.readLine());
            } finally {
                br.close();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            System.out.println("null");
        }

        if (json == null) {
            return ret;
        }
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jo = (JSONObject)json.get(i);
                // getString throws for a missing key, so an entry lacking any of the seven keys is
                // skipped while the rest still load. The argument order matches the seven-argument
                // FotaData constructor, with the file name fourth.
                ret.add(new FotaData(jo.getString(FotaHttpPost.KEY_HASH),
                        jo.getString(FotaHttpPost.KEY_MODEL),
                        jo.getString(FotaHttpPost.KEY_VERSION),
                        jo.getString(FotaHttpPost.KEY_FILE_NAME),
                        jo.getString(FotaHttpPost.KEY_IMEI),
                        jo.getString(FotaHttpPost.KEY_ENAME),
                        jo.getString(FotaHttpPost.KEY_STATUS)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    public static void savePostToJson(Vector<FotaData> datas) {
        JSONArray jsa = new JSONArray();
        for (FotaData data : datas) {
            JSONObject jso = new JSONObject();
            try {
                // Null fields are stored as "" so every key exists on reload; a round trip
                // therefore turns null into "".
                jso.put(FotaHttpPost.KEY_HASH, data.hash == null ? "" : data.hash);
                jso.put(FotaHttpPost.KEY_MODEL, data.model == null ? "" : data.model);
                jso.put(FotaHttpPost.KEY_VERSION, data.version == null ? "" : data.version);
                jso.put(FotaHttpPost.KEY_FILE_NAME, data.fileName == null ? "" : data.fileName);
                jso.put(FotaHttpPost.KEY_IMEI, data.imei == null ? "" : data.imei);
                jso.put(FotaHttpPost.KEY_ENAME, data.ename == null ? "" : data.ename);
                jso.put(FotaHttpPost.KEY_STATUS, data.status == null ? "" : data.status);
                jsa.put(jso);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The parent directory is passed to FileConfigure.getDir before the file inside it is
        // opened.
        FileConfigure.getDir(CECHE_FILE_DIR);
        try {
            // The file is truncated and rewritten whole on each save, so the vector passed in
            // becomes the complete cache. Bytes use the platform default charset.
            FileOutputStream out = new FileOutputStream(new File(CECHE_FILE_NAME));
            try {
                out.write(jsa.toString().getBytes());
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    

}
