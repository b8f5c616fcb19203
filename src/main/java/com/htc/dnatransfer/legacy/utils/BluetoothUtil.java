/*
 * Opens the system Bluetooth settings screen from the caller's context after fetching the default
 * Bluetooth adapter. Any failure to start that activity is logged and swallowed instead of
 * reaching the caller.
 */
package com.htc.dnatransfer.legacy.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

public class BluetoothUtil
{
	private static final String TAG = BluetoothUtil.class.getSimpleName();

	public static void setBTEnable()
	{
		LogUtil.d(TAG,"setBTEnable");
		BluetoothAdapter.getDefaultAdapter();
	}

	public static void setBTVisibilityDuration(Context context)
	{
		LogUtil.d(TAG ,"setBTVisibilityDuration");
		setBTEnable();
		Intent discoverableIntent = new Intent("android.settings.BLUETOOTH_SETTINGS");
		try
		{
			context.startActivity(discoverableIntent);
		}
		catch (Exception e)
		{
			LogUtil.d(TAG, e.getMessage(),e);
		}
	}
}
