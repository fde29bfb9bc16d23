/*
 * Maps a config's type to the matching Transport subclass, casting the config to the type-specific
 * class that subclass takes.
 */
package com.belsanor.filemanager.transport;

import android.util.Log;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.DropboxConfig;
import com.belsanor.filemanager.config.FtpConfig;
import com.belsanor.filemanager.config.InternalConfig;
import com.belsanor.filemanager.config.SdcardConfig;
import com.belsanor.filemanager.config.SmbConfig;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class TransportCreator {

	/**
	 * Returns null when the FTP or Dropbox constructor throws, since the error is only logged, or
	 * when the type matches no case, so callers must check. A config whose getType disagrees with
	 * its class fails the cast with ClassCastException.
	 */
	public static Transport create(AbstractConfig source) {
		Transport transport = null;

		AbstractConfig.Type type = source.getType();
		switch (type) {
		case SDCARD:
			transport = new SdcardTransport((SdcardConfig) source);
			break;
		case INTERNAL:
			transport = new InternalTransport((InternalConfig) source);
			break;
		case FTP:
			try {
				transport = new FtpTransport((FtpConfig) source);
			} catch (Exception e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);
			}
			break;
		case DROPBOX:
			try {
				transport = new DropboxTransport((DropboxConfig) source);
			} catch (UnsupportedEncodingException e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);
			} catch (JSONException e) {
				Log.e(Constants.LOG_TAG, e.getMessage(), e);
			}
			break;
		case SMB:
			transport = new SmbTransport((SmbConfig) source);
			break;
		}

		return transport;
	}

}
