/*
 * Small blocking helpers that read files and streams into strings or byte arrays and write strings
 * or stream contents to files. Readers and byte-to-string conversion use the platform default
 * charset, and every writer overwrites its target file. The null-tolerant close helpers are called
 * from finally blocks, so streams get closed even when a read fails.
 */
package com.obvitix.updater.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class StreamTools {

    private static String TAG = StreamTools.class.getSimpleName();
    
    /**
     * The caller owns the returned reader and must close it; it decodes with the platform default
     * charset.
     */
    public static Reader readFile(File file) throws Exception {

        FileInputStream in = new FileInputStream(file);
        return new InputStreamReader(in);
    }

    /**
     * Line terminators are dropped, so lines join with nothing between them: a file "a\nb\n" gives
     * "ab".
     */
    public static String readFileToStr(File file) throws Exception {
        String line = null;
        BufferedReader br = new BufferedReader(new FileReader(file));
        StringBuffer sb = new StringBuffer();
        try {
            line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
        } finally {
            closeReader(br);
        }
        return sb.toString();
    }

    /**
     * Overwrites the file with data plus a trailing ";": "x" is written as "x;" and null as
     * "null;".
     */
    public static void writeDataToFile(String data, File file) throws Exception {
        String outData = data + ";";
        FileWriter out = new FileWriter(file, false);
        try {
            out.write(outData);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            out.close();
        }
    }
    
    /**
     * Null writes an empty file; the old content is truncated either way.
     */
    public static void writeStringToFile(String data, File file) throws Exception {
        String outData = data==null?"":data;
        FileWriter out = new FileWriter(file, false);
        try {
            out.write(outData);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            out.close();
        }
    }

    /**
     * Reads to end of stream in 1 KiB chunks; the caller's stream is closed as well, so it cannot
     * be reused afterwards.
     */
    public static byte[] readInputToByteArray(InputStream inStream) throws Exception {
        BufferedInputStream in = new BufferedInputStream(inStream);
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        byte[] temp = new byte[1024];
        int size = 0;
        try {
            while ((size = in.read(temp)) != -1) {
                out.write(temp, 0, size);
            }
        } finally {
            closeInStream(in);
            closeInStream(inStream);
        }
        byte[] returnData = out.toByteArray();
        closeOutStream(out);

        return returnData;
    }

    /**
     * Decodes with the platform default charset.
     */
    public static String readInputToString(InputStream inStream) throws Exception {
        return new String(readInputToByteArray(inStream));
    }

    /**
     * Truncates the file and copies in 2 KiB chunks until end of stream, then closes both streams.
     * Close failures are only printed, while read or write failures are thrown.
     */
    public static void readInputToFile(File file, InputStream in) throws Exception {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buff = new byte[2048];
            int len;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (out != null) {
                try {
                    closeOutStream(out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    closeInStream(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void closeInStream(InputStream in) throws Exception {
        if (in != null) {
            try {
                in.close();
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
    }

    /**
     * Flushes before closing so buffered bytes reach the underlying stream.
     */
    public static void closeOutStream(OutputStream out) throws Exception {
        if (out != null) {
            try {
                out.flush();
                out.close();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    public static void closeReader(Reader reader) throws Exception {
        if (reader != null) {
            try {
                reader.close();
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

    }
    
}
