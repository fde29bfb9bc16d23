/*
 * Robolectric test that a storage's root folder, built as the empty path in "external", splits
 * back into the storage name "external" and the relative path "".
 */
package com.belsanor.filemanager.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The paths a backup keeps of a file on the card, which no screen reaches: the card's own folder
 * is the empty path in the external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

	@Test
	public void theExternalStorageFolderIsTheEmptyPathInIt() {
		String root = FileUtil.getPathInStorage("external", null, "");
		assertEquals("external", FileUtil.getStorageName(root));
		assertEquals("", FileUtil.getRelativePath(root));
	}
}
