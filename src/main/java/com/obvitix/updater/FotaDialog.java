/*
 * Builds a bottom-anchored custom dialog whose title, body and two button texts are set by chained
 * setters on views from the fota_dialog layout. createDialog stores each new dialog in a static
 * field. Every setter writes to and returns that stored dialog rather than the receiver, so
 * setters must run between one createDialog call and the next.
 */
package com.obvitix.updater;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class FotaDialog extends Dialog {

    /**
     * Most recent dialog made by createDialog, and the target of every setter.
     */
    private static FotaDialog fotaDialog = null;
    private Context context = null;
    
    public FotaDialog(Context context, int theme) {
        super(context, theme);
    }
    
    public FotaDialog(Context context) {
        super(context);
        this.context = context;
    }

    public static FotaDialog createDialog(Context context){
        // Uses the CustomDialog theme with no title bar, pins the window to the bottom of the
        // screen, and does not cancel on touches outside it.
        fotaDialog = new FotaDialog(context,R.style.CustomDialog);
        fotaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fotaDialog.setContentView(R.layout.fota_dialog);
        fotaDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        fotaDialog.SetActiveWindow();
        
        fotaDialog.setCanceledOnTouchOutside(false);
        return fotaDialog;
    }
    
    private void SetActiveWindow() {
    }
        
    public FotaDialog setTitile(int strId) {
        // Each setter does nothing when the layout has no view with its id.
        TextView tvTitle = (TextView) fotaDialog.findViewById(R.id.title);
        if (tvTitle != null) {
            tvTitle.setText(strId);
        }
        return fotaDialog;
    }
    
    /**
     * 设置内容
     */
    public FotaDialog setMessage(int strId) {
        TextView tvMsg = (TextView) fotaDialog.findViewById(R.id.body);
        if (tvMsg != null) {
            tvMsg.setText(strId);
        }
        return fotaDialog;
    }
    
    
    public FotaDialog setMessage(CharSequence message) {
        TextView tvMsg = (TextView) fotaDialog.findViewById(R.id.body);
        if (tvMsg != null) {
            tvMsg.setText(message);
        }
        return fotaDialog;
    }
    
    /**
     * 确定按钮
     */
    public FotaDialog setPositiveButton(int strId) {
        TextView tvPositive = (TextView) fotaDialog.findViewById(R.id.btn_ok);
        if (tvPositive != null) {
            tvPositive.setText(strId);
        }
        return fotaDialog;
    }
    
    public FotaDialog setNegativeButton(int strId) {
        TextView tvNegative = (TextView) fotaDialog.findViewById(R.id.btn_cancle);
        if (tvNegative != null) {
            tvNegative.setText(strId);
        }
        return fotaDialog;
    }
    
    /**
     * Hides the given view with GONE whatever it is; null is ignored.
     */
    public FotaDialog setVisibility(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        return fotaDialog;
    }
    
    

}
