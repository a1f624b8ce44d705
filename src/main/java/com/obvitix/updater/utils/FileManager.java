/*
 * Helpers for the file system and for update packages: listing directory entries with optional
 * extension filtering, formatting sizes and dates for display, and inspecting update zips for
 * build properties or a data-wipe command in their updater script. readDirectoryFiles combines the
 * listing helpers, first picking named subfolders and then filtering each folder's files by
 * extension. All methods are static and keep no state.
 */
package com.obvitix.updater.utils;

import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileManager {
	private static String TAG=FileManager.class.getSimpleName();

	public static ArrayList<File> readDirectory(File directory)
			throws IOException {
		ArrayList<File> fileList = new ArrayList<File>();
		// A missing path or a plain file throws IllegalArgumentException. Otherwise every entry is
		// returned unfiltered, in whatever order the file system gives.
		if (!directory.isDirectory() || !directory.exists()) {
			throw new IllegalArgumentException("FileLister:no such directory");
		}
		File[] files = directory.listFiles();
		for (File f : files) {
			fileList.add(f);
		}
		return fileList;
	}

	public static ArrayList<File> readDirectory(File directory,String suffix){
		ArrayList<File> fileList = new ArrayList<File>();
		// Unlike the variant above, a missing directory yields an empty list rather than an
		// exception.
		if(directory.isDirectory() && directory.exists()){
			File[] files = directory.listFiles();
			if(files!=null){
				for (File f : files) {
					if(suffix!=null && !"".equals(suffix)){
						String fName = f.getName();
						if(fName.indexOf(".")>-1){
							// The extension after the last dot is upper-cased and then compared
							// exactly, so the suffix must be upper-case: "ZIP" keeps update.zip,
							// while "zip" keeps nothing. Names without a dot are dropped whenever
							// a suffix is given. A null or empty suffix keeps every entry.
							String end = fName.substring(fName.lastIndexOf(".")+1, fName.length()).toUpperCase();
							if(suffix.equals(end)){
								fileList.add(f);
							}
						}
					}else{
						fileList.add(f);
					}
				}
			}
		}
		return fileList;
	}
	
	public static ArrayList<File> readDirectoryArray(ArrayList<File> directorys,String suffix){
		ArrayList<File> fileList = new ArrayList<File>();
		for (File dir : directorys) {
			fileList.addAll(FileManager.readDirectory(dir, suffix));
		}
		return fileList;
	}
	
	public static ArrayList<File> readDirectoryFiles(File directory,ArrayList<String> dirNames,String suffix){
		// The result is one level deep: the matching files directly inside each selected subfolder
		// and inside directory itself.
		ArrayList<File> fiels = readDirectoryFiles(directory,dirNames);
		return readDirectoryArray(fiels, suffix);
	}
	
	private static ArrayList<File> readDirectoryFiles(File directory,ArrayList<String> dirNames){
		ArrayList<File> fileList = new ArrayList<File>();
		if(directory.isDirectory() && directory.exists()){
			File[] files = directory.listFiles();
			if(files!=null){
				for (File f : files) {
					if(f.isDirectory()){
						String fName = f.getName();
						// getName holds no separator, so lastIndexOf returns -1 and the whole name
						// is upper-cased, which means dirNames entries must be upper-case. A name
						// listed twice adds its folder twice.
						String end = fName.substring(fName.lastIndexOf("/")+1,fName.length()).toUpperCase();
						for (String s : dirNames) {
							if(s.equals(end)){
								fileList.add(f);
							}
						}
					}
				}
				// The parent directory is appended after the chosen subfolders so that its own
				// files are searched too.
				fileList.add(directory);
			}
		}
		return fileList;
	}
	
	
		
	public static String getSize(File file){
		return formartFileSize(file.length());
	}

	public static String formartFileSize(long fileS) {
		String fileSizeString="";
		NumberFormat nf=NumberFormat.getInstance(Locale.US);
		// Above 1 048 576 bytes the size is shown in megabytes with up to two decimals, otherwise
		// in whole kilobytes with grouping. For example, 2 621 440 gives 2.5M, 3 000 gives 3K, and
		// exactly 1 048 576 gives 1,024K.
		if(fileS > 1048576){//大于1M
			nf.setMaximumFractionDigits(2);
			fileSizeString = String.valueOf(nf.format((float) fileS / 1048576)) + "M";
        }else{
            nf.setMaximumFractionDigits(0);
            fileSizeString = String.valueOf(nf.format((float) fileS / 1024)) + "K";
        }
        return fileSizeString;
	}
	
	
	public static String getLastModifyDate(File file){
		String lastModifyString=null;
		if(file!=null){
			long lastModify=file.lastModified();
			// Formats the modification time as year-month-day in the device's default time zone. A
			// null file yields null.
			DateFormat df = new DateFormat();    
			lastModifyString=df.format("yyyy-MM-dd", lastModify).toString();
		}
		return lastModifyString;
	}
	
	public static File newFile(String dir,String fileName){
		File destDir = new File(dir);
		// Only the parent folders are created; the returned File itself is not created on disk.
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		return new File(dir,fileName);
	}

	/**
	 * 源目录存在时尝试创建目的文件夹，不复制内容
	 * @param descDirName	目的文件夹
	 * @param srcDirName	源文件夹
	 * @return	boolean		始终为false
	 */
	public static boolean copyDir(String descDirName, String srcDirName) {

		File srcDir = new File(srcDirName);
		if (srcDir.isDirectory() && srcDir.exists()) { // 源目录存在
			File descDir = new File(descDirName);
			if (!descDir.exists()) {
				descDir.mkdirs();
			}
		}
		return false;
	}

	/**
	 * 从zip文件中获取Property内容
	 * @param fileName		zip内属性文件路径
	 * @param zipFilePath	zip文件路径
	 * @return	String[]	机型与版本号
	 */
	public static String[] getParamFromZip(String fileName, String zipFilePath) throws IOException {
		// A missing entry closes the zip and throws an IOException. Either returned value can be
		// null when its key is absent.
		ZipFile z = new ZipFile(zipFilePath);
		ZipEntry zipEntry=z.getEntry(fileName);
		if(zipEntry==null){
			z.close();
			throw new IOException();
		}
		InputStream inStream = z.getInputStream(zipEntry);
		java.util.Properties prop = new java.util.Properties();
		prop.load(inStream);
		z.close();
		String model = prop.getProperty("ro.lewa.device");
		String version = prop.getProperty("ro.lewa.version");
		// A version longer than 12 characters is cut to at most 8 characters after the last
		// underscore, so AB_CD_EFGHIJKLMN becomes EFGHIJKL. With no underscore, the first 8
		// characters are kept.
		if(version!=null&&version.length()>12){
			version = new String(version.substring(version.lastIndexOf("_") +1, Math.min(version.lastIndexOf("_")+9, version.length())));
		}
		return new String[]{model,version};
	}
	
	/** 
	 * 是否是双清包
	 * @param filePath
	 * @param fileName
	 * @return
	 */
	public static boolean checkZipFileIsDoubleClearPackage(String filePath, String fileName) {
		String scriptPath = "META-INF/com/google/android/updater-script";
		InputStream scriptInputStream = null;
		boolean isDoubleClearPackage = false;

		try {
			File file = new File(filePath, fileName);
			ZipFile zipFile = new ZipFile(file);
			// Any failure while opening or reading the package is printed and leaves the result
			// false.
			scriptInputStream = zipFile.getInputStream(zipFile.getEntry(scriptPath));
			InputStreamReader streamReader = new InputStreamReader(scriptInputStream);
			BufferedReader reader = new BufferedReader(streamReader);
			String linetextString;
			// matches() needs the whole line to fit, with a space before "/data". So
			// format("ext4", "EMMC", "/dev/block/userdata", "0", "/data"); counts, but the same
			// line with leading spaces does not.
			String flag = "format\\((.*) \"/data\"\\);";
			while ((linetextString = reader.readLine()) != null) {
				Pattern pattern = Pattern.compile(flag);
				Matcher matcher = pattern.matcher(linetextString);
				boolean b = matcher.matches();
				if (b) {
					isDoubleClearPackage = true;
					break;
				}
			}
			scriptInputStream.close();
			zipFile.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDoubleClearPackage;
	}
	/**
	 * Same check as above, taking the package's full path instead of a folder and a name.
	 */
	public static boolean checkZipFileIsDoubleClearPackage(String absolutePath) {
		String scriptPath = "META-INF/com/google/android/updater-script";
		InputStream scriptInputStream = null;
		boolean isDoubleClearPackage = false;
		
		try {
			File file = new File(absolutePath);
			ZipFile zipFile = new ZipFile(file);
			scriptInputStream = zipFile.getInputStream(zipFile.getEntry(scriptPath));
			InputStreamReader streamReader = new InputStreamReader(scriptInputStream);
			BufferedReader reader = new BufferedReader(streamReader);
			String linetextString;
			String flag = "format\\((.*) \"/data\"\\);";
			while ((linetextString = reader.readLine()) != null) {
				Pattern pattern = Pattern.compile(flag);
				Matcher matcher = pattern.matcher(linetextString);
				boolean b = matcher.matches();
				if (b) {
					isDoubleClearPackage = true;
					break;
				}
			}
			scriptInputStream.close();
			zipFile.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDoubleClearPackage;
	}
	
	public static class CompratorByLastModified implements Comparator<File> {

		public int compare(File f1, File f2) {
			Log.d("///////", "f1 " + f1+" f2 "+f2);
			// Newer files sort first: a positive difference means f1 is more recent, so it returns
			// -1.
			long diff = f1.lastModified() - f2.lastModified();
			if (diff > 0)
				return -1;
			else if (diff == 0)
				return 0;
			else
				return 1;
		}

		public boolean equals(Object obj) {
			return true;
		}
	}
}
