/*
 * Shows release notes for either the installed or the new version in a WebView, with a spinning
 * image while they load. onCreate reads the launching intent's extras before inflating the layout,
 * then initView sets the title and starts GetReleaseNotesTask with the token. In the background
 * the task fetches the notes through VersionRelease and caches them to a file when the network is
 * up, or reads that cached file when it is not. onPostExecute keeps the result in mReleaseNote and
 * posts it to mMainHanler at once if the WebView is showing; otherwise it sets needRefresh so
 * onResume posts it later. The handler loads the HTML, substituting an error string when it is
 * empty.
 */
package com.obvitix.updater;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.post.VersionRelease;
import com.obvitix.updater.utils.ConnNetUtils;
import com.obvitix.updater.utils.FileManager;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.Log;
import com.obvitix.updater.utils.StreamTools;

import java.io.File;

public class ReleaseNotesActivity extends BaseActivity {
	
	private static final String TAG = ReleaseNotesActivity.class.getSimpleName();
    private boolean DEBUG_STATUS = true;
    
    private Context mContext;
    
    public static final String ZIP_MIMETYPE = "application/zip"; 

    /**
     * True selects the current-version title and false the new-version title; initDatas overwrites
     * this default from the intent.
     */
    private boolean currStatus = true;
    private WebView mWebView;
    private String note;
    private String token;
    private String newVersion;
    private String curVersion;
    private String versionType;
    
    TextView txtTitle;
    private ImageView imgGetRelease;
    private ObjectAnimator animatorGetRelease = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DEBUG_STATUS) {
			Log.e(TAG, "onCreate()");
		}
        super.onCreate(savedInstanceState);
        mContext = this;
        versionType = GlobalUtils.getLewaVersionDes(mContext);
        // Must run before initView, which reads currStatus, curVersion and newVersion to build the
        // title.
        initDatas();
        setContentView(R.layout.version_notes);
        initView();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Replays the stored notes when the task finished while the WebView was not on screen.
		if (needRefresh) {
			mMainHanler.sendMessage(mMainHanler.obtainMessage(0, mReleaseNote));
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return false;
    }
    
	private void initDatas() {
		Log.e(TAG, "initDatas()");
		curVersion = GlobalUtils.getCurrentVersion();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// A missing currStatus key reads as false, which gives the new-version title.
		currStatus = bundle.getBoolean("currStatus");
		note = bundle.getString("note");
		newVersion = bundle.getString("newVersion");
		token = bundle.getString("token");
	}

	private void initView() {
		mWebView = (WebView) findViewById(R.id.web_note);
		imgGetRelease = (ImageView) findViewById(R.id.img_get_release);
		// Colour 0 is fully transparent ARGB, so the layout background shows through the page.
		mWebView.setBackgroundColor(0); 
		if(currStatus){
			setTitle(getString(R.string.cur_version) + curVersion);
		}else{
			setTitle(getString(R.string.new_version)+ newVersion);
		}
		// Started from initView, so each onCreate, including a recreation, runs a new fetch.
		GetReleaseNotesTask task = new GetReleaseNotesTask();
		task.execute(token);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mWebView != null){
			// Destroy is wrapped so a failure here cannot interrupt the activity's teardown.
			try {
				mWebView.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

    /**
     *	show the animation of update
     * @param show
     */
	private void showUpdateAnim(boolean show) {
		android.util.Log.d(TAG, "showUpdateAnim() " + show);
        // Built once and reused: one 0 to 360 degree turn every 1800 ms at constant speed,
        // restarting without end.
        if (animatorGetRelease == null) {
            animatorGetRelease = ObjectAnimator.ofFloat(imgGetRelease, "rotation",
                    new float[] { 0, 360 });
            animatorGetRelease.setDuration(1800);
            animatorGetRelease.setInterpolator(new LinearInterpolator());
            animatorGetRelease.setRepeatCount(ValueAnimator.INFINITE);
            animatorGetRelease.setRepeatMode(ValueAnimator.RESTART);
        }
        // Starts only when idle and cancels only when running, so repeated calls with the same
        // flag do nothing.
        if (show && !animatorGetRelease.isRunning()) {
            animatorGetRelease.start();
        } else if (!show && animatorGetRelease.isRunning()) {
        	animatorGetRelease.cancel();
        }
    }
	
	
	class GetReleaseNotesTask extends AsyncTask <String, String, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			imgGetRelease.setVisibility(View.VISIBLE);
			showUpdateAnim(true);
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Stays empty if the cache read fails, and the handler then shows error_no_msg.
			String result = "";
			String token = params[0];
			if (ConnNetUtils.checkNetworkState(mContext)) {
				VersionRelease versionRelease = new VersionRelease();
				result = versionRelease.startVersionRelease(mContext, token,
						HttpConfigure.getUrlParms(mContext));
				// Each online fetch overwrites the cached file with whatever was returned, so the
				// offline branch shows the last fetched copy.
				File file = FileManager.newFile("/data/data/com.obvitix.updater/releasenotes", "release.html");
				try {
					StreamTools.writeStringToFile(result, file );
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				File file = FileManager.newFile("/data/data/com.obvitix.updater/releasenotes", "release.html");
				try {
					result = StreamTools.readFileToStr(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			// Kept so onResume can post the notes again if display is deferred.
			mReleaseNote = result;
			showUpdateAnim(false);
			imgGetRelease.setVisibility(View.GONE);
			// isShown is false while the activity is not visible, in which case loading waits for
			// onResume.
			if (null != mMainHanler && mWebView.isShown()) {
				mMainHanler.sendMessage(mMainHanler.obtainMessage(0, result));
			} else {
				needRefresh = true;
			}
        }
	}
	private String mReleaseNote = "";
	private boolean needRefresh = false;
	/**
	 * Created without a Looper, so it runs on the thread that builds the activity; msg.obj carries
	 * the HTML string and msg.what is ignored.
	 */
	Handler mMainHanler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			// Covers both null and empty results.
			if (TextUtils.isEmpty(result)) {
				result = getResources().getString(R.string.error_no_msg);
			} 
			// With a null base URL the string is rendered as UTF-8 HTML.
			mWebView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
		}
		
	};
	
    
}
