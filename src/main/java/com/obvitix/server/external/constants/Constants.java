/*
 * Gathers the integer codes, field ids, patterns and logging helpers shared by the account client
 * code. The values are grouped by purpose, and a few groups reuse the same numbers: 0 and 1 mean
 * different things in the return codes, the local check results and the remote results. A value
 * should therefore only be compared against constants from its own group. HttpBody uses the
 * FIELD_ID group to choose which key to read from a server result.
 */
package com.obvitix.server.external.constants;

import android.util.Log;

public class Constants {

    /*Return code used for communicating with client*/
    public static final int RETURN_CODE_NET_ERROR       = -1;

    /**
     * Here OK is 0 and the small positive numbers are failure kinds, with 101 for being kicked and
     * the net error at -1 below them.
     */
    public static final int RETURN_CODE_OK              = 0;
    public static final int RETURN_CODE_UNKNOW          = 1;
    public static final int RETURN_CODE_NOT_FOUND       = 2;
    public static final int RETURN_CODE_DB_ERROR        = 3;
    public static final int RETURN_CODE_PARAM_ERROR     = 4;
    public static final int RETURN_CODE_VERIFY_ERROR    = 5;
    public static final int RETURN_CODE_TOKEN_ERROR     = 6;
    public static final int RETURN_CODE_OTHER_ERROR     = 7;
    public static final int RETURN_CODE_CLIENT_BEYOND   = 8;
    public static final int RETURN_CODE_UNVERIFIED_EMAIL    = 9; //邮箱未验证
    public static final int RETURN_CODE_KICKED          = 101;

    /**
     * Sits far outside the ranges of the other code groups, so it cannot collide with them.
     */
    public static final int LEWA_REMOTE_RESPONSE        = 9999;


	/**
	 * The server's detailed failure codes occupy the 2000s. They are listed out of numeric order
	 * (2044 and 2035 appear early), so look a code up by value rather than by position.
	 */
	public static final int USER_NOT_EXIST          = 2001;
	public static final int LOGIN_BEYOND            = 2044; /*超出登陆次数限制*/
	public static final int USER_EXIST				= 2002;
	public static final int USER_REGISTERED			= 2003;
	public static final int TOKEN_VERIFY_ERROR		= 2004;
	public static final int PASSWORD_FORMAT_ERROR	= 2005;
	public static final int VERIFY_CODE_EXPIRED		= 2006;
	public static final int VERIFY_CODE_ERROR		= 2007;
	public static final int ACCOUNT_INPUT_ERROR		= 2008;
	public static final int USER_INFO_NOT_EXIST		= 2009;
	public static final int MODIFY_PASSWORD_ERROR	= 2010;
	public static final int PASSWORD_ERROR			= 2011;
	public static final int UID_TYPE_ERROR			= 2012;
	public static final int UID_NULL				= 2013;
	public static final int EMAIL_NOT_VERIFIED		= 2014;
	public static final int ACCOUNT_OR_PASS_ERROR	= 2015;
	public static final int MODIFY_TYPE_NOT_SUPPORT	= 2016;
	public static final int EMAIL_EXIST				= 2017;
	public static final int PHONE_EXIST				= 2018;
	public static final int TOKEN_NULL				= 2019;
	public static final int NICK_NAME_FORMAT_ERROR	= 2020;
	public static final int NICK_NAME_EXIST			= 2021;
	public static final int REQUEST_TYPE_NULL		= 2023;
	public static final int MESSAGE_TYPE_ERROR		= 2024;
	public static final int USER_UID_NOT_RELEVANT	= 2025;
	public static final int SEND_TYPE_NULL			= 2026;
	public static final int SEND_TYPE_ERROR			= 2027;
	public static final int EMAIL_USED				= 2028;
	public static final int PHONE_USED				= 2029;
	public static final int EMAIL_UNBIND			= 2030;
	public static final int PHONE_UNBIND			= 2031;
	public static final int INVALID_DEVICE			= 2035;
	public static final int SEND_FAILED				= 2033;
	public static final int SEND_WAIT				= 2034;
	public static final int VERIFY_OK				= 2036;
	public static final int VERIFY_SPAM_1			= 2037;
	public static final int VERIFY_SPAM_2			= 2038;
	public static final int EMAIL_ERROR				= 2045; /*邮箱格式错误*/
	public static final int EMAIL_VERIFIED			= 2046; /*邮箱已经被其他账号激活*/

