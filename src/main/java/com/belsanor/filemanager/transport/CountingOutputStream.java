/*
 * Passes each block write straight through to the wrapped stream, then reports the running byte
 * total to every listener it was given.
 */
package com.belsanor.filemanager.transport;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * CountingOutputStream extends FilterOutputStream to provide feedback on how
 * many bytes were transferred.
 */
class CountingOutputStream extends FilterOutputStream {
	private final ProgressListener[] progresslistener;
	private long bytesTransferred;

	public CountingOutputStream(final OutputStream out,
			final ProgressListener... progressListener) {
		super(out);
		this.progresslistener = progressListener;
		this.bytesTransferred = 0;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// The total is cumulative, so writes of 100 and 50 bytes report 100 and then 150.
		// Single-byte writes are not overridden and go to the wrapped stream uncounted. A null
		// listener array, as DropboxTransport passes, skips reporting.
		out.write(b, off, len);
		this.bytesTransferred += len;
		if (progresslistener != null) {
			for (ProgressListener pl : progresslistener) {
				pl.onTransferred(this.bytesTransferred);
			}
		}
	}

}
