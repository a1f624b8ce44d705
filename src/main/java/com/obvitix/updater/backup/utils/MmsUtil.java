/*
 * Helpers for backing up and restoring MMS messages on Android. The backup side reads message
 * parts from the mms part content provider by part id and sorts them by content type into text,
 * image or audio. Images are saved as JPEG files and audio as raw byte copies in a backup
 * directory, under names built from a timestamp and an index, and getMMSAddress picks one address
 * per message from its addr rows. The restore side, getListMms, streams a backup XML file through
 * a pull parser into Mms objects, each holding a Pdu, an Addr list and a Part list. All methods
 * are static and share no state; the file writers and the parser print and swallow their errors,
 * while the content readers pass IOException to the caller.
 */
package com.obvitix.updater.backup.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Xml;

import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.restore.domain.Addr;
import com.obvitix.updater.restore.domain.Mms;
import com.obvitix.updater.restore.domain.Part;
import com.obvitix.updater.restore.domain.Pdu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class MmsUtil {

    /**
     * Writes the bitmap as JPEG at quality 90 to backupFileDir/filename, replacing any existing
     * file of that name. Errors are printed, not thrown, so the caller cannot tell whether the
     * file was written.
     */
    public static void saveBitmap(Bitmap bitmap, String filename, File backupFileDir) {
        // The name is used exactly as given, so any extension such as .jpg must already be part of
        // filename.
        File f = new File(backupFileDir, filename);
        if (f.exists()) {
            f.delete();
        }

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);

            fOut.flush();
            fOut.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            // Closing again here releases the file even when compress or flush throws; closing an
            // already closed FileOutputStream has no effect.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the whole stream into backupFileDir/filename until read returns -1. The input stream
     * is read to its end but not closed here, so whoever opened it, for example through
     * getMmsAudio, must close it. A failure is printed and leaves whatever bytes were written so
     * far.
     */
    public static void saveAudio(InputStream io, String filename, File backupFileDir) {
        File f = new File(backupFileDir, filename);
        if (f.exists()) {
            f.delete();
        }

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
            byte[] buffer = new byte[4096];
            int len = 0;
            // read may return fewer bytes than the buffer holds, so only len bytes are written
            // each pass; a 10000-byte stream is written as 4096, 4096 and 1808.
            while ((len = io.read(buffer)) != -1) {
                fOut.write(buffer, 0, len);
            }
            fOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Returns the current local time as a 14-digit stamp: a four-digit year, then month, day,
     * 24-hour hour, minute and second, two digits each.
     */
    public static String getTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss"); // 设置日期格式
        String timeString = formatter.format(new Date());
        return timeString;
    }

    /**
     * Joins the stamp and index with a hyphen and adds no extension; for index 3 the result is the
     * stamp followed by "-3". Distinct indexes keep names apart for parts saved within the same
     * second.
     */
    public static String generateImageFileName(String date, int index) {
        StringBuilder sb = new StringBuilder();
        sb.append(date).append("-").append(index);
        return sb.toString();
    }

    public static String getMmsTextContentHelper(final String _id, Context context)
            throws IOException {
        String result = "";
        InputStream is = null;
        StringBuilder sb = new StringBuilder();

        is = context.getContentResolver().openInputStream(
                Uri.parse("content://mms/part/" + _id));

        if (is != null) {
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);
            // Read in chars, so line breaks are kept as they are. The part is always decoded as
            // UTF-8.
            char[] buffer = new char[1024];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
            }

        }
        if (is != null) {
            is.close();
        }
        result = sb.toString();
        return result;
    }

    /**
     * Decodes the part with the given id into a Bitmap and closes its stream.
     * BitmapFactory.decodeStream returns null when the data cannot be decoded, so callers must
     * check the result before passing it to saveBitmap.
     */
    public static Bitmap getMmsImage(String _id, Context context)
            throws IOException {
        Bitmap bitmap = null;
        InputStream is = null;

        is = context.getContentResolver().openInputStream(
                Uri.parse("content://mms/part/" + _id));
        bitmap = BitmapFactory.decodeStream(is);

        if (is != null) {
            is.close();
        }
        return bitmap;
    }

    /**
     * Returns the open stream for the part without reading it; ownership passes to the caller, who
     * must close it after copying, for example with saveAudio.
     */
    public static InputStream getMmsAudio(String _id, Context context) throws IOException {
        InputStream is = null;
        is = context.getContentResolver().openInputStream(
                Uri.parse("content://mms/part/" + _id));
        return is;
    }

    /**
     * Matches exactly and case-sensitively, so "TEXT/PLAIN" or "text/plain; charset=utf-8" is not
     * treated as text. A null ctType throws NullPointerException here and in isCtTypeAnImage,
     * since equals is called on it.
     */
    public static boolean isCtTypeTextMessage(String ctType) {
        return ctType.equals("text/plain");
    }

    /**
     * Only these five exact strings count as images; any other image subtype, such as image/webp,
     * returns false.
     */
    public static boolean isCtTypeAnImage(String ctType) {
        return (ctType.equals("image/jpeg") || ctType.equals("image/bmp")
                || ctType.equals("image/gif") || ctType.equals("image/jpg") || ctType
                .equals("image/png"));
    }

    /**
     * The constant is the receiver of equals, so a null ctType returns false instead of throwing.
     * Only these three exact audio types match.
     */
    public static boolean isCtTypeAutoMpeg(String ctType) {
        return "audio/mpeg".equals(ctType) || "audio/amr".equals(ctType) || "audio/wav".equals(ctType);
    }

    /**
     * Queries the addr rows of message mms_id and returns one address string, or null when there
     * are no rows or none qualify. Rows with a null address or the value "703" are skipped.
     */
    public static String getMMSAddress(int mms_id, Context context) {
        String address = null;
        Cursor cursor_addr = null;
        cursor_addr = (context.getContentResolver().query(
                Uri.withAppendedPath(Constants.MMS_URI, String.valueOf(mms_id) + "/addr"), null, "msg_id=" + mms_id, null, null));
        if (cursor_addr != null && cursor_addr.moveToFirst()) {
            do {
                String strAdd = cursor_addr.getString(cursor_addr
                        .getColumnIndex("address"));
                // Prefer a numeric address; otherwise keep the first non-numeric one
                if (strAdd != null && !"703".equals(strAdd)) {
                    try {
                        // Hyphens are removed only for this test; the stored address keeps them.
                        // Tracing rows "abc" then "555-0100": "abc" fails to parse and is kept
                        // because nothing was chosen yet, then "5550100" parses and "555-0100"
                        // replaces it. A later numeric row also replaces an earlier numeric one,
                        // so the last numeric row wins.
                        Long.parseLong(strAdd.replace("-", ""));
                        address = strAdd;
                    } catch (NumberFormatException nfe) {
                        if (address == null) {
                            address = strAdd;
                        }
                    }
                }
            } while (cursor_addr.moveToNext());
        }
        if (cursor_addr != null && !cursor_addr.isClosed()) {
            cursor_addr.close();
        }
        return address;
    }

    /**
     * Parses the backup XML at smsRecoverFileName into Mms objects. Returns null when the file
     * does not exist; otherwise returns every mms element completed before the end of the document
     * or before the first exception, which ends the loop.
     */
    public static List<Mms> getListMms(String smsRecoverFileName) {

        File smsRecoverFile = new File(smsRecoverFileName);
        if (!smsRecoverFile.exists()) {
            return null;
        }
        List<Mms> mmsList = new ArrayList<Mms>();
        // These holders carry the element being built across loop iterations; each container start
        // tag replaces its holder and the matching end tag adds it to the enclosing list.
        List<Part> partList = null;
        List<Addr> addrList = null;
        Mms mms = null;
        Pdu pdu = null;
        Part part = null;
        Addr addr = null;

        InputStream is = null;
        try {
            is = new FileInputStream(smsRecoverFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            int type = parser.getEventType();

            // Each pass handles one pull event. nextText reads a field element's text and leaves
            // the parser on that element's END_TAG, so the following next call moves past it and
            // field end tags never reach the END_TAG case.
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if ("count".equals(parser.getName())) {
                            String mmsCountString = parser.nextText();
                            if (mmsCountString != null) {
                                int nMmsCount = Integer.valueOf(mmsCountString);
                            }
                        }
                        // An mms start tag creates fresh addr and part lists but does not reset
                        // pdu, so the Pdu attached at the end tag is the one from the most recent
                        // pdu element, which belongs to an earlier message if this one has none.
                        if ("mms".equals(parser.getName())) {
                            mms = new Mms();
                            partList = new ArrayList<Part>();
                            addrList = new ArrayList<Addr>();
                        }

                        // Field tags write into the holder opened by the latest container tag; a
                        // field met before any pdu, addr or part start tag hits a null holder, and
                        // the exception ends the whole parse.
                        if ("pdu".equals(parser.getName())) {
                            pdu = new Pdu();
                        } else if ("id".equals(parser.getName())) {
                            String id = parser.nextText();
                            if (id != null) {
                                pdu.setId(Integer.valueOf(id));
                            }
                        } else if ("msg_box".equals(parser.getName())) {
                            String box = parser.nextText();
                            // Unlike the other numeric fields, msg_box is also skipped when empty;
                            // for the rest an empty or non-numeric value makes Integer.valueOf
                            // throw and stops the parse.
                            if (box != null && !"".equals(box)) {
                                pdu.setMsgbox(Integer.valueOf(box));
                            }
                        } else if ("date".equals(parser.getName())) {
                            String date = parser.nextText();
                            pdu.setDate(date);
                        } else if ("sub".equals(parser.getName())) {
                            String sub = parser.nextText();
                            pdu.setSub(sub);
                        } else if ("ct_t".equals(parser.getName())) {
                            String ct_t = parser.nextText();
                            pdu.setCt_t(ct_t);
                        } else if ("read".equals(parser.getName())) {
                            String read = parser.nextText();
                            if (read != null) {
                                pdu.setRead(Integer.valueOf(read));
                            }
                        } else if ("m_cls".equals(parser.getName())) {
                            String m_cls = parser.nextText();
                            pdu.setM_cls(m_cls);
                        } else if ("m_type".equals(parser.getName())) {
                            String m_type = parser.nextText();
                            if (m_type != null) {
                                pdu.setM_type(Integer.valueOf(m_type));
                            }
                        } else if ("m_size".equals(parser.getName())) {
                            String m_size = parser.nextText();
                            if (m_size != null) {
                                pdu.setM_size(Integer.valueOf(m_size));
                            }
                        } else if ("pri".equals(parser.getName())) {
                            String pri = parser.nextText();
                            if (pri != null) {
                                pdu.setPri(Integer.valueOf(pri));
                            }
                        } else if ("rr".equals(parser.getName())) {
                            String rr = parser.nextText();
                            if (rr != null) {
                                pdu.setRr(Integer.valueOf(rr));
                            }
                        } else if ("d_rpt".equals(parser.getName())) {
                            String d_rpt = parser.nextText();
                            if (d_rpt != null) {
                                pdu.setD_rpt(Integer.valueOf(d_rpt));
                            }
                        } else if ("m_id".equals(parser.getName())) {
                            String m_id = parser.nextText();
                            pdu.setM_id(m_id);
                        } else if ("tr_id".equals(parser.getName())) {
                            String tr_id = parser.nextText();
                            pdu.setTr_id(tr_id);
                        }
                        // The three name chains are checked independently, so "type" is read only
                        // as an address type and "address" only fills the current Addr.
                        if ("addr".equals(parser.getName())) {
                            addr = new Addr();
                        } else if ("address".equals(parser.getName())) {
                            String address = parser.nextText();
                            addr.setAddress(address);
                        } else if ("type".equals(parser.getName())) {
                            String addrType = parser.nextText();
                            addr.setType(addrType);
                        }
                        if ("part".equals(parser.getName())) {
                            part = new Part();
                        } else if ("seq".equals(parser.getName())) {
                            String seq = parser.nextText();
                            if (seq != null) {
                                part.setSeq(Integer.valueOf(seq));
                            }
                        } else if ("ct".equals(parser.getName())) {
                            String ct = parser.nextText();
                            part.setCt(ct);
                        } else if ("name".equals(parser.getName())) {
                            String name = parser.nextText();
                            part.setName(name);
                        } else if ("cid".equals(parser.getName())) {
                            String cid = parser.nextText();
                            part.setCid(cid);
                        } else if ("cl".equals(parser.getName())) {
                            String cl = parser.nextText();
                            part.setCl(cl);
                        } else if ("data".equals(parser.getName())) {
                            // Part data is stored as the raw element text, with no decoding here.
                            String data = parser.nextText();
                            part.setData(data);
                        } else if ("text".equals(parser.getName())) {
                            String text = parser.nextText();
                            part.setText(text);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Container end tags commit the finished holder. An addr or part closed
                        // before any mms has started meets a null list and ends the parse.
                        if ("addr".equals(parser.getName())) {
                            addrList.add(addr);
                        }
                        if ("part".equals(parser.getName())) {
                            partList.add(part);
                        }
                        // A message is added only when its end tag is reached, so one cut off by a
                        // truncated file or an error is left out of the result.
                        if ("mms".equals(parser.getName())) {

                            mms.setAddrs(addrList);
                            mms.setParts(partList);
                            mms.setPdu(pdu);
                            mmsList.add(mms);

                        }
                        break;
                }
                type = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file even when parsing stops on an exception.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mmsList;
    }
}