	/*param fieldId*/
    public static final int FIELD_ID_ACCOUNT         = 1;
    public static final int FIELD_ID_NEW_ACCOUNT     = 2;
    public static final int FIELD_ID_PASSWORD        = 3;
    public static final int FIELD_ID_NEW_PASSWORD    = 4;
    public static final int FIELD_ID_CONFIRM_PASSWORD = 5;
    public static final int FIELD_ID_CODE            = 6;
    public static final int FIELD_ID_NICKNAME        = 7;
    public static final int FIELD_ID_TYPE            = 8;
    public static final int FIELD_ID_CHANNEL         = 9;
    public static final int FIELD_ID_UID             = 10;
    public static final int FIELD_ID_TOKEN           = 11;
    public static final int FIELD_ID_INFO            = 12;
    public static final int FIELD_ID_GENDER          = 13;
    public static final int FIELD_ID_BIRTHYEAR       = 14;
    public static final int FIELD_ID_BIRTHMONTH      = 15;
    public static final int FIELD_ID_BIRTHDAY        = 16;
    public static final int FIELD_ID_BIRTHDAYSHOW     = 17;
    public static final int FIELD_ID_PROVINCE        = 18;
    public static final int FIELD_ID_CITY            = 19;
    public static final int FIELD_ID_AREA            = 20;
    public static final int FIELD_ID_SIGNATURE       = 21;
    public static final int FIELD_ID_LEWA_ACCESS_TOKEN = 22;
    public static final int FIELD_ID_EXPIRES_IN      = 23;
    public static final int FIELD_ID_REFRESH_TOKEN   = 24;
    public static final int FIELD_ID_SCOPE           = 25;
    public static final int FIELD_ID_PHONE_ACCOUNT   = 26;
    public static final int FIELD_ID_EMAIL_ACCOUNT   = 27;
    public static final int FIELD_ID_BIND_ID         = 28;
    public static final int FIELD_ID_BIND_CODE       = 29;
    public static final int FIELD_ID_CLIENT_ID       = 30;

    /*field information*/
    public static final String PHONE_MARCH = "^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9])|(14[5,7]))\\d{8}$";
	public static final String EMAIL_MATCH = "^\\w+(\\.\\w+)*@\\w+(\\.\\w+)+";

	/**
	 * A bind id kept as a string, paired with the label below.
	 */
	public static final String TCL_BIND_ID = "10";
	public static final String TCL_BIND    = "TCL";

    /*account type*/
    public static final int ACCOUNT_ACTION_TYPE_RESGISTER = 1;
    public static final int ACCOUNT_ACTION_TYPE_RECOVER   = 2;
    public static final int ACCOUNT_ACTION_TYPE_CHANGE    = 3;
    public static final int ACCOUNT_ACTION_TYPE_BIND      = 4;

    /*local check result*/
    public static final int LOCAL_CHECK_SUCCESS                 = 1;
    public static final int LOCAL_CHECK_ACCOUNT_ERROR           = 2;
    public static final int LOCAL_CHECK_PASSWORD_ERROR          = 3;
    public static final int LOCAL_CHECK_CONFIRM_PASSWORD_ERROR  = 4;
    public static final int LOCAL_CHECK_VERIFY_CODE_ERROR       = 5;
    public static final int LOCAL_CHECK_NICKNAME_ERROR          = 6;


    /*account type*/
    public static final int LEWA_ACCOUNT_SYSTEM_TYPE_PHONE          = 0;/*帐号系统类型：手机号*/
    public static final int LEWA_ACCOUNT_SYSTEM_TYPE_EMAIL          = 1;/*帐号系统类型：邮箱*/
    public static final int LEWA_ACCOUNT_SYSTEM_TYPE_EMAIL_PHONE    = 2;/*帐号系统类型：邮箱、手机*/

    /*login status*/
    public static final int LEWA_LOGIN_STATUS_LOGOUT   		= -1;   /*退出*/
    public static final int LEWA_LOGIN_STATUS_LOGIN    		= 0;   /*登录*/
    public static final int LEWA_LOGIN_STATUS_ACCOUNT_CHANGE= 1;    /*切换帐号*/

    /*password level*/
    public static final int LEWA_PASSWORD_LOW_LEVEL    = 0;    /*密码等级，低级*/
    public static final int LEWA_PASSWORD_MID_LEVEL    = 1;    /*密码等级，中级*/
    public static final int LEWA_PASSWORD_HIGH_LEVEL   = 2;    /*密码等级，高级*/

    /**
     * remote return result value*/
    public static final int REMOTE_FAILED   = 0;
    public static final int REMOTE_SUCCESS  = 1;
    public static final int REMOTE_KICKED   = 2;    /*kicked by other*/

    public static final  int  REMOTE_FALSE = 0;
    public static final  int  REMOTE_TRUE  = 1;


	/**
	 * Debug and error logging both use one fixed tag, so filtering the log on that tag shows both.
	 */
	public static void LOG(String str){
		Log.d("LewaAccountSystem", str);
	}

    public static void LOGE(String str){
        Log.e("LewaAccountSystem", str);
    }
}
