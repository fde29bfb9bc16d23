/*
 * Holds a snapshot of one file's name, size, path, directory flag and modification value, built
 * from a Dropbox entry, an FTP listing entry, a local File or an SmbFile, so listings from every
 * transport share one type. Name, size, path, directory flag and modification value are fixed at
 * construction. Only the parent flag, directory name, pending new name and selection flag can
 * change afterwards.
 */
package com.belsanor.filemanager.transport;

import com.dropbox.client.DropboxAPI;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTPFile;

public class TransportFile implements TFile, Serializable {

	private static final long serialVersionUID = -7022741206920645644L;
	private final String filename;
	private final long length;
	private final String path;
	private final boolean directory;
	private final long lastModified;
	/**
	 * Set by the constructors or setParent and read back only through isParent.
	 */
	private boolean parent = false;
	private String directoryName = null;
	private String newName;
	private boolean selected;

	public TransportFile(String filename, long length, String path, boolean directory, boolean parent, long lastModified) {

		// Exactly one trailing slash is removed: "photos/" becomes "photos", but "a//" becomes
		// "a/".
		if (filename.endsWith("/")) {
			this.filename = filename.substring(0, filename.length() - 1);
		} else {
			this.filename = filename;
		}

		// newName starts equal to the stripped filename, so getNewName has a value before any
		// setNewName call.
		this.newName = this.filename;
		this.length = length;
		this.path = path;
		this.directory = directory;
		this.parent = parent;
		this.lastModified = lastModified;
	}

	public TransportFile(DropboxAPI.Entry file, boolean parent) {
		this(file.fileName(), file.bytes, file.path, file.is_dir, parent, file.revision);
	}

	public TransportFile(DropboxAPI.Entry file) {
		this(file, false);
	}

	public TransportFile(FTPFile file, String path, boolean parent) {
		// The path comes from the caller, not from the FTPFile, and the FTP timestamp is converted
		// to milliseconds.
		this(file.getName(), file.getSize(), path, file.isDirectory(), parent, file.getTimestamp().getTimeInMillis());
	}

	public TransportFile(FTPFile file, String path) {
		this(file, path, false);
	}

	public TransportFile(File file, boolean parent) throws MalformedURLException {
		// A local file's path is stored in absolute form.
		this(file.getName(), file.length(), file.getAbsolutePath(), file.isDirectory(), parent, file.lastModified());
	}

	public TransportFile(File file) throws MalformedURLException {
		this(file, false);
	}

	public TransportFile(SmbFile file, boolean parent) throws SmbException {
		this(file.getName(), file.length(), file.getPath(), file.isDirectory(), parent, file.getLastModified());
	}

	public TransportFile(SmbFile file) throws SmbException {
		this(file, false);
	}

	@Override
	public boolean isParent() {
		return parent;
	}

	public void setParent(boolean parent) {
		this.parent = parent;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public String getName() {
		return filename;
	}

	@Override
	public long length() {
		return length;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public int getCountDirectories() {
		// Always 0; entries here do not count their contents.
		return 0;
	}

	@Override
	public String toString() {
		return path.toString();
	}

	@Override
	public long getLastModified() {
		return lastModified;
	}

	@Override
	public String getDir() {
		return directoryName;
	}

	@Override
	public void setDir(String dir) {
		this.directoryName = dir;

	}

	@Override
	public String getDirFromPath() {

		// Cuts at the last slash, e.g. "/mnt/sdcard/a.txt" gives "/mnt/sdcard".
		return path.substring(0, path.lastIndexOf("/"));
	}

	@Override
	public String getAbsolutePath() {
		return "file://" + path;
	}

	@Override
	public String getNewName() {

		return newName;
	}

	@Override
	public void setNewName(String newName) {
		this.newName = newName;
	}

	@Override
	public boolean equals(Object o) {
		boolean res = false;
		if (o instanceof TFile) {
			res = ((TFile) o).getName().equals(filename);
		}
		return res;
	}

	@Override
	public boolean isSelected() {

		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
