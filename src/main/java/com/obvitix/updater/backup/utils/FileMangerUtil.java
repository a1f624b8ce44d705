/*
 * Manages the backup tree under Constants.BACKUP_DIR. It creates the root and per-backup folders,
 * turns a backup folder into a BackupFileItem for display, prunes folders that hold no data, and
 * keeps per-category counts. Each backup folder's name carries its date and time as '-'-separated
 * parts. Its known subfolders each hold one category's files. writeBackupSumToFile appends counts
 * to preference.txt as key=value lines, and readTxtFile reads them back in key order; the rest
 * reports storage sizes from StatFs and formats byte counts.
 */
package com.obvitix.updater.backup.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.obvitix.updater.R;
import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.restore.domain.BackupFileItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileMangerUtil {

	public static void createBackupDir() {
		File backup_dir = new File(Constants.BACKUP_DIR);
		if (!backup_dir.exists()) {
			backup_dir.mkdir();
		}
	}

	/**
	 * mkdir builds only one path level, so createBackupDir must have run first or this folder is
	 * not created.
	 */
	public static void createBackupTimeDir(String time) {
		File backup_dir = new File(Constants.BACKUP_DIR, time);
		if (!backup_dir.exists()) {
			backup_dir.mkdir();
		}
	}

	/** 总共的存储内存 */
	public static long getSDTotalSize(Context context) {
		// Total bytes are the block size times the block count, both held as long before
		// multiplying.
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return blockSize * totalBlocks;
	}

	/**
	 * Recursively sums the lengths of regular files, so f must be a directory; directories
	 * themselves add nothing.
	 */
	public static long getFileSize(File f) {// 取得文件大小
		long size = 0;
		File flist[] = f.listFiles();
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getFileSize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}

	public static String FormetFileSize(long fileS) {// 转换文件大小
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		// 1536 bytes gives 1536/1024 = 1.5, shown as "1.50K"; the "#.00" pattern drops a zero
		// integer part, so 0 shows as ".00B".
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}

	public static String getFileSizeStr(File file) {

		return FormetFileSize(getFileSize(file));
	}

	/** 可用存储空间 */
	public static long getSDAvailableSize(Context context) {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());

		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return blockSize * availableBlocks;
	}

	/**
	 * Uses the same 1024 thresholds as FormetFileSize but truncates and returns no unit: 1536
	 * gives 1.5, cast to 1, and 5,242,880 gives 5 (MB).
	 */
	public static int getDataSize(long size) {
		int result = 0;
		if (size < 1024) {
			result = (int) size;
		} else if (size < 1048576) {
			float kbsize = size / 1024.0F;
			result = (int) kbsize;
		} else if (size < 1073741824) {
			float mbsize = size / 1024.0F / 1024.0F;
			result = (int) mbsize;
		} else if (size < 0) {
			float gbsize = size / 1024.0F / 1024.0F / 1024.0F;
			result = (int) gbsize;
		} else {
			float gbsize = size / 1024.0F / 1024.0F / 1024.0F;
			result = (int) gbsize;
		}
		return result;
	}

	/**
	 * Returns null for a folder with no entries. The folder name needs at least five '-' parts,
	 * read as year, month, day, hour and minute; fewer parts throw ArrayIndexOutOfBoundsException.
	 */
	public static BackupFileItem getFileContent(File file, Context context) {
		BackupFileItem fileItem = null;
		File[] listFiles = file.listFiles();
		if (listFiles.length > 0) {
			fileItem = new BackupFileItem();
			String fileName = file.getName();
			fileItem.setFileName(fileName);
			fileItem.setYear(fileName.split("-")[0]);
			fileItem.setMonth(getMonth(fileName.split("-")[1], context));
			// The day text is the day number followed by getDay's result, which is an ordinal
			// suffix only when R.string.day reads "st-nd-rd-th".
			fileItem.setDay(fileName.split("-")[2]
					+ getDay(fileName.split("-")[2],
							context.getString(R.string.day), context));
			// Parts 3 and 4 are joined as hour:minute, keeping any leading zeros from the name.
			fileItem.setTime(fileName.split("-")[3] + ":"
					+ fileName.split("-")[4]);
			fileItem.setSpace_size(getFileSizeStr(file));

			for (int i = 0; i < listFiles.length; i++) {
				File item_File = listFiles[i];
				// Only non-empty subfolders with one of the five known names are attached; every
				// other entry is ignored.
				if (item_File.isDirectory()
						&& item_File.listFiles().length > 0) {
					if (item_File.getName().equals("sms_backup")) {
						fileItem.setSms_file(item_File);
					} else if (item_File.getName().equals(
							"contact_backup")) {
						fileItem.setContact_file(item_File);
					} else if (item_File.getName().equals(
							"mms_backup")) {
						fileItem.setMms_file(item_File);
					} else if (item_File.getName().equals(
							"calllog_backup")) {
						fileItem.setCalllog_file(item_File);
					} else if (item_File.getName().equals(
							"app_backup")) {
						fileItem.setApp_file(item_File);
					}
				}
			}
		}
		return fileItem;
	}

	/**
	 * 根据月份获得月份文字描述
	 */

	public static String getMonth(String month, Context context) {
		String monthStr = "";

		// A null or empty month gives 0, which yields an empty string, as does any value outside 1
		// to 12. For example, "03" yields R.string.mar padded with a space on each side;
		// non-numeric text throws NumberFormatException.
		int type = 0;
		if (month != null && !"".equals(month)) {
			type = Integer.valueOf(month);
		}
		switch (type) {
		case 1:
			monthStr = " " + context.getString(R.string.jan) + " ";
			break;
		case 2:
			monthStr = " " + context.getString(R.string.feb) + " ";
			break;
		case 3:
			monthStr = " " + context.getString(R.string.mar) + " ";
			break;
		case 4:
			monthStr = " " + context.getString(R.string.apr) + " ";
			break;
		case 5:
			monthStr = " " + context.getString(R.string.may) + " ";
			break;
		case 6:
			monthStr = " " + context.getString(R.string.june) + " ";
			break;
		case 7:
			monthStr = " " + context.getString(R.string.july) + " ";
			break;
		case 8:
			monthStr = " " + context.getString(R.string.aug) + " ";
			break;
		case 9:
			monthStr = " " + context.getString(R.string.sep) + " ";
			break;
		case 10:
			monthStr = " " + context.getString(R.string.oct) + " ";
			break;
		case 11:
			monthStr = " " + context.getString(R.string.nov) + " ";
			break;
		case 12:
			monthStr = " " + context.getString(R.string.dec) + " ";
			break;
		}
		return monthStr;
	}

	/**
	 * 根据日期获得日期文字描述
	 */
	public static String getDay(String date, String day, Context context) {
		String dayStr = "";
		// Unless the label is exactly "st-nd-rd-th", R.string.day is returned and date is ignored;
		// otherwise the label splits into four suffixes.
		if (!"st-nd-rd-th".equals(day)) {
			dayStr = context.getString(R.string.day);
		} else {
			int type = 0;
			if (date != null && !"".equals(date)) {
				type = Integer.valueOf(date);
			}
			// 1, 21 and 31 take "st"; 2 and 22 take "nd"; 3 and 23 take "rd". All other values,
			// including 11 to 13 and the 0 from an empty date, take "th".
			switch (type) {
			case 1:
			case 21:
			case 31:
				dayStr = day.split("-")[0];
				break;
			case 2:
			case 22:
				dayStr = day.split("-")[1];
				break;
			case 3:
			case 23:
				dayStr = day.split("-")[2];
				break;
			default:
				dayStr = day.split("-")[3];
				break;
			}
		}
		return dayStr;
	}

	/**
	 * Deletes each child of BACKUP_DIR whose listing is empty; File.delete succeeds on a directory
	 * only when it is empty.
	 */
	public static void deleteInvaildFile() {
		File dirFile = new File(Constants.BACKUP_DIR);
		File[] lisFiles = dirFile.listFiles();
		if (lisFiles.length > 0) {
			for (int i = 0; i < lisFiles.length; i++) {
				File file = lisFiles[i];
				if (file.listFiles().length == 0) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Deletes each known category subfolder recursively when it has no file of its type: .db for
	 * sms, .xml for mms and calllog, .vcf for contacts and .apk for apps. A folder that is empty
	 * from the start is deleted directly.
	 */
	public static void cleanUpBackupFolder(File file) {
		File[] listDirFiles = file.listFiles();
		if (listDirFiles.length != 0) {
			for (int i = 0; i < listDirFiles.length; i++) {
				File itemFile = listDirFiles[i];
				if ("sms_backup".equals(itemFile.getName())) {
					if (itemFile.listFiles(new FileMangerUtil.DataDbFilter()).length == 0) {
						FileMangerUtil.deleteDirectory(itemFile
								.getAbsolutePath());
					}
				} else if ("mms_backup".equals(itemFile.getName())) {
					if (itemFile.listFiles(new FileMangerUtil.DataXmlFilter()).length == 0) {
						FileMangerUtil.deleteDirectory(itemFile
								.getAbsolutePath());
					}
				} else if ("contact_backup".equals(itemFile.getName())) {
					if (itemFile.listFiles(new FileMangerUtil.DataVcfFilter()).length == 0) {
						FileMangerUtil.deleteDirectory(itemFile
								.getAbsolutePath());
					}
				} else if ("calllog_backup".equals(itemFile.getName())) {
					if (itemFile.listFiles(new FileMangerUtil.DataXmlFilter()).length == 0) {
						FileMangerUtil.deleteDirectory(itemFile
								.getAbsolutePath());
					}
				} else if ("app_backup".equals(itemFile.getName())) {
					if (itemFile.listFiles(new FileMangerUtil.DataApkFilter()).length == 0) {
						FileMangerUtil.deleteDirectory(itemFile
								.getAbsolutePath());
					}
				}
			}
			// The folder is listed again after pruning, so if only one .txt file remains, such as
			// preference.txt, the whole backup folder is removed.
			if (file.listFiles().length == 1 && file.listFiles(new FileMangerUtil.DataTxtFilter()).length == 1) {
				FileMangerUtil.deleteDirectory(file.getAbsolutePath());
			} 
		}else {
			file.delete();
		}
	}

	/**
	 * Returns true only when the path is an existing regular file and deleting it succeeds; a
	 * directory or missing path gives false.
	 */
	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		if (file.exists() && file.isFile()) {
			if (file.delete()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Deletes depth-first: files through deleteFile, subdirectories by recursion, then the
	 * directory itself. It stops at the first failure, returning false and leaving the remaining
	 * entries; a missing or non-directory path returns false at once.
	 */
	public static boolean deleteDirectory(String dir) {
		if (!dir.endsWith(File.separator))
			dir = dir + File.separator;
		File dirFile = new File(dir);
		if ((!dirFile.exists()) || (!dirFile.isDirectory()))
			return false;
		boolean flag = true;
		File[] files = dirFile.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					flag = deleteFile(files[i].getAbsolutePath());
					if (!flag)
						break;
				} else if (files[i].isDirectory()) {
					flag = deleteDirectory(files[i].getAbsolutePath());
					if (!flag)
						break;
				}
			}
		}
		if (!flag)
			return false;
		if (dirFile.delete()) {
			return flag;
		} else
			return false;
	}

	/**
	 * The file is opened in append mode, so each call adds one "item=total" line beside earlier
	 * ones; write errors are printed and swallowed, and the count is then not recorded.
	 */
	public static void writeBackupSumToFile(File file, int total, String item) {
		try {
			File savefFile = new File(file, "preference.txt");
			FileWriter savefw = new FileWriter(savefFile, true);
			BufferedWriter savebw = new BufferedWriter(savefw);
			savebw.write(item + "=" + String.valueOf(total) + "\n");
			savebw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts come back in systemDatas order, all 0 if the file is missing. Each line is tested
	 * only against the next unmatched key, and the text after its first '=' is parsed. For
	 * example, lines "sms=5" and "contact=3" with keys {"sms","contact"} give {5, 3}, while the
	 * same lines in reverse order give {5, 0}. On a parse error the exception is printed and the
	 * counts read so far are returned.
	 */
	public static int[] readTxtFile(File filePath, String[] systemDatas) {
		int[] item = new int[systemDatas.length];
		try {
			String encoding = "utf-8";
			if (filePath.isFile() && filePath.exists()) { // 判断文件是否存在
				InputStreamReader read = new InputStreamReader(
						new FileInputStream(filePath), encoding);// 考虑到编码格式
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTxt = null;
				int i = 0;
				try {
					while ((lineTxt = bufferedReader.readLine()) != null) {
						if (lineTxt.contains(systemDatas[i])) {
							String countText = lineTxt.split("=")[1];
							int count = Integer.valueOf(countText);
							item[i] = count;
							i++;
						}
					}
				} finally {
					read.close();
				}
				return item;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public static int[] getBackupItemCount(String fileName, String[] systemDatas) {
		int[] item;
		// BACKUP_DIR and fileName are joined by plain concatenation with no separator added.
		File file = new File(Constants.BACKUP_DIR + fileName,
				"preference.txt");
		item = FileMangerUtil.readTxtFile(file, systemDatas);
		return item;
	}

	/**
	 * Internal figures come from the data partition, using the same block arithmetic as the
	 * external ones.
	 */
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or absent storage gives false, and the two external
	 * size methods then return -1.
	 */
	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	public static long getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {

			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		} else {
			return -1;
		}
	}

	public static long getTotalExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		} else {
			return -1;
		}
	}

	/**
	 * The whole string must match "[0-9]*": "123" gives true, "12a" and "-1" give false, and an
	 * empty string gives true because zero digits match.
	 */
	public static boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}

	/**
	 * These filters let cleanUpBackupFolder test whether a data folder holds any file of its type.
	 */
	public static class DataDbFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return (filename.endsWith(".db"));
		}
	}

	/**
	 * cleanUpBackupFolder uses this filter for both mms_backup and calllog_backup.
	 */
	public static class DataXmlFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return (filename.endsWith(".xml"));
		}
	}

	public static class DataVcfFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return (filename.endsWith(".vcf"));
		}
	}

	public static class DataApkFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return (filename.endsWith(".apk"));
		}
	}

	public static class DataTxtFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return (filename.endsWith(".txt"));
		}
	}
}
