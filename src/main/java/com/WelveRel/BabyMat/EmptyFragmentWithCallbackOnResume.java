/*
 * Gives the activity a callback from a fragment that has no view. onAttach keeps the activity as
 * the listener only if it implements the interface. onResume then calls it on every resume, not
 * just the first.
 */
package com.WelveRel.BabyMat;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * A fragment without a view that tells its activity when it resumes, the point from which
 * fragment transactions are safe again after a restore.
 */
public class EmptyFragmentWithCallbackOnResume extends Fragment {

	public interface OnFragmentAttachedListener {
		void OnFragmentAttached();
	}

	private OnFragmentAttachedListener listener = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnFragmentAttachedListener) {
			listener = (OnFragmentAttachedListener) activity;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (listener != null) {
			listener.OnFragmentAttached();
		}
	}
}
