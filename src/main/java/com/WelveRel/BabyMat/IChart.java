/*
 * Chart entry contract: a name, a description and an Intent built from a Context.
 */
package com.WelveRel.BabyMat;

import android.content.Context;
import android.content.Intent;

public interface IChart {
	String NAME = "name";
	String DESC = "desc";

	public Intent execute(Context context);

	public String getName();

	public String getDesc();
}
