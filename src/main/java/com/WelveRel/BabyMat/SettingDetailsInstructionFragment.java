package com.WelveRel.BabyMat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 说明问题的说的界面
 */
@SuppressLint("ValidFragment")
public class SettingDetailsInstructionFragment extends SherlockFragment {
	private final static String TAG = "SettingDetailsInstructionFragment";

	View mView = null;

	Button backBtn = null;

	// Views
	private TextView welcomeDescriptionTextView = null,
			otherDescriptionTextView = null, textTitleBar;

	// Input parameters for this class.
	private int settingType = -1;

	/** Constructor func */
	public SettingDetailsInstructionFragment() {

	}

	/** Constructor func */
	public SettingDetailsInstructionFragment(int type) {
		this.settingType = type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		// There is only a default branch, so every type gets identical content.
		switch (this.settingType) {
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

		// The cached view is detached from its old parent and reused; setup runs only on first
		// inflate.
		if (this.mView != null) {
			View parent = (View) this.mView.getParent();
			if (parent != null && parent != container) {
				((ViewGroup) parent).removeView(this.mView);
			}
		} else {
			this.mView = inflater.inflate(
					R.layout.settings_second_fragment_instruction, container,
					false);

			backBtn = (Button) mView.findViewById(R.id.buttonBack);

			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Setting settingIndex to -1 before popping the back stack marks the return to
					// the first-level menu.
					AppContext.getInstance().settingIndex = -1;// Back to
																// first-level
																// menu.

					FragmentManager fm = getActivity()
							.getSupportFragmentManager();
					fm.popBackStack();
				}
			});

			// Init all the views inside the 2nd fragment.
			this.textTitleBar = (TextView) this.mView
					.findViewById(R.id.textTitleBar);
			textTitleBar.setSelected(true);// used for marquee text to get
											// focus.
			textTitleBar.setEnabled(false);

			this.otherDescriptionTextView = (TextView) this.mView
					.findViewById(R.id.textDesc5);
			// Without LinkMovementMethod the anchors from fromHtml would render but not respond to
			// taps.
			this.otherDescriptionTextView.setMovementMethod(LinkMovementMethod
					.getInstance());

			// Html.fromHtml turns the markup in the string resource into spans, including any
			// anchors.
			this.otherDescriptionTextView.setText(Html
					.fromHtml(getString(R.string.setting_instruction_other_description)));

			this.welcomeDescriptionTextView = (TextView) this.mView
					.findViewById(R.id.textDesc1);
		}

		return this.mView;
	}

	/**
	 * Add a hyperlink in the existing textview, uses a regular expression to do
	 * it. Links will work, only when this works and call after text is set.
	 * 
	 * @param textView
	 *            : textview id need to auto add link
	 * @param patternToMatch
	 *            :regexp pattern
	 * @param link
	 *            :the href for this link
	 * */
	public static void addLink(TextView textView, String patternToMatch,
			String link) {
		// Every match gets the same href, whatever text it matched.
		Linkify.TransformFilter transFilter = new Linkify.TransformFilter() {
			public String transformUrl(final Matcher match, String url) {
				return link;
			}
		};

		// The pattern is compiled on every call, and an invalid expression throws
		// PatternSyntaxException here.
		Pattern pattern = Pattern.compile(patternToMatch);
		Linkify.addLinks(textView, pattern, null, null, transFilter);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle methods. Might require to implement.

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

	public void updateView(boolean isHidden) {

		if (this.mView == null) {
			// nothing
		} else {

		}

	}

}
