/*
 * Shows the in-app pairing instructions screen. onCreateView inflates the layout once and caches
 * it in mView. Later calls hand back the same view after detaching it from any other parent. The
 * back button pops the support fragment back stack, and one text view renders an HTML string with
 * clickable links. settingType comes from the constructor, but the switch in onCreate takes no
 * action for any value. The remaining lifecycle methods only log and call through to the
 * superclass.
 */
package com.WelveRel.BabyMat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The lint check is suppressed because of the int constructor. When the system re-creates the
 * fragment it uses the no-argument constructor, so settingType is then -1.
 */
@SuppressLint("ValidFragment")
public class InAppPairingInstructionFragment extends SherlockFragment {

	private static final String TAG="InAppPairingInstructionFragment";

	View mView=null;
	Button backBtn=null;
	TextView htmlText = null;
	


	private TextView welcomeDescriptionTextView=null;
	private TextView otherDescriptionTextView=null;

	/**
	 * Stays -1 when the no-argument constructor is used.
	 */
	private int settingType=-1;

	public InAppPairingInstructionFragment(){

	}

	public InAppPairingInstructionFragment(int type){
		settingType=type;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		switch(settingType){
		default:
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");     

		// A View can have only one parent. Adding the cached view to a new container while it is
		// still attached elsewhere would throw IllegalStateException.
		if (mView != null) {
			// reuse the existing view, detaching it from its previous parent
			View parent = (View) mView.getParent();
			if (parent != null && parent != container) {
				((ViewGroup) parent).removeView(mView);
			}
			return mView;
		}

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		mView=inflater.inflate(R.layout.in_app_pairing_instruction, container, false);

		backBtn=(Button)mView.findViewById(R.id.buttonBack);

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The back button returns to whatever the back stack held before this fragment.
				FragmentManager fragmentManager = (getActivity()).getSupportFragmentManager();
				fragmentManager.popBackStack();
			}
		});


		TextView txt = (TextView) mView.findViewById(R.id.textDesc3f);
		// The movement method is what makes links in the HTML text respond to taps.
		txt.setMovementMethod(LinkMovementMethod.getInstance());
		txt.setText(Html.fromHtml(getString(R.string.instruction_help_me_connect_question)));

		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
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

	public void updateView(boolean isOpen){

		if (mView == null){
			return;
		}

	}
}
