/*
 * Declares the file entry that transports return to callers, with path and listing data plus a
 * selection flag and a pending new name for user actions.
 */
package com.belsanor.filemanager.transport;

public interface TFile {
	public abstract String getName();
	public abstract String getNewName();
	public abstract String getPath();
	public abstract String getAbsolutePath();
	public abstract int getCountDirectories();
	public abstract void setDir(String dir);
	public abstract String getDir();
	public abstract String getDirFromPath();
	public abstract boolean isParent();
	public abstract boolean isDirectory();
	public abstract long length();
	public abstract long getLastModified();
	public abstract void setNewName(String newName); 
	public abstract void setSelected(boolean isSelected);
	public boolean isSelected();
}
