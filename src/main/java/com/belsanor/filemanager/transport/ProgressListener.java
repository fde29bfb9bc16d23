package com.belsanor.filemanager.transport;

/**
 * Transfer progress callbacks. getOutputStream passes them to CountingOutputStream.
 */
public interface ProgressListener{
	
	public void onNextFile(String nm);
	public void onStartTransfer(long volume);
	public void onTransferred(long bytes);
	
	public void onStartCopy(int process, int totalProcess, long bytes, long totalBytes);
	public void onShowDialog(int property, String msg);
	public void onDismissDialog(int property);

}
