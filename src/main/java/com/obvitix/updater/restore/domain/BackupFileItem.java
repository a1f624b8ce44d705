/*
 * A serializable record of one backup entry. It holds the entry's year, month, day and time as
 * separate strings, a name, a size string, a checked flag, and one File for each kind of saved
 * data: contacts, SMS, call log, MMS and apps. Values come in through the full constructor or the
 * setters and go out through the getters, and nothing is computed or checked along the way.
 */
package com.obvitix.updater.restore.domain;

import java.io.File;
import java.io.Serializable;

public class BackupFileItem implements Serializable {

    /**
     * Defaults to false and is changed only by setChecked; it describes selection state, not
     * backup content.
     */
    private boolean isChecked;

    private String fileName;
    private String time;
    private String year;
    private String month;
    private String day;
    /**
     * Kept as text, so any numeric comparison or sum has to parse it first.
     */
    private String space_size;
    private File contact_file;
    private File sms_file;
    private File calllog_file;
    private File mms_file;
    /**
     * Any of the File fields can stay null when it was never supplied, so readers must null-check
     * each one separately.
     */
    private File app_file;

    /**
     * Leaves every field null and isChecked false.
     */
    public BackupFileItem(){

    }

    /**
     * The File parameters come in the order mms, sms, contact, app, not in field order, and
     * calllog_file is not among them, so it stays null until setCalllog_file is called; swapping
     * two File arguments still compiles.
     */
    public BackupFileItem(String year,String month, String day, String time, String fileName, String space_size, File mms_file,File sms_file, File contact_file, File app_file){
        this.year = year;
        this.month = month;
        this.day = day;
        this.time = time;
        this.fileName = fileName;
        this.space_size = space_size;
        this.mms_file = mms_file;
        this.sms_file = sms_file;
        this.contact_file = contact_file;
        this.app_file = app_file;
    }


    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public File getCalllog_file() {
        return calllog_file;
    }

    public void setCalllog_file(File calllog_file) {
        this.calllog_file = calllog_file;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSpace_size() {
        return space_size;
    }

    public void setSpace_size(String space_size) {
        this.space_size = space_size;
    }

    public File getMms_file() {
        return mms_file;
    }

    public void setMms_file(File mms_file) {
        this.mms_file = mms_file;
    }

    public File getSms_file() {
        return sms_file;
    }

    public void setSms_file(File sms_file) {
        this.sms_file = sms_file;
    }

    public File getContact_file() {
        return contact_file;
    }

    public void setContact_file(File contact_file) {
        this.contact_file = contact_file;
    }

    public File getApp_file() {
        return app_file;
    }

    public void setApp_file(File app_file) {
        this.app_file = app_file;
    }



}
