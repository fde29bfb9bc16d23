/*
 * Holds a class whose constructor takes a context, an activity and progress dialog info, and keeps
 * none of them.
 */
package com.belsanor.filemanager.transport;

import android.app.Activity;
import android.content.Context;

import com.belsanor.filemanager.util.ProgressAsyncTask;

public class NetworkScanTask 
{
	public NetworkScanTask(Context context, Activity activity, ProgressAsyncTask.ProgressDialogInfo pdinfo)
	{
	}
	
}
