/*
 * Stand-in for the StringUtils class of the trinea android-common library, which no registry here
 * serves: only isEmpty, the one member this project calls.
 */
package cn.trinea.android.common.util;

public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
