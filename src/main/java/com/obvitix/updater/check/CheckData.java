/*
 * Walks /system recursively, MD5-hashing and logging every regular file, and adds up a file count
 * and a byte total in static fields that checkSystemAll zeroes before the walk and logs
 * afterwards.
 */
package com.obvitix.updater.check;

import com.obvitix.updater.utils.LewaMD5Utils;
import com.obvitix.updater.utils.Log;

import java.io.File;

public class CheckData {
	static int count = 0;
	static long all_size = 0;
	public static void checkSystemAll(){
		File root = new File("/system");
		count = 0;
		all_size = 0;
		
		readDir(root);
		Log.d("MD5","count:" + count + " all_size:" + all_size);
	}
	
	public static void readDir(File root){		
		if (root == null) 
			return;
		if(!root.exists()){
			return;
		}
		if (root.isDirectory() == false)
			return;
		File[] files = root.listFiles();
		if (files == null)
			return;
		
		for(File file: files){
			if (file.isDirectory()){
				readDir(file);
			}else{
				try {
					String md5 = LewaMD5Utils.getHash(file, "MD5");
					// Counted only after the hash succeeds, so a file whose hashing throws adds to
					// neither total.
					count ++;
					all_size += file.length();
					Log.d("MD5","file:" + file.getAbsolutePath() + " md5:" + md5);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
