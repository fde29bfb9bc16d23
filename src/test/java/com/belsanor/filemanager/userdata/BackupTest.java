/*
 * Robolectric tests of the backup classes. One checks that a backup's password accepts only
 * itself. The other writes a record's fields to a data stream and reads them back, checking that
 * fields with no file stay aligned with the field after them.
 */
package com.belsanor.filemanager.userdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.belsanor.filemanager.entity.BucketMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The backup's own classes, which no screen of the app reaches: its password check and the fields
 * of a record written to and read back from the backup stream.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	@Test
	public void onlyTheBackupsPasswordIsValid() {
		BucketMeta bucket = new BucketMeta(RuntimeEnvironment.getApplication());
		bucket.setPwd("secret");
		// The password is set first; the same string is accepted and any other is refused.
		assertTrue(bucket.isPwdValid("secret"));
		assertFalse(bucket.isPwdValid("other"));
	}

	@Test
	public void fieldsWithoutAFileAreRestoredInStepWithTheNextField() throws Exception {
		MatrixCursor c = new MatrixCursor(new String[] { "data", "file", "gone" });
		// The first two columns are null, and the third names a file that does not exist, so none
		// of the three has a file to copy.
		c.addRow(new Object[] { null, null, "/no/such/file.txt" });
		c.moveToFirst();
		DbFieldType[] types = { DbFieldType.EXTDATA, DbFieldType.EXTFILE, DbFieldType.EXTFILE };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < types.length; i++) {
			// Each column is read by its index, then written by its own type; the other arguments
			// are null or false throughout.
			types[i].backup(null, false, null, out, types[i].read(c, i));
		}
		// "next" is a marker: if any field above wrote a different number of bytes than its
		// restore reads, this string would not come back intact.
		DbFieldType.STRING.backup(null, false, null, out, new DbFieldValue<String>("next", 4));

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		for (DbFieldType type : types) {
			assertNull(type.restore(in, null, false, null, null).value());
		}
		assertEquals("next", DbFieldType.STRING.restore(in, null, false, null, null).value());
	}
}
