package com.obvitix.server.net.constant;

public class HttpConstants {
    /**
     * These are values placed under the "type" field (HTTP_FIELD_TYPE), not field names
     * themselves.
     */
    public static final String HTTP_TYPE_ACCOUNT = "account";
    public static final String HTTP_TYPE_PASS = "pass";
    public static final String HTTP_TYPE_USER = "user";
    public static final String HTTP_TYPE_CAPTCHA = "captcha";
    public static final String HTTP_TYPE_CALIAS = "calias";
    public static final String HTTP_TYPE_GENDER = "gender";
    public static final String HTTP_TYPE_BIRTHDAY = "birthday";
    public static final String HTTP_TYPE_CITY = "city";
    public static final String HTTP_TYPE_SIGNATURE = "signature";

    /**
     * These two are digit strings, not ints, so they must be compared as strings, e.g.
     * "2".equals(value).
     */
    public static final String HTTP_TYPE_FORCED = "2";
    public static final String HTTP_TYPE_NO_FORCED = "1";

    public static final String HTTP_TYPE_USER_INFO_ALL = "all";
    public static final String HTTP_TYPE_USER_INFO_INTEREST = "interest";

    public static final String HTTP_FIELD_TYPE = "type";
    public static final String HTTP_FIELD_UID = "uid";
    public static final String HTTP_FIELD_PASS = "pass";
    public static final String HTTP_FIELD_SEND_TYPE = "sendtype";
    /**
     * These five are the accepted values of the "sendtype" field declared just above.
     */
    public static final String HTTP_SEND_TYPE_BIND = "bind";
    public static final String HTTP_SEND_TYPE_UNBIND = "unbind";
    public static final String HTTP_SEND_TYPE_RECOVER = "recover";
    public static final String HTTP_SEND_TYPE_REGISTER = "register";
    public static final String HTTP_SEND_TYPE_CHANGE = "change";
    public static final String HTTP_FIELD_VERIFY = "verify";
    public static final String HTTP_FIELD_ID = "id";
    public static final String HTTP_FIELD_EXPIRES_IN = "expires_in";
    public static final String HTTP_FIELD_REFRESH = "refresh";
    public static final String HTTP_FIELD_REFRESH_TOKEN = "refresh_token";
    public static final String HTTP_FIELD_SCOPE = "scope";
    public static final String HTTP_FIELD_AREA = "area";
    public static final String HTTP_FIELD_CHANNEL = "channel";
    public static final String HTTP_FIELD_DEVICE = "device";
    public static final String HTTP_FIELD_SIGNATURE = "signature";
    public static final String HTTP_FIELD_TOKEN = "token";
    public static final String HTTP_FIELD_NEW_PASS = "new_pass";
    public static final String HTTP_FIELD_NEW_ID = "new_id";
    public static final String HTTP_FIELD_GENDER = "gender";
    public static final String HTTP_FIELD_BIRTHDAY = "birthday";
    public static final String HTTP_FIELD_BIRTHMONTH = "birthmonth";
    public static final String HTTP_FIELD_BIRTHYEAR = "birthyear";
    /**
     * The constant name says nick name, but the key sent is "calias", the same text as
     * HTTP_TYPE_CALIAS.
     */
    public static final String HTTP_FIELD_NICK_NAME = "calias";
    public static final String HTTP_FIELD_PROVINCE = "province";
    public static final String HTTP_FIELD_CITY = "city";
    /**
     * The constant name says area ID, but the wire key is "regionid", separate from the "area" key
     * above.
     */
    public static final String HTTP_FIELD_AREAID = "regionid";
    public static final String HTTP_FIELD_INFO = "info";
    public static final String HTTP_FIELD_BIRTHDAYSHOW = "birthdayshow";
    public static final String HTTP_FIELD_PACKAGE = "package";
    public static final String HTTP_FIELD_CLIENT_ID = "client_id";
    public static final String HTTP_FIELD_REQTIME = "reqtime";
    public static final String HTTP_FIELD_CODE = "code";

    /**
     * This field and HTTP_FIELD_LEWA_ACCESS_TOKEN both hold "access_token", so a request or
     * response can carry only one of them under that key.
     */
    public static final String HTTP_FIELD_PARTY_CODE = "access_token";

    public static final String HTTP_FIELD_LEWA_ACCESS_TOKEN = "access_token";

    public static final String HTTP_FIELD_PRIVATE_TOKEN = "private_token";

    /**
     * Both bounds are inclusive: a status code c counts as success when 200 <= c && c <= 299, so
     * 204 passes and 300 does not.
     */
    public static final int HTTP_SUCCESS_CODE_START = 200;
    public static final int HTTP_SUCCESS_CODE_END = 299;

}
