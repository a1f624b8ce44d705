/*
 * Builds a RomMeta from the first line of fota_config.json in the app's private files directory,
 * parsed as one JSON object, and also overwrites the global HttpConfigure.LEWA_SERVER with its
 * "url" value. A RomMeta is always returned, never null, and every failure is printed and
 * swallowed.
 */
package com.obvitix.updater.strategy;

import android.content.Context;

import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.model.RomMeta;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileRomMetaStrategy implements RomMetaStrategy {

    private static final String TEST_FILE = "fota_config.json";

    @Override
    public RomMeta getRomMeta(Context context) {

        RomMeta meta = new RomMeta();
        File test = new File(context.getFilesDir(), TEST_FILE);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(test));
            // Only the first line is parsed, so the whole object must sit on one line. Keys are
            // read in order, and a missing key throws. That field and every later one, including
            // the server address, then stay unset.
            JSONObject jo = new JSONObject(br.readLine());
            meta.setCurrentVersion(jo.getString("version"));
            meta.setModelType(jo.getString("device"));
            meta.setRomUserName(jo.getString("username"));
            meta.setVersionType(jo.getInt("type"));
            meta.setSupportStorageRoot(jo.getInt("root"));
            meta.setRecoveryStorageInternal(jo.getString("internal"));
            meta.setRecoveryStorageExternal(jo.getString("external"));

            HttpConfigure.LEWA_SERVER = jo.getString("url");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
            }
        }

        return meta;
    }

}
