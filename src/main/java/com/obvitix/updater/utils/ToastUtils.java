/*
 * Turns a Handler Message into a short on-screen text. msg.what picks a string resource and
 * CustomToast.showTextToast shows it using the given Context. Most codes map to one fixed text and
 * several codes share a text. ACTION_CHECK_UPDATE_ONCLICK_COUNT also reads a count from msg.obj to
 * pick one of five escalating messages, and a what value with no matching case shows nothing.
 */
package com.obvitix.updater.utils;

import android.content.Context;
import android.os.Message;

import com.obvitix.updater.MessageWhat;
import com.obvitix.updater.R;

public class ToastUtils {
    
    /**
     * The Context must resolve these string resources. context.getString runs before the toast
     * call, so a null context or msg throws NullPointerException before anything is shown.
     */
    public static void showToast(Context context, Message msg) {
        switch (msg.what) {
            case MessageWhat.ACTION_NET_ERROR:
                CustomToast.showTextToast(context.getString(R.string.net_error), context);
                break;
            case MessageWhat.ACTION_NEW_VERSION_ERROR:
                CustomToast.showTextToast(context.getString(R.string.new_version_error), context);
                break;
            case MessageWhat.ACTION_CURR_VERSION_ERROR:
                CustomToast.showTextToast(context.getString(R.string.curr_version_error), context);
                break;
            case MessageWhat.ACTION_CONNECT_ERROR:
                CustomToast.showTextToast(context.getString(R.string.net_bad), context);
                break;
            // The literal 6 shares the SD-card text with ACTION_SDCARD_NOT_MOUNT. Java rejects
            // duplicate case labels, so no MessageWhat constant used in this switch can also equal
            // 6, and the same holds for the literal 8 below.
            case 6:
                CustomToast.showTextToast(context.getString(R.string.sdcard_not_exists), context);
                break;
            case MessageWhat.ACTION_SDCARD_NOT_MOUNT:
                CustomToast.showTextToast(context.getString(R.string.sdcard_not_exists), context);
                break;
            case MessageWhat.ACTION_DOWNLOAD_FILE_EXISTS:
                CustomToast.showTextToast(context.getString(R.string.download_file_exist), context);
                break;
            case 8:
                CustomToast.showTextToast(context.getString(R.string.wifi_not_active), context);
                break;
            // ACTION_SERVER_DATA_ERROR and ACTION_VERSION_IS_NEWEST reuse the new_version_error
            // text, the same one shown for ACTION_NEW_VERSION_ERROR.
            case MessageWhat.ACTION_SERVER_DATA_ERROR:
                CustomToast.showTextToast(context.getString(R.string.new_version_error), context);
                break;
            case MessageWhat.ACTION_VERSION_IS_NEWEST:
                CustomToast.showTextToast(context.getString(R.string.new_version_error), context);
                break;
            case MessageWhat.ACTION_MODEL_NOT_MATCH:
                CustomToast.showTextToast(context.getString(R.string.model_not_match), context);
                break;
            case MessageWhat.ACTION_VERSION_NOT_MATCH:
                CustomToast.showTextToast(context.getString(R.string.version_not_match), context);
                break;
            case MessageWhat.ACTION_DOWNLOAD_PAUSED:
                CustomToast.showTextToast(context.getString(R.string.net_data_error_pause_download), context);
                break;
                
            case MessageWhat.ACTION_CHECK_UPDATE_ONCLICK_COUNT:
                // msg.obj carries how many times the download has failed
                int onClickCount = (Integer) (msg.obj);
                // The cast above unboxes msg.obj, so a null obj throws NullPointerException and
                // any non-Integer throws ClassCastException. Counts 2 to 5 each pick their own
                // text, while 1 and every other value, such as 0, a negative or 7, all show
                // new_version_error.
                switch (onClickCount) {
                    case 1:
                        CustomToast.showTextToast(context.getString(R.string.new_version_error), context);
                        break;
                    case 2:
                        CustomToast.showTextToast(context.getString(R.string.new_version_error_twice), context);
                        break;
                    case 3:
                        CustomToast.showTextToast(context.getString(R.string.new_version_error_third), context);
                        break;
                    case 4:
                        CustomToast.showTextToast(context.getString(R.string.new_version_error_fourth), context);
                        break;
                    case 5:
                        CustomToast.showTextToast(context.getString(R.string.new_version_error_fifth), context);
                        break;
                    default:
                        CustomToast.showTextToast(context.getString(R.string.new_version_error), context);
                        break;
                }
                break;
                
            case MessageWhat.ACTION_HTTP_REQUEST_ERROR:
                CustomToast.showTextToast(context.getString(R.string.error_http_timeout), context);
                break;
                
            case MessageWhat.ACTION_NOT_HAVA_FULLPACKAGE:
                CustomToast.showTextToast(context.getString(R.string.error_cannot_download_full_package), context);
                break;
                
            case MessageWhat.ACTION_UPDATE_FILE_NOT_FOUND:
                // A missing update file reuses the title string of the full-package-not-exist
                // dialog as its toast text.
                CustomToast.showTextToast(context.getString(R.string.dlg_full_package_not_exist_title), context);
                break;
                
            case MessageWhat.ACTION_PARSER_ZIP_FAILD:
                CustomToast.showTextToast(context.getString(R.string.error_zip_package), context);
                break;
            case MessageWhat.ACTION_CHECK_SDCARD:
                CustomToast.showTextToast(context.getString(R.string.update_check_sdcard), context);
                break;
            case MessageWhat.ACTION_BACKUP_FINISH:
                CustomToast.showTextToast(context.getString(R.string.backup_finish), context);
                break;
            case MessageWhat.ACTION_CANNOT_GET_UPDATE_VERSION:
                CustomToast.showTextToast(context.getString(R.string.error_can_not_get_update_version), context);
                break;
            // ACTION_NO_BACKUP_DECODER maps to the no_delete_backup_notice text, not to a text
            // named after the code.
            case MessageWhat.ACTION_NO_BACKUP_DECODER:
                CustomToast.showTextToast(context.getString(R.string.no_delete_backup_notice), context);
                break;
        }
    }
}
