/*
 * Five fixed values, one per view: home, music, history, breath, setting.
 */
package com.WelveRel.BabyMat;

public enum CurrentView {
	HOME,
	MUSIC,
	HISTORY,
	BREATH,
	SETTING
}
