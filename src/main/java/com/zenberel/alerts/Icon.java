/*
 * Maps each dialog icon choice to an Android drawable resource id, with zero drawing no icon.
 */
package com.zenberel.alerts;

public enum Icon
{
	NONE(0), WARNING(android.R.drawable.ic_dialog_alert), INFO(android.R.drawable.ic_dialog_info);

	final int resourceId;
	
	Icon(int resourceId)
	{
		this.resourceId = resourceId;
	}
	
}
