/*
 * Shows a second-level settings page with one text box, used to edit the baby's name when the
 * setting type is SETTINGLIST_ID_BABYINFO_NAME. onCreate picks the title and description for the
 * type. onCreateView inflates the layout once, caches it in mView and installs input filters; both
 * onCreateView and onResume fill the box from the name stored in AppContext. Pressing back calls
 * onBackClicked, which saves the trimmed text when it differs from the stored name and hides the
 * soft keyboard, and then the fragment is popped from the back stack.
 */
package com.WelveRel.BabyMat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * 含输入框的设置子界面
 * 用于显示输入框，用户输入完成后点击按钮完成设置
 */
@SuppressLint("ValidFragment")
public class SettingDetailsEditBoxFragment extends SherlockFragment {
	private final static String TAG = "SettingDetailsEditBoxFragment";

	private View mView = null;

	private Button backBtn = null;

	private TextView titlebarTextView = null, descriptionTextView = null;

	private EditText editText = null;

	/**
	 * These stay empty for any type with no case in onCreate.
	 */
	private String title = "";
	private String description = "";

	// Input parameters for this class.
	private int settingType = -1;

	/** Constructor func */
	public SettingDetailsEditBoxFragment() {

	}

	/** Constructor func */
	public SettingDetailsEditBoxFragment(int type) {
		this.settingType = type;
		// Kept in the arguments too, for a fragment the system recreates.
		Bundle args = new Bundle();
		args.putInt("settingType", type);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The default of -1 applies only when the key is absent, and it matches no case below.
			this.settingType = getArguments().getInt("settingType", -1);
		}

		switch (this.settingType) {
		case SettingFragment.SETTINGLIST_ID_BABYINFO_NAME:
			title = this.getActivity().getString(
					R.string.setting_babyinfo_name_title);

			description = this.getActivity().getString(
					R.string.setting_babyinfo_name_description);
			break;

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

		// A reused view is detached from a different old parent, since a view can have only one
		// parent. Its box is then refilled with the stored name, which drops any unsaved edits.
		if (this.mView != null) {
			View parent = (View) this.mView.getParent();
			if (parent != null && parent != container) {
				((ViewGroup) parent).removeView(this.mView);
			}

			// Update input box according to user preference.
			switch (this.settingType) {
			case SettingFragment.SETTINGLIST_ID_BABYINFO_NAME:

				String writtenStr = AppContext.getInstance().getBabyInfoName();

				// A null stored name is shown as an empty box.
				if (writtenStr == null) {
					writtenStr = "";
				}

				if (this.editText != null) {
					this.editText.setText(writtenStr);
				}
				break;

			default:
				break;
			}
		} else {
			this.mView = inflater.inflate(
					R.layout.settings_second_fragment_editbox, container, false);

			// Not only pop out sub-fragment, but reload sub-menu.
			backBtn = (Button) mView.findViewById(R.id.buttonBack);

			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Runs before popBackStack, so the text is read and saved while the box still
					// exists.
					SettingDetailsEditBoxFragment.this.onBackClicked();

					FragmentManager fm = getActivity()
							.getSupportFragmentManager();
					fm.popBackStack();
				}
			});

			// Init all the views inside the 2nd fragment.
			this.titlebarTextView = (TextView) this.mView
					.findViewById(R.id.textTitleBar);
			titlebarTextView.setSelected(true);// used for marquee text to get
												// focus.
			titlebarTextView.setEnabled(false);

			this.descriptionTextView = (TextView) this.mView
					.findViewById(R.id.textDesc);

			this.titlebarTextView.setText(this.title);
			this.descriptionTextView.setText(this.description);

			this.editText = (EditText) this.mView.findViewById(R.id.inputBox);

			int previousInput = this.editText.getInputType();

			// OR-ing keeps the input type from the layout and only adds the flag that turns off
			// suggestions.
			this.editText
					.setInputType(previousInput | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			// Input filter and editText display init
			InputFilter filter = new InputFilter() {
				// Returning null accepts the input as typed, and returning a shorter sequence
				// replaces it. The loop keeps the characters before the first one that is not a
				// letter, digit or space. For example, a source of "Ann-Lee" with start 0 becomes
				// "Ann".
				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {

					for (int i = start; i < end; i++) {
						if (!Character.isLetterOrDigit(source.charAt(i))
								&& !Character.isSpaceChar(source.charAt(i))) {
							return source.subSequence(0, i); // if a char is
																	// not
																	// matched,
																	// ignore
																	// it and any
																	// following
																	// contents
						}
					}

					return null;
				}
			};

			// Filters run in array order, so characters are screened first and the LengthFilter
			// then caps the whole text at 10 characters.
			this.editText.setFilters(new InputFilter[] { filter,
					new InputFilter.LengthFilter(10) });

			// Update input box according to user preference.
			switch (this.settingType) {
			case SettingFragment.SETTINGLIST_ID_BABYINFO_NAME:

				String writtenStr = AppContext.getInstance().getBabyInfoName();

				if (writtenStr == null) {
					writtenStr = "";
				}

				if (this.editText != null) {
					this.editText.setText(writtenStr);
				}

				break;

			default:
				break;
			}
		}

		return this.mView;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Business specific functions.

	/**
	 * What to do when user leave this page. Save the entered value and hide
	 * the keyboard.
	 */
	@SuppressLint("NewApi")
	protected void onBackClicked() {

		// Cleared before saving, so the first-level menu sees no open page for any setting type.
		AppContext.getInstance().settingIndex = -1;// Back to first-level menu.

		String writtenStr = null;

		if (this.editText != null) {
			writtenStr = this.editText.getText().toString();
		}

		switch (this.settingType) {
		case SettingFragment.SETTINGLIST_ID_BABYINFO_NAME:
			// An empty or whitespace-only box leaves the stored name untouched.
			if (writtenStr == null || writtenStr.trim().isEmpty()) {
				// Do nothing.
			} else {
				// The trimmed text is what gets compared and saved, so " Ann " is stored as "Ann",
				// and an unchanged name causes no write.
				writtenStr = writtenStr.trim();

				if (!writtenStr.equals(AppContext.getInstance()
						.getBabyInfoName())) {
					AppContext.getInstance().setBabyInfoName(writtenStr);
				}
			}
			// Hide previous keyboard.
			InputMethodManager imm = (InputMethodManager) this.getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The box's window token closes the keyboard opened for it, so editText must already
			// have been set by onCreateView.
			imm.hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
			break;

		default:
			break;
		}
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

		// Update input box according to user preference.
		switch (this.settingType) {
		// The box is refilled from the stored name on every resume, which replaces whatever it
		// held.
		case SettingFragment.SETTINGLIST_ID_BABYINFO_NAME:

			String writtenStr = AppContext.getInstance().getBabyInfoName();

			if (writtenStr == null) {
				writtenStr = "";
			}

			if (this.editText != null) {
				this.editText.setText(writtenStr);
			}

			break;

		default:
			break;
		}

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

	public void updateView(int isHidden) {

		if (this.mView == null) {
			// nothing
		} else {

		}

	}

}
