/*
 * Builds a device label from the build model, prefixing the manufacturer unless the model already
 * contains it, ignoring case.
 */
package com.htc.dnatransfer.legacy.utils;

import android.os.Build;

public class BuildUtil
{

	public static String getModelName()
	{
		
		String model = Build.MODEL;
		String manufacturer = Build.MANUFACTURER;
		
		if(!model.toLowerCase().contains(manufacturer.toLowerCase()))
		{
		    model = manufacturer+" "+model;
		}
		
		return model;
	}
}
