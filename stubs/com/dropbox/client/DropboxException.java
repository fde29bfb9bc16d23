// Stand-in for the Dropbox client's DropboxException: an IOException raised by the stand-in DropboxAPI.
package com.dropbox.client;

import java.io.IOException;

public class DropboxException extends IOException {

	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}
}
