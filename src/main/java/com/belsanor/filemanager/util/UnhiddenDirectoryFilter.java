/*
 * Accepts every file or directory that is not hidden, for use with File.listFiles.
 */
package com.belsanor.filemanager.util;

import java.io.File;
import java.io.FileFilter;

public class UnhiddenDirectoryFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
	return !file.isHidden();
    }
}
