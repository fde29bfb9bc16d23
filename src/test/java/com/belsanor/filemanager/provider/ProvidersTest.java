/*
 * Drives the app's content providers through a Robolectric application's ContentResolver and
 * checks what they answer. It covers the transport types with their flags, messages and counts,
 * and the entity types of a backup task. It also covers how a URI's own conditions combine with a
 * caller's selection, and the rows a deleted task takes with it. Each test builds its own rows,
 * either through AppDriver.saveAccount or by plain inserts through add, whose returned ids feed
 * later URIs. The small helpers read a cursor back as a list of strings or as single integers.
 */
package com.belsanor.filemanager.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import com.belsanor.filemanager.AppDriver;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.FtpConfig;
import com.belsanor.filemanager.config.SmbConfig;
import com.belsanor.filemanager.entity.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	/**
	 * Names the account and saves it through AppDriver. The returned id is what a URI built by id
	 * expects, as in the lookup by id in uriConditionsAreJoinedWithTheCallersSelection.
	 */
	private long addAccount(AbstractConfig config, String name) throws Exception {
		config.setName(name);
		return AppDriver.saveAccount(config);
	}

	private long add(Uri uri, String column, Object value, String column2, String value2) {
		ContentValues values = new ContentValues();
		// The first value always goes in as a string, so a task id of 3 is stored from "3". The
		// new row's id is then parsed from the URI the provider returns.
		values.put(column, String.valueOf(value));
		values.put(column2, value2);
		return ContentUris.parseId(resolver.insert(uri, values));
	}

	/** The values of the column, row by row; the cursor is closed. */
	private List<String> column(Cursor c, String name) {
		List<String> result = new ArrayList<String>();
		while (c.moveToNext()) {
			// getColumnIndexOrThrow makes a missing column fail the test with
			// IllegalArgumentException, instead of reading index -1.
			result.add(c.getString(c.getColumnIndexOrThrow(name)));
		}
		c.close();
		return result;
	}

	private Cursor transportType(AbstractConfig.Type type) {
		// Fetches every transport type and checks the count against the enum, so that moving to
		// type.ordinal() lands on that type's row. The name check confirms the rows come in enum
		// order. The cursor is returned open on that row for value to read.
		Cursor c = resolver.query(TransportTypeContract.CONTENT_URI, null, null, null, null);
		assertEquals(AbstractConfig.Type.values().length, c.getCount());
		c.moveToPosition(type.ordinal());
		assertEquals(type.name(), c.getString(c.getColumnIndexOrThrow("type")));
		return c;
	}

	private int value(Cursor c, String name) {
		// Reads from whatever row the cursor is on, so it only works after transportType has
		// positioned it.
		return c.getInt(c.getColumnIndexOrThrow(name));
	}

	@Test
	public void transportTypesGiveFlagsMessagesAndCounts() throws Exception {
		// The card must be mounted and writable first, or the SD card type would already be off
		// before the network part is checked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addAccount(new FtpConfig(), "a");
		addAccount(new FtpConfig(), "b");
		addAccount(new SmbConfig(), "c");
		// One FTP backup task is added. FTP should then count two configs and one task, while SMB
		// counts one config and no task.
		add(BackupTaskContract.CONTENT_URI, "transport_type", "FTP", "display_name", "task");

		Cursor ftp = transportType(AbstractConfig.Type.FTP);
		assertEquals(1, value(ftp, "is_enabled"));
		assertEquals(2, value(ftp, "count_configs"));
		assertEquals(1, value(ftp, "count_backup_tasks"));
		assertEquals(R.drawable.ic_list_item_ftp_server, value(ftp, "icon"));
		Cursor smb = transportType(AbstractConfig.Type.SMB);
		assertEquals(1, value(smb, "count_configs"));
		assertEquals(0, value(smb, "count_backup_tasks"));

		// No network: remote types are off and say why; the card alone still serves.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Each call queries afresh, so the change of network shows without any new rows.
		ftp = transportType(AbstractConfig.Type.FTP);
		assertEquals(0, value(ftp, "is_enabled"));
		assertEquals(R.string.network_not_available, value(ftp, "disabled_message"));
		assertEquals(1, value(transportType(AbstractConfig.Type.SDCARD), "is_enabled"));

		// A read-only card turns off even the card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		Cursor card = transportType(AbstractConfig.Type.SDCARD);
		assertEquals(0, value(card, "is_enabled"));
		assertEquals(R.string.sdcard_is_read_only, value(card, "disabled_message"));
	}

	@Test
	public void entitiesGiveEachEntityTypeSelectedAsTheTaskStoresAndRefuseAnUnknownTransport() {
		// Two tasks, 3 and 4, each get one type. The query for task 3 must show VIDEO selected and
		// must not pick up task 4's IMAGES.
		add(EntityTypeContract.CONTENT_URI, "task_id", 3, "type", "VIDEO");
		add(EntityTypeContract.CONTENT_URI, "task_id", 4, "type", "IMAGES");
		Uri uri = Uri.withAppendedPath(DataEntityContract.CONTENT_URI, "3/FTP");
		List<String> expected = new ArrayList<String>(), selected = new ArrayList<String>();
		// One row is expected per Entity.Type, in enum order, with "1" in selected only for VIDEO.
		for (Entity.Type type : Entity.Type.values()) {
			expected.add(type.name());
			selected.add(type == Entity.Type.VIDEO ? "1" : "0");
		}
		assertEquals(expected, column(resolver.query(uri, null, null, null, null), "type"));
		assertEquals(selected, column(resolver.query(uri, null, null, null, null), "selected"));
		// Under FTP every entity type is enabled.
		assertEquals(Collections.nCopies(expected.size(), "1"), column(resolver.query(uri, null, null, null, null), "enabled"));
		try {
			// An unknown transport name is refused with IllegalArgumentException; reaching fail()
			// means the provider answered instead.
			resolver.query(Uri.withAppendedPath(DataEntityContract.CONTENT_URI, "3/NONE"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expectedError) {
		}
	}

	@Test
	public void uriConditionsAreJoinedWithTheCallersSelection() throws Exception {
		// Two FTP accounts and one SMB account are made; a keeps its id for the lookup by id
		// below.
		long a = addAccount(new FtpConfig(), "a");
		addAccount(new FtpConfig(), "b");
		addAccount(new SmbConfig(), "c");

		// The caller's OR stays in brackets, so the type from the URI still holds for both sides.
		Cursor c = resolver.query(TransportConfigContract.buildTransportTypeUri("FTP"), TransportConfigContract.PROJECTION,
				"display_name = ? OR display_name = ?", new String[] { "b", "c" }, null);
		// Were the caller's selection appended without brackets, the FTP condition would bind only
		// to the first name. c, an SMB account, would then come back too.
		assertEquals(List.of("b"), column(c, "display_name"));
		// The URI's id comes first among the arguments, then the caller's.
		c = resolver.query(TransportConfigContract.buildTransportUriWithId(a), TransportConfigContract.PROJECTION,
				"display_name <> ?", new String[] { "b" }, null);
		// Only a matches both the id and the name condition, so a list holding just "a" shows that
		// each condition got its own argument.
		assertEquals(List.of("a"), column(c, "display_name"));

		// No condition from the URI and none from the caller: every row goes.
		assertEquals(3, resolver.delete(TransportConfigContract.CONTENT_URI, null, null));
	}

	@Test
	public void backupTaskTablesAnswerAndADeletedTaskTakesItsRows() {
		long task = add(BackupTaskContract.CONTENT_URI, "transport_type", "FTP", "display_name", "task");
		// Two entity types go to the task and one to the next id, for which no task row is
		// inserted. That last row must survive the task's delete.
		add(EntityTypeContract.CONTENT_URI, "task_id", task, "type", "IMAGES");
		add(EntityTypeContract.CONTENT_URI, "task_id", task, "type", "VIDEO");
		add(EntityTypeContract.CONTENT_URI, "task_id", task + 1, "type", "IMAGES");
		add(AplicationPackageContract.CONTENT_URI, "task_id", task, "package_name", "p");

		// Two conditions from the URI: the task and the type.
		assertEquals(List.of("IMAGES"), column(resolver.query(BackupTaskContract.buildEntityTypeUri(task, "IMAGES"),
				null, null, null, null), "type"));
		assertEquals(List.of("p"), column(resolver.query(BackupTaskContract.buildAplicationPackageUri(task),
				null, null, null, null), "package_name"));

		// Deleting the task reports one row, the task itself. Its entity types and its package go
		// with it, leaving only the row of task + 1.
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(BackupTaskContract.CONTENT_URI, task), null, null));
		assertEquals(List.of(String.valueOf(task + 1)), column(resolver.query(EntityTypeContract.CONTENT_URI,
				null, null, null, null), "task_id"));
		// No package rows remain, since the one package belonged to the deleted task.
		assertEquals(0, resolver.query(AplicationPackageContract.CONTENT_URI, null, null, null, null).getCount());
	}
}
