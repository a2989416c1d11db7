/*
 * Fragment that hosts the animated breath chart, a breath-rate readout and a baby-status icon, and
 * receives update callbacks through BabymatCommandReceiver. onCreateView builds or reuses its
 * views. onResume refreshes both readouts and switches the breath-scope into its active mode
 * through AppContext, and onPause switches it back out. Rates come from AppContext's baby and
 * system state plus text formatted by AchartEngineContext. Rates beyond the slow/rapid limits are
 * drawn red and passed to SpriteAnimation by OnUpdateUI. The update methods skip their work while
 * their views are still null.
 */
package com.WelveRel.BabyMat;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.fenrotra.Utility.CommandProcessor;
import com.fenrotra.Utility.SpriteAnimation;

import org.achartengine.AchartEngineContext;
import org.achartengine.AnimateView;

public class BreathScopeFragment extends SherlockFragment implements BabymatCommandReceiver {
	private static final String TAG = "BreathScopeFragment";

	private BreathScopeChart brChart = new BreathScopeChart();
	private ImageView babyStatusImageView = null;

	private AnimateView mChartView = null;
	private TextView breathRate = null;
	private TextView breathRateBPM = null;

	private SpriteAnimation spriteAnimation = new SpriteAnimation(500);

	private LinearLayout mChartLayout = null;
	private int lastSoundLevel = 0;
	private Button btnInformation;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "onActivityCreated");
	}

	// when fragment is created and initialized, it will call onCreateView()
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
		// mView outlives a destroyed view as long as the fragment instance does, so a second
		// onCreateView finds it. If it already sits in this container it is returned as is.
		// Otherwise it is removed from its old parent and replaced by a freshly inflated layout
		// with a new chart view, since a view can have only one parent.
		if (mView != null) {
	           View oldParent = (View) mView.getParent();
	           if(oldParent != container){
	        	   Log.d(TAG, "onCreateView removeView()");
	        	   ((ViewGroup)oldParent).removeView(mView);
	        	    mView = inflater.inflate(R.layout.breathscopeview, container, false);
        			mChartLayout = (LinearLayout) mView.findViewById(R.id.animatechart);
        			mChartView = brChart.getView(getActivity().getApplicationContext(), getString(R.string.historyview_chart_title));
        			// -1 is MATCH_PARENT for width and height, so the chart fills the animatechart
        			// layout.
        			mChartLayout.addView(mChartView, new ViewGroup.LayoutParams(-1, -1));
        			breathRate = (TextView) mView.findViewById(R.id.textBreathScopeBR);
        			breathRateBPM = (TextView) mView.findViewById(R.id.textBreathScopeBpm);
        			babyStatusImageView = (ImageView) mView.findViewById(R.id.babyStatusIcon);
	        	  
	           }
	     }else {
			mView = inflater.inflate(R.layout.breathscopeview, container, false);
			mChartLayout = (LinearLayout) mView.findViewById(R.id.animatechart);
			mChartView = brChart.getView(getActivity().getApplicationContext(), getString(R.string.historyview_chart_title));
			mChartLayout.addView(mChartView, new ViewGroup.LayoutParams(-1, -1));
			breathRate = (TextView) mView.findViewById(R.id.textBreathScopeBR);
			breathRateBPM = (TextView) mView.findViewById(R.id.textBreathScopeBpm);
			babyStatusImageView = (ImageView) mView.findViewById(R.id.babyStatusIcon);
		}
		// The listener is attached on every call, covering both a reused view and a new one.
		btnInformation = (Button) mView.findViewById(R.id.informationButton);
		btnInformation.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							showInformation();
						}
					});

		Handler handler = new Handler();
		// The status icon becomes visible 1000 ms after view creation; the Handler posts to the
		// thread that created it, the UI thread here.
		handler.postDelayed(new Runnable() {
			public void run() {
				BreathScopeFragment.this.babyStatusImageView.setVisibility(View.VISIBLE);
			}
		}, 1000);
		return mView;
	}

	@Override
	public void onResume() {
        Log.i(TAG, "onResume");
		super.onResume();
		init();
		// If AppContext reports the breath-scope as not active, the wave is turned on; otherwise
		// it is only marked active again.
		if(!AppContext.getInstance().isBreathscopeInActiveMode()){
			AppContext.getInstance().turnOnBreathscopeWave();
		}else{
			AppContext.getInstance().breathscopeInActiveMode();
		}
	}	
	
	@Override
	public void onPause(){
        Log.i(TAG, "onPause");
		super.onPause();
		// Undoes the onResume step whenever the fragment leaves the foreground.
		AppContext.getInstance().breathscopeNotInActiveMode();
	}

	@Override
	public void onStop() {
        Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
        Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	private void init() {
		updateBabyStatus();
		updateBabyBreathRate();
	}

	public void rePaint() {
		if (mChartView != null){
			Log.d(TAG, "mChartView.repaint()");
			mChartView.repaint();
		}
	}

	/**
	 * Keeps the current image when AchartEngineContext has no bitmap yet.
	 */
	private void updateBabyStatus() {
		Log.d(TAG, "updateBabyStatus");

		if (babyStatusImageView != null) {
			Bitmap bm = AchartEngineContext.getInstance().getBabyStateImage();
			if (bm != null) {
				babyStatusImageView.setImageBitmap(bm);
				babyStatusImageView.invalidate();
				Log.d(TAG, "babyStatusImageView.invalidate()");
			}

		}
	}

	/**
	 * Sets the text and colour of both labels for the current rate. With no SPP connection both
	 * are blanked. A rate that is not BREATH_RATE_NULL and has br >= the rapid limit or br <= the
	 * slow limit turns both labels red and loads the sprite. Any other rate is drawn white.
	 */
	private void updateBabyBreathRate() {
		Log.d(TAG, "updateBabyBreathRate");			
		
		// The labels are null until onCreateView has run, so callbacks arriving earlier are
		// ignored.
		if (null == breathRate || null == breathRateBPM) {
			return;
		}
		// Show the labels if they are still hidden
		if(breathRate.getVisibility()==View.INVISIBLE){
			breathRate.setVisibility(View.VISIBLE);
			breathRateBPM.setVisibility(View.VISIBLE);
		}
		if (!AppContext.getInstance().getSystemState().isSppConnected) {
			breathRate.setText("    ");
			breathRateBPM.setText("       ");
			return;
		}

		if (AppContext.getInstance().getBabyState() != null) {
			int br = AppContext.getInstance().getBabyState().breathRate;
			String brstr = AchartEngineContext.getInstance().getBabyBR();
			if (br != CommandProcessor.ParameterBabyStatus.BREATH_RATE_NULL && (br >= AppContext.BREATH_RAPID_BLINK_VALUE_DEFAULT || br <= AppContext.BREATH_SLOW_BLINK_VALUE_DEFAULT) ) {

				breathRate.setTextColor(Color.RED);
				breathRateBPM.setTextColor(Color.RED);
				
				// A single space from getBabyBR means there is no rate text, so the labels are
				// blanked instead of showing a value.
				if(!" ".equals(brstr)){
					// In the red case the sprite gets the blank strings and the value text that
					// OnUpdateUI later passes to onBlinkString.
					spriteAnimation.setSpaceString("    ", "       ");
					spriteAnimation.setBlinkString(brstr, " " + getText(R.string.setting_text_bpm));
				}else{
					spriteAnimation.setBlinkString("    ", "       ");
				}

				if(!" ".equals(brstr)){
					breathRate.setText(brstr);
					breathRateBPM.setText(" " + getText(R.string.setting_text_bpm));
				}else{
					breathRate.setText("    ");
					breathRateBPM.setText("       ");
				}
				breathRateBPM.invalidate();
				breathRate.invalidate();
			} else {

				breathRate.setTextColor(Color.WHITE);
				breathRateBPM.setTextColor(Color.WHITE);
				
				if(!" ".equals(brstr)){
					breathRate.setText(brstr);
					breathRateBPM.setText(" " + getText(R.string.setting_text_bpm));
				}else{
					breathRate.setText("    ");
					breathRateBPM.setText("       ");
				}
				breathRateBPM.invalidate();
				breathRate.invalidate();
			}
		}

		Log.d(TAG, "breathRate : " + AppContext.getInstance().getBabyStateString());
		

	}

	private void updateSystemStatus() {

	}

	@Override
	public void OnUpdateBabyBreath() {
		updateBabyBreathRate();
	}

	@Override
	public void OnUpdateSystemStatus() {
	}

	@Override
	public void OnUpdateBabyStatus() {
		
		updateBabyStatus();
	}

	/**
	 * Only the red, out-of-range case is animated here: the blink text is refreshed and
	 * onBlinkString is applied to both labels. In-range rates keep the text updateBabyBreathRate
	 * set, and a lost connection blanks the labels.
	 */
	public void OnUpdateUI() {
		if (null != spriteAnimation && null != breathRate && null != breathRateBPM) {

			if (!AppContext.getInstance().getSystemState().isSppConnected) {
				breathRate.setText("    ");
				breathRateBPM.setText("       ");
				return;
			}

			if (AppContext.getInstance().getBabyState() != null) {
				int br = AppContext.getInstance().getBabyState().breathRate;
				String brstr = AchartEngineContext.getInstance().getBabyBR();
				if (br != CommandProcessor.ParameterBabyStatus.BREATH_RATE_NULL 
						&& (br >= AppContext.BREATH_RAPID_BLINK_VALUE_DEFAULT || br <= AppContext.BREATH_SLOW_BLINK_VALUE_DEFAULT)) {
					if(!" ".equals(brstr)){
						spriteAnimation.setBlinkString(brstr, " " + getText(R.string.setting_text_bpm));
						spriteAnimation.onBlinkString(breathRate, breathRateBPM, true);
					}else{
						breathRate.setText("    ");
						breathRateBPM.setText("       ");
					}
				}
			}

			Log.d(TAG, "breathRate : " + AppContext.getInstance().getBabyStateString());
		}

	}
	
	/**
	 * A new dialog is built on each tap; the back key or a touch outside closes it.
	 */
	private void showInformation(){
			Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.breathscopeview_dialog);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
	}

	/**
	 * Root view kept in the fragment so onCreateView can reuse it.
	 */
	View mView = null;
}
