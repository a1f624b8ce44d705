/*
 * Small file helpers that read a text file into a string, write a string to a file, and read one
 * entry of a zip archive as text. Zip entries are decoded through inputStreamToString, which
 * reports a read failure as an empty string instead of throwing.
 */
package com.obvitix.updater.patch.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    public static void readToBuffer(StringBuffer buffer, String filePath) throws IOException {
        // Decodes with the platform default charset. readLine strips each line ending and "\n" is
        // put back after every line, so CRLF input comes out as LF and a last line without a
        // terminator still gains one.
        InputStream is = new FileInputStream(filePath);
        String line; // 用来保存每行读取的内容
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        line = reader.readLine(); // 读取第一行
        while (line != null) { // 如果 line 为空说明读完了
            buffer.append(line); // 将读到的内容添加到 buffer 中
            buffer.append("\n"); // 添加换行符
            line = reader.readLine(); // 读取下一行
        }
        reader.close();
        is.close();
    }

    public static String readFile(String filePath) throws IOException {
        StringBuffer sb = new StringBuffer();
        FileUtils.readToBuffer(sb, filePath);
        return sb.toString();
    }
    
    public static void WriteStringToFile(String filePath, String data) throws FileNotFoundException {
    	File file = new File(filePath);
    	// FileOutputStream truncates any existing file, and println adds a line separator, so the
    	// file holds data plus one line break.
    	PrintStream ps = new PrintStream(new FileOutputStream(file));
    	ps.println(data);
    	ps.flush();
    	ps.close();
    }
    
    public static String getContentFromZip(String fileName, String zipFilePath) throws IOException {
    	ZipFile zipFile = new ZipFile(zipFilePath);
    	ZipEntry entry = zipFile.getEntry(fileName); 
    	// A missing entry closes the archive and throws an IOException with no message.
    	if (entry == null) {
    		zipFile.close();
    		throw new IOException();
    	}
    	
		InputStream inStream = zipFile.getInputStream(entry);
		// A null charset means the platform default, and a read error gives "" here rather than an
		// exception.
		String ret = inputStreamToString(inStream, null);
		inStream.close();
		zipFile.close();
		return ret;
	}
    
    /**
     * 将输入流转化为字符串，出错时返回空字符串
     *
     * @param is
     *            (输入流)
     * @param charsetName
     *            (输入流转化为字符串后的编码)
     * @return String
     */
    public static String inputStreamToString(InputStream is,
            String charsetName) {
        String result = "";
        try {
            byte[] b = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A null stream skips the read and yields "".
            if (is != null) { // 数据已正确读取
                int nRead = 1; // 每次读取到的字节大小
                // Any exception, including an unknown charset name, discards everything read so
                // far and returns "". The bytes are decoded once, after the last read.
                while ((nRead = is.read(b, 0, 1024)) != -1) {
                    bytes.write(b, 0, nRead);
                }
                result = charsetName == null ? bytes.toString() : bytes.toString(charsetName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.print("Exception: " + e);
            result = "";
        }
        return result;
    }

}
