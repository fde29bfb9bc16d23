/*
 * Defines the callbacks a transfer reports through: the current file, byte volume and progress,
 * copy totals, and dialogs shown or dismissed by id.
 */
package com.belsanor.filemanager.transport;

public interface ProgressListener{
	
	public void onNextFile(String fileName);
	public void onStartTransfer(long volume);
	public void onTransferred(long bytes);
	
	public void onStartCopy(int totalFiles, int doneFiles, long totalBytes, long doneBytes);
	public void onShowDialog(int id, String fileName);
	public void onDismissDialog(int id);

}
