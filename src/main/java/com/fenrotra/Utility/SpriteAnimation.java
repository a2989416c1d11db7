/*
 * Drives a frame-by-frame image animation and a blinking text for Android views. Each call to
 * onDrawAnimation or onBlinkString advances one step. The class stores intervalTime but does no
 * scheduling itself, so the caller must invoke these methods on each tick. Frames are layout
 * resource ids held in an owned array that can be replaced wholesale or filled slot by slot.
 */
package com.fenrotra.Utility;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Each instance keeps its own frame position and blink phase.
 */
public class SpriteAnimation {
	/**
	 * Drawable resource ids in display order; a negative entry is a pause step that leaves the
	 * previous image showing.
	 */
	protected int[] imagesResId = null;
	/**
	 * Index of the next frame to draw; it may equal or exceed the array length, in which case the
	 * next draw wraps to 0.
	 */
	protected int imageIndex = 0;
	
	protected int intervalTime = 500;
	
	protected String blinkString = null;
	protected String blinkString2 = null;
	/**
	 * Blink phase, toggled on every effective onBlinkString call and shared by both overloads.
	 */
	protected boolean isBlinkStringShown = false;
	/**
	 * Text shown during the off phase of the single-view blink.
	 */
	protected String spaceString = "    ";
	protected String spaceString2 = "       ";
	
	public SpriteAnimation(final int intervalTime) {
		setIntervalTime(intervalTime);
	}
	
	public void setBlinkString(final String blinkString) {
		this.blinkString = blinkString;
		this.blinkString2 = null;
	}
	
	public void setBlinkString(final String blinkString, final String blinkString2) {
		this.blinkString = blinkString;
		this.blinkString2 = blinkString2;
	}
	
	public void setSpaceString(final String spaceString) {
		if(spaceString != null) {
			this.spaceString = spaceString;
		}
	}
	
	public void setSpaceString(final String spaceString, final String spaceString2) {
		if(spaceString != null) {
			this.spaceString = spaceString;
		}
		
		if(spaceString2 != null) {
			this.spaceString2 = spaceString2;
		}
	}
	
	/**
	 * Stores a clone, so later edits to the caller's array have no effect. A null argument is
	 * ignored, and imageIndex is not reset.
	 */
	public void setImageResId(final int[] imagesResId) {
		if(imagesResId != null) {
			if(this.imagesResId == null) {
				this.imagesResId = imagesResId.clone();
			}
			else {
				this.imagesResId = null;
				this.imagesResId = imagesResId.clone();
			}
		}
	}
	
	/**
	 * Allocates a zero-filled frame array of that size, to be filled with setImageResId(index,
	 * id); non-positive sizes are ignored.
	 */
	public void createImageResId(final int arraySize) {
		if(arraySize > 0) {
			if(this.imagesResId == null) {
				this.imagesResId = new int[arraySize];
			}
			else {
				this.imagesResId = null;
				this.imagesResId = new int[arraySize];
			}
		}
	}
	
	/**
	 * Out-of-range indices, or a call before any array exists, are silently ignored.
	 */
	public void setImageResId(final int index, final int imageResId) {
		if(this.imagesResId != null && index >= 0 && index < this.imagesResId.length) {
			this.imagesResId[index] = imageResId;
		}
	}
	
	/**
	 * Returns the internal array itself, so writes through it change the animation.
	 */
	public int[] getImageResId() {
		return this.imagesResId;
	}
	
	public void setIntervalTime(final int intervalTime) {
		this.intervalTime = intervalTime;
	}
	
	public int getIntervalTime() {
		return this.intervalTime;
	}
	
	/**
	 * Shows the frame at imageIndex and then advances. With {a, -1, b}, successive calls show a,
	 * keep a, show b, then wrap to a.
	 */
	public void onDrawAnimation(final ImageView imageView) {
		if(imagesResId != null && imagesResId.length > 0 && imageView != null) {
			if(imageIndex < imagesResId.length) {
				if(imagesResId[imageIndex] < 0) {//negative value will be treat as just for showing the interval time
					imageIndex++;
					return;
				}
				else {
					imageView.setImageResource(imagesResId[imageIndex]);
					imageView.invalidate();
				}
			}
			else {
				imageIndex = 0;
				if(imagesResId[imageIndex] < 0) {//negative value will be treat as just for showing the interval time
					imageIndex++;
					return;
				}
				else {
					imageView.setImageResource(imagesResId[imageIndex]);
					imageView.invalidate();
				}
			}
			
			imageIndex++;
		}
	}
	
	/**
	 * Alternates the view text between blinkString and spaceString. When isBlinkStringVisible is
	 * false, nothing changes and the phase is kept.
	 */
	public void onBlinkString(final TextView textView, final boolean isBlinkStringVisible) {
		if(textView != null && isBlinkStringVisible && blinkString != null) {
			if(isBlinkStringShown) {
				textView.setText(spaceString);
				textView.invalidate();
				isBlinkStringShown = false;
			}
			else {
				textView.setText(blinkString);
				textView.invalidate();
				isBlinkStringShown = true;
			}
		}
	}
	
	/**
	 * Rewrites both texts on every call and blinks by toggling the visibility of both views
	 * together rather than swapping text.
	 */
	public void onBlinkString(final TextView textView, final TextView textView2, final boolean isBlinkStringVisible) {
		if(textView != null && isBlinkStringVisible && blinkString != null && textView2 != null) {
			textView.setText(blinkString);
			textView2.setText(blinkString2);
			if(isBlinkStringShown) {
				textView.setVisibility(View.INVISIBLE);
				textView2.setVisibility(View.INVISIBLE);
				textView.invalidate();
				textView2.invalidate();
				isBlinkStringShown = false;
			}
			else {
				textView.setVisibility(View.VISIBLE);
				textView2.setVisibility(View.VISIBLE);
				textView.invalidate();
				textView2.invalidate();
				isBlinkStringShown = true;
			}
		}
	}
	
	/**
	 * Drops the frames and rewinds the index; the blink strings and blink phase are kept.
	 */
	public void clear() {
		imagesResId = null;
		imageIndex = 0;
	}
}
