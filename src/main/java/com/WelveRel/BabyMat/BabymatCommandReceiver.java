/*
 * Callbacks through which breath, system and baby status updates reach a screen.
 */
package com.WelveRel.BabyMat;

public interface BabymatCommandReceiver {

	void OnUpdateBabyBreath();

	void OnUpdateSystemStatus();

	void OnUpdateBabyStatus();
}
