/*
 * Gathers int constants that name update-check, network, download, package, storage, backup and
 * self-update events, so callers can compare event codes by name rather than by bare number. The
 * values are not one sequence: low numbers, the 400s and 500s, 1000s, 2000s and 3000s form
 * separate groups, interleaved in declaration order. Every value is currently distinct, so a new
 * code must be checked against all of the groups, not just its neighbours, to stay unique.
 */
package com.obvitix.updater;

public class MessageWhat {
	/**
	 * 402 belongs with 401 further down rather than with the low codes that follow it.
	 */
	public static final int ACTION_LAST_AND_NEW_VERSION_EXIST = 402;
	public static final int ACTION_NET_ERROR = 1;
	public static final int ACTION_NEW_VERSION_ERROR = 2;
	public static final int ACTION_CURR_VERSION_ERROR = 3;
	public static final int ACTION_CANNOT_GET_UPDATE_VERSION = 26;
	public static final int ACTION_CONNECT_ERROR = 4;
	public static final int ACTION_DOWNLOAD_FILE_MD5 = 6;
	public static final int ACTION_DOWNLOAD_FILE_EXISTS = 7;
	public static final int ACTION_GET_DOWNLOAD_URL = 8;
	public static final int ACTION_UPDATE_ZIP = 9;
	public static final int ACTION_VIEW_NEW_VERSION = 10;
	public static final int ACTION_SERVER_DATA_ERROR = 11;
    public static final int ACTION_SDCARD_NOT_MOUNT = 12;
	/**
	 * The 1000 range holds only this code and the next one.
	 */
	public static final int ACTION_UPDATE_VIEW = 1000;
	public static final int ACTION_UPDATE_VERSION_TEXT = 1001;
	public static final int ACTION_FILE_LIST = 13;
	public static final int ACTION_CHECK_UPDATE_ONCLICK_COUNT = 14;
	public static final int ACTION_MODEL_NOT_MATCH = 15;
    /** 服务器返回的当前版本与当前版本不匹配 */
    public static final int ACTION_VERSION_NOT_MATCH = 16;
    public static final int ACTION_PROGRESSBAR_UPDATEING = 17;
    public static final int ACTION_DOWNLOAD_PAUSED = 18;
    public static final int ACTION_GET_DATA = 19;
    public static final int ACTION_PULL_SERVER_DATA = 21;
    public static final int ACTION_VERSION_IS_NEWEST = 22;
    public static final int ACTION_SET_FULL_DOWNLOAD_DATA = 25;
    public static final int ACTION_CANCEL_MANUAL = 401;
    public static final int ACTION_PARSER_ZIP_FAILD = 2001;
    public static final int ACTION_PARSER_ZIP_SUCCESS = 2002;
    public static final int ACTION_SDCARD_MAY_UPDATE = 2003;
    public static final int ACTION_DISSMISS_CHECKING_DIALOG = 2004;
    public static final int ACTION_SHOW_CHECKING_DIALOG = 2005;
    /**
     * The 500 range runs from 504 to 512, including the two derived codes below.
     */
    public static final int ACTION_HTTP_REQUEST_ERROR = 504;
    public static final int ACTION_ISSHOW_CHECKWIFIBARS = 505;
    public static final int ACTION_BACKUP_FINISH = 506;
    public static final int ACTION_BEGIN_UPGRADE = 507;
    public static final int ACTION_CONTIUE_DOWNLOAD = 508;
    public static final int ACTION_NOT_HAVA_FULLPACKAGE = 509;
    public static final int ACTION_UPDATE_FILE_NOT_FOUND = 510;
    /**
     * Derived from 510, giving 511; the next constant gives 512, so changing
     * ACTION_UPDATE_FILE_NOT_FOUND moves both.
     */
    public static final int ACTION_FOTA_UPDATER = ACTION_UPDATE_FILE_NOT_FOUND + 1;
    public static final int ACTION_FOTA_BATTERY = ACTION_UPDATE_FILE_NOT_FOUND + 2;
    public static final int ACTION_SELF_UPDATE_NEW_VERSION = 3000;
    public static final int ACTION_CHECK_SDCARD = 3001;
    public static final int ACTION_NO_BACKUP_DECODER = 3002;
}
