/*
 * Keeps a persistent queue of FOTA report records and posts them one at a time on a private looper
 * thread. MSG_NEW appends a record to the file cache and triggers MSG_SEND. MSG_SEND reloads the
 * cache and posts its first record, and each success removes that record, saves the rest and
 * triggers the next send. A failure only logs, so the remaining records wait for the next message.
 */
package com.obvitix.updater.post;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obvitix.updater.post.FotaHttpPost.FotaData;
import com.obvitix.updater.post.FotaHttpPost.PostStateListener;
import com.obvitix.updater.utils.LewaUtils;
import com.obvitix.updater.utils.Log;

import java.util.Iterator;
import java.util.Vector;

public class FotaQuene {

    private static final String TAG = FotaQuene.class.getSimpleName();

    private static FotaQuene instance = null;

    // Interface
    public static FotaQuene getInstance(Context context) {
        if (instance == null) {
            instance = new FotaQuene(context);
        }
        return instance;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public static final int MSG_SEND = 1;
    public static final int MSG_NEW = 2;

    private Vector<FotaData> mDatas = new Vector<FotaHttpPost.FotaData>();
    private Handler mHandler;

    class LooperThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            // mHandler is assigned on the looper thread after the constructor starts it. The
            // constructor waits for it.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_SEND) {
                        // The cache is reloaded into mDatas so that onSuccess can later remove the
                        // exact object that was sent. FotaData does not override equals, so
                        // removal goes by identity. Only the first record is sent, synchronously
                        // on this thread.
                        mDatas = FotaDataCeche.getPostContentsFromJson();
                        Iterator<FotaData> iterator = mDatas.iterator();
                        while (iterator.hasNext()) {
                            FotaData fotadata = iterator.next();
                            mPost.sendData(fotadata);
                            break;
                        }
                    } else if (msg.what == MSG_NEW) {
                        Vector<FotaData> datas = FotaDataCeche.getPostContentsFromJson();
                        // msg.obj must be a FotaData, or the cast throws.
                        datas.add((FotaData) msg.obj);
                        FotaDataCeche.savePostToJson(datas);
                        Message msg1 = new Message();
                        msg1.what = MSG_SEND;
                        mHandler.sendMessage(msg1);
                    }
                }
            };
            synchronized (FotaQuene.this) {
                FotaQuene.this.notifyAll();
            }
            Looper.loop();
        }
    }

    PostStateListener mListener = new PostStateListener() {

        @Override
        public void onSuccess(com.obvitix.updater.post.FotaHttpPost.FotaData data) {
            Log.d(TAG, "success " + data);
            // When the send comes from handleMessage, this runs on the looper thread. Saving
            // mDatas after the removal drops the sent record from the file.
            mDatas.remove(data);
            FotaDataCeche.savePostToJson(mDatas); //clean buff
            
            Message msg = new Message();
            msg.what = MSG_SEND;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onFailed(com.obvitix.updater.post.FotaHttpPost.FotaData data) {
            Log.d(TAG, "send failed");
        }

    };

    FotaHttpPost mPost;
    LooperThread mThread = new LooperThread();

    private FotaQuene(Context context) {
        mThread.start();
        synchronized (this) {
            // The loop covers both orders: if the looper thread sets mHandler first, the wait is
            // skipped, and an interrupt just repeats the check.
            while (mHandler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        // mPost is set before the constructor returns, so a handler obtained through getInstance
        // and getHandler finds it ready.
        mPost = new FotaHttpPost(context);
        mPost.setUserAgent(LewaUtils.getUserAgent(context));
        mPost.regirstPostStateListener(mListener);
    }

}
