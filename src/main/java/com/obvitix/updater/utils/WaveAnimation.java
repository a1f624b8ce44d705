/*
 * Draws three translucent white sine waves on a SurfaceView and animates them by shifting a shared
 * phase. Surface callbacks either start a uniform animation or draw one still frame. start and
 * stop swap java.util.Timer tasks whose run method advances mInitDeltaPhase and calls drawWave on
 * the timer thread. The static deltaAngle carries the current speed from an accelerating task into
 * a decelerating one, and because it is static every instance shares it.
 */
package com.obvitix.updater.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WaveAnimation {

	// phase difference between neighbouring curves
	private static final double LINE_DELTA_PHASE = 20;
	                                                 
	/**
	 * Starting the path at x = -20 puts the first stroke segment outside the left edge of the
	 * surface.
	 */
	private static final float START_X = -20;
	
	/**
	 * Speed gained per tick while accelerating: from 0 it takes about 75 ticks of 0.02 to reach
	 * DELTA_MAX, 1.5 degrees per tick.
	 */
	private static final double LINEAR_ACCELERATE = 0.02;
	private static final double ANGEL_RESET_THRESHOLD = 360;
	static double deltaAngle = 0.0;
	private boolean bAnimating;
	private boolean bNeedRunning;
	private SurfaceHolder mHolder;
	private SurfaceView mSurface;
	private static final String TAG = "WaveAnimation";
	private static final long TASK_PERIOD = 1;
	private static final double DELTA_MAX = 1.5;
	public static final int START_UNIFORM = 0;
	public static final int START_RESTART = 1;
	private enum ANIMATE_MODE{
		STOPPED,
		UNIFORM,
		ACCELERATION,
		DECELERATION;
		
		public static ANIMATE_MODE valueOf(int value) {
	        if (value >= 0 && value < values().length)
	            return values()[value];
	        else
	        	throw new IndexOutOfBoundsException("Invalid ordinal");
	    }
	}
	public static final int STOP_RIGHTNOW = 0;
	public static final int STOP_SLOWLY = 1;
	Timer timer;
	TimerTask task;
	private double mInitDeltaPhase;
	public WaveAnimation(SurfaceView surfaceView, boolean needRunning){
		mSurface = surfaceView;
		bNeedRunning = needRunning;
		timer = new Timer();
		mHolder = mSurface.getHolder();

		mSurface.setLayerType(View.LAYER_TYPE_NONE, null);
		// On top of the window and with a TRANSLUCENT format, the pixels the clear paint erases
		// show what lies beneath, so only the wave lines are visible.
		mSurface.setZOrderOnTop(true);

		mHolder.setFormat(PixelFormat.TRANSLUCENT);

		mHolder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder surfaceHolder) {
				mHolder = surfaceHolder;
				Log.d(TAG, "surfaceCreated");
			}

			public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
				Log.d(TAG, "surfaceChanged");
				mHolder = surfaceHolder;
				// stop in surfaceDestroyed keeps bNeedRunning true, so a recreated surface resumes
				// the uniform animation here; otherwise one static frame is drawn.
				if (bNeedRunning)
					start(START_UNIFORM);
				else
					drawWave();
			}

			public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
				Log.d(TAG, "surfaceDestroyed");
				stop(WaveAnimation.STOP_RIGHTNOW, true);
			}
		});
		// Alphas 80, 30 and 7 with phases 0, 20 and 40 degrees give a main line trailed by two
		// fainter copies.
		sinCurves.add(new SinCurveInfo(80, 0));
		sinCurves.add(new SinCurveInfo(30, LINE_DELTA_PHASE));
		sinCurves.add(new SinCurveInfo(7, 2 * LINE_DELTA_PHASE));
		// CLEAR mode makes the full-size rectangle in drawWave erase the previous frame to
		// transparent rather than paint over it.
		mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mClearPaint.setStyle(Paint.Style.FILL);
	}
	
	private void drawWave(){
		int width = mSurface.getWidth();
		int height = mSurface.getHeight();

		// lockCanvas returns null when the surface is not ready, and the frame is then skipped.
		mCanvas = mHolder.lockCanvas();
		if (mCanvas != null) {
			mCanvas.drawRect(0, 0, width, height, mClearPaint);
		} else {
			Log.e(TAG, "canvas is null");
			return;
		}
		for(SinCurveInfo s : sinCurves){
			s.reset();
			s.moveTo(START_X, s.sinFunc(START_X,0));
			s.makePath(width, mInitDeltaPhase);
			s.draw();
		}
		mHolder.unlockCanvasAndPost(mCanvas);

	}
	
	public void start(int mode){
		if (bAnimating){
			return;
		}
		bAnimating = true;
		Log.d(TAG, "start");
		// A cancelled java.util.Timer cannot take new tasks, so a fresh Timer is made before
		// scheduling.
		timer.cancel();
		timer = new Timer();
		if (!bNeedRunning)
			bNeedRunning = true;
		if (mode == START_RESTART){ //restart/appear animation
			deltaAngle = 0.00;
			timer.scheduleAtFixedRate(createTask(ANIMATE_MODE.ACCELERATION), 
					0, TASK_PERIOD);
		}else if (mode == START_UNIFORM){ //start animation
			timer.scheduleAtFixedRate(createTask(ANIMATE_MODE.UNIFORM), 
					0, TASK_PERIOD);
		}else{
			Log.d(TAG, "Error:wrong start mode");
			return;
		}
		bAnimating = true;
	}
	
	public boolean isNeedRunning() {
		return bNeedRunning;
	}

	public void stop(int mode, boolean needRunning){
		if (!bAnimating)
			return;
		bAnimating = false;
		Log.d(TAG, "stop: needRunning=" + needRunning);
		stopTimer();
		// A slow stop needs a new Timer because stopTimer cancelled the old one; its task keeps
		// drawing until deltaAngle reaches zero.
		if (mode == STOP_SLOWLY){
			timer = new Timer();
			timer.schedule(createTask(ANIMATE_MODE.DECELERATION), 
					0, TASK_PERIOD);
		}
		bNeedRunning = needRunning;
		bAnimating = false;
	}
	private TimerTask createTask(final ANIMATE_MODE mode){
		if (task != null){
			task.cancel();
		}
		task = new TimerTask() {
			@Override
			public void run() {
				switch (mode){
					case STOPPED:
						Log.d(TAG, "STOPPED Mode");
						break;
				    case UNIFORM:
				    	if (bNeedRunning)
				    		mInitDeltaPhase += DELTA_MAX;
				    	break;
				    case ACCELERATION:
				    	if (bNeedRunning){
					    	if (deltaAngle < DELTA_MAX){
					    		deltaAngle += LINEAR_ACCELERATE;
					    	}
					    	mInitDeltaPhase += deltaAngle;
				    	}
				    	break;
				    case DECELERATION:
				    	// runs after stop, whatever bNeedRunning it set, and ends its own timer
				    	if (deltaAngle > 0){
				    		// From 1.5 the speed drops by 0.1 per tick, so the wave coasts for
				    		// roughly 15 frames before the task cancels its own timer.
				    		deltaAngle -= LINEAR_DECELERATE;
				    		mInitDeltaPhase += deltaAngle;
				    	}else{
				    		stopTimer();
				    	}
				    	break;
				    default:
				    	Log.e(TAG, "ERROR:wrong animate mode!");
				}
				// sinFunc works in degrees, so subtracting 360 keeps the phase small without
				// moving the wave.
				if (mInitDeltaPhase >= ANGEL_RESET_THRESHOLD){
					mInitDeltaPhase -=ANGEL_RESET_THRESHOLD;
				}
				drawWave();
			}
		};
		return task;
	}
	public boolean isAnimationRunning() {
		return bAnimating;
	}

	private static final double LINEAR_DECELERATE = 0.1;
	
	Paint mClearPaint = new Paint();
	
	private void stopTimer() {
		if (task != null) {
			task.cancel();
		}
		if (timer != null)
			timer.cancel();
		else
			Log.e(TAG, "Error:stop animation in a wrong timer status");
	}
	Canvas mCanvas;
	ArrayList<SinCurveInfo> sinCurves = new ArrayList<SinCurveInfo>();
		class SinCurveInfo{
			private static final float STROKE_WIDTH = 2f;
			private static final float STEP_X = 1f;
			private static final double ANGULAR_SPEED = 0.3;
			private static final double INITIAL_PHASE = 270;
			private static final double AMPLITUDE = 25;
			private static final double OFFSET = 50;
			private Path mPath = new Path();
			private double mInitPhase;
			private Paint mPaint;
			private int mAlpha;
			public SinCurveInfo(int alpha, double initPhase){
				mAlpha = alpha;
				mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				mPaint.setColor(Color.argb(mAlpha, 0xff, 0xff, 0xff));
				mPaint.setStrokeWidth(STROKE_WIDTH);
				mPaint.setStyle(Paint.Style.STROKE);
				mInitPhase = INITIAL_PHASE + initPhase;
			}
			public void reset(){
				mPath.reset();
			}
			public void moveTo(float x, float y){
				mPath.moveTo(x, y);
			}
			public float sinFunc(float f, double deltaPhase){
				// With angles in degrees, y = 25 * sin(x * 0.3 + phase) + 50, so y stays between
				// 25 and 75 and one wavelength spans 1200 pixels; at x = 0 with the base phase of
				// 270 and no shift, sin is -1 and y = 25.
				return (float) (AMPLITUDE * Math.sin((f * ANGULAR_SPEED + mInitPhase + deltaPhase) * Math.PI / 180.0) + OFFSET);
			}
			public void makePath(int remainedWidth, double deltaPhase){
				// Adds one vertex per pixel from x = 1 to remainedWidth; a width of 720 gives 720
				// lineTo calls per curve per frame.
				for (int i = 0 ; i <= remainedWidth - STEP_X; i++){
					mPath.lineTo(i+ STEP_X, sinFunc(i+STEP_X, deltaPhase));
				}
			}
			public void draw(){
				// Draws into the outer mCanvas, so it is only valid between lockCanvas and
				// unlockCanvasAndPost in drawWave.
				mCanvas.drawPath(mPath, mPaint);
			}
		}
}
