/*
 * Robolectric tests of My documents, opened from row 1 of the main screen. Before each test the
 * card is mounted, an in-memory provider is registered under the media authority so the app's
 * MediaStore queries reach it, and the paste service is bound. Each test writes files on the card
 * with AppDriver.write, adds media rows for some of them through media, then opens a type with
 * open and reads rows through AppDriver. listed waits for the type's search to end, and thumbnail
 * compares a row's icon with the bitmap ThumbnailLoader made.
 */
package com.belsanor.filemanager.ui;

import static com.belsanor.filemanager.AppDriver.assertViewed;
import static com.belsanor.filemanager.AppDriver.await;
import static com.belsanor.filemanager.AppDriver.awaitCopied;
import static com.belsanor.filemanager.AppDriver.awaitStartedIntent;
import static com.belsanor.filemanager.AppDriver.awaitToast;
import static com.belsanor.filemanager.AppDriver.back;
import static com.belsanor.filemanager.AppDriver.bindPasteService;
import static com.belsanor.filemanager.AppDriver.checked;
import static com.belsanor.filemanager.AppDriver.chooseOrder;
import static com.belsanor.filemanager.AppDriver.enterName;
import static com.belsanor.filemanager.AppDriver.icon;
import static com.belsanor.filemanager.AppDriver.list;
import static com.belsanor.filemanager.AppDriver.menu;
import static com.belsanor.filemanager.AppDriver.menuShows;
import static com.belsanor.filemanager.AppDriver.mountSdcard;
import static com.belsanor.filemanager.AppDriver.names;
import static com.belsanor.filemanager.AppDriver.quickAction;
import static com.belsanor.filemanager.AppDriver.row;
import static com.belsanor.filemanager.AppDriver.start;
import static com.belsanor.filemanager.AppDriver.tapFolder;
import static com.belsanor.filemanager.AppDriver.tapRow;
import static com.belsanor.filemanager.AppDriver.text;
import static com.belsanor.filemanager.AppDriver.top;
import static com.belsanor.filemanager.AppDriver.write;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.domain.CopyConfig;
import com.belsanor.filemanager.entity.Entity;
import com.belsanor.filemanager.provider.CopyConfigContract;
import com.belsanor.filemanager.transport.TFile;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;
import com.belsanor.filemanager.util.ThumbnailLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * "My documents" from the app's start: the six types, the files of a type from the MediaStore or
 * the card, and their actions: open, share, info, rename, delete, copy, cut, select and sort.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentEntityActivityTest {

	/** Quick action items in the order the row's popup shows them. */
	private static final int COPY = 0, RENAME = 2, DELETE = 3, INFO = 4, SHARE = 5;

	/**
	 * The card folder mountSdcard returns; every test file is written under it, and paths in media
	 * rows and intents are checked against it.
	 */
	private File sd;
	/**
	 * Holds the rows that media inserts; the app reads them back through MediaStore queries.
	 */
	private MediaProvider media;
	private FileManagerActivityGroup group;

	@Before
	public void mount() {
		sd = mountSdcard();
		// create("media") registers the provider under the authority of the MediaStore URIs, so
		// queries on them reach it.
		media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
		bindPasteService();
	}

	@Test
	public void listsTheSixTypesAndTheDocumentsOfTheCardAndOpensOne() throws IOException {
		// 1500 bytes is shown as "1.5 kB", so sizes are counted in thousands of bytes.
		write(new File(sd, "a.txt"), 1500);
		// Put in a subfolder to show that the card search goes into folders; d.jpg is not a
		// document and stays out of the list.
		File pdf = write(new File(sd, "deep/b.pdf"), 10);
		write(new File(sd, "c.doc"), 1);
		write(new File(sd, "d.jpg"), 1);
		group = start();
		tapRow(group, 1);
		// One row per Entity.Type in ordinal order, which is why rows are tapped by
		// type.ordinal().
		assertEquals(6, list(top(group)).getAdapter().getCount());
		for (Entity.Type type : Entity.Type.values()) {
			assertEquals(type.getDisplayName(group), text(row(top(group), type.ordinal()), R.id.name));
			assertEquals(type.getIcon(), icon(row(top(group), type.ordinal())));
		}
		tapRow(group, Entity.Type.DOCUMENTS.ordinal());
		listed();
		assertEquals(asList("a.txt", "b.pdf", "c.doc"), names(top(group)));
		assertEquals("1.5 kB", text(row(top(group), 0), android.R.id.text2));
		assertEquals(R.drawable.ic_list_item_documents, icon(row(top(group), 0)));
		// In name order a.txt, b.pdf, c.doc, row 1 is the pdf.
		tapRow(group, 1);
		assertViewed(pdf, "application/pdf");
	}

	@Test
	public void opensApksWithTheInstallerAndListsArchives() throws IOException {
		File apk = write(new File(sd, "app.apk"), 5);
		write(new File(sd, "x/a.zip"), 5);
		write(new File(sd, "b.rar"), 5);
		open(Entity.Type.APK);
		assertEquals(asList("app.apk"), names(top(group)));
		assertEquals(R.drawable.ic_list_item_my_app, icon(row(top(group), 0)));
		tapRow(group, 0);
		assertViewed(apk, "application/vnd.android.package-archive");

		backTo(Entity.Type.ARCHIVE);
		// a.zip is found in a subfolder and b.rar at the top; both are archives.
		assertEquals(asList("a.zip", "b.rar"), names(top(group)));
		assertEquals(R.drawable.ic_list_item_archeve, icon(row(top(group), 0)));
	}

	@Test
	public void showsImagesOfTheMediaStoreWithThumbnailsAndOpensThemWithTheirType() throws IOException {
		// png writes a real 320 by 320 image, so a thumbnail can be decoded from it.
		File photo = png("DCIM/photo.png");
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "image/png");
		media(MediaStore.Images.Media.INTERNAL_CONTENT_URI, png("icon.png"), "image/png");
		open(Entity.Type.IMAGES);
		// Rows of the external and internal image tables are merged and sorted by name, so
		// icon.png is row 0 and photo.png row 1.
		assertEquals(asList("icon.png", "photo.png"), names(top(group)));
		// Thumbnails are made in the background, so the test waits until the row shows the bitmap
		// the loader made.
		await(() -> thumbnail(row(top(group), 1), photo));
		tapRow(group, 1);
		assertViewed(photo, "image/png");
	}

	@Test
	public void showsVideoWithAFrameAndScannedMp4sOnceAndMusicWithItsIcon() throws IOException {
		File clip = write(new File(sd, "clip.3gp"), 10);
		// Registers a frame for the clip's path, so the metadata retriever can return a bitmap for
		// it.
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), -1, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "video/3gpp");
		File scanned = write(new File(sd, "Movies/scan.mp4"), 20);
		// An mp4 the media store has indexed is listed once, not again by the scan.
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, write(new File(sd, "Movies/x.mp4"), 30), "video/mp4");
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, write(new File(sd, "song.mp3"), 2000), "audio/mpeg");
		open(Entity.Type.VIDEO);
		// clip.3gp comes from the media store, scan.mp4 only from the card scan, and x.mp4 from
		// both yet is listed once; all are in name order.
		assertEquals(asList("clip.3gp", "scan.mp4", "x.mp4"), names(top(group)));
		await(() -> thumbnail(row(top(group), 0), clip));
		// scan.mp4 has no registered frame, so its row keeps the video icon.
		assertEquals(R.drawable.ic_list_item_video, icon(row(top(group), 1)));
		tapRow(group, 1);
		assertViewed(scanned, "video/mp4");

		backTo(Entity.Type.AUDIO);
		assertEquals(asList("song.mp3"), names(top(group)));
		// 2000 bytes gives "2.0 kB".
		assertEquals("2.0 kB", text(row(top(group), 0), android.R.id.text2));
		assertEquals(R.drawable.ic_list_item_audio, icon(row(top(group), 0)));
	}

	/** The frames still to be made when the images open are made from the videos all the same. */
	@Test
	public void videoFramesStillToBeMadeWhenTheImagesOpenAreMadeFromTheVideos() throws IOException {
		for (int i = 0; i < 6; i++) {
			File clip = write(new File(sd, "clip" + i + ".3gp"), 10);
			Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
			// A red frame lets the end of the test tell a video frame from any other bitmap.
			frame.eraseColor(Color.RED);
			ShadowMediaMetadataRetriever.addFrame(clip.getPath(), -1, frame);
			media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "video/3gpp");
		}
		File photo = png("photo.png");
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "image/png");
		open(Entity.Type.VIDEO);
		// a slow device: the frames of the rows scrolled to are still to be made when the images open
		List<Runnable> slow = new ArrayList<Runnable>();
		// While overridden, the thumbnail tasks started as names binds the rows are queued in slow
		// instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(slow::add);
		List<String> clips = names(top(group));
		// Clears the override, so the images screen's own tasks run as usual.
		ShadowPausedAsyncTask.overrideExecutor(null);
		backTo(Entity.Type.IMAGES);
		assertEquals(asList("photo.png"), names(top(group)));
		// The queued video tasks run on the shared pool only after the images screen is shown.
		slow.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		await(() -> thumbnail(row(top(group), 0), photo));

		backTo(Entity.Type.VIDEO);
		for (int i = 0; i < clips.size(); i++) {
			// clips was read in row order, so position i is the row of clip i.
			File clip = new File(sd, clips.get(i));
			int position = i;
			await(() -> thumbnail(row(top(group), position), clip));
			// A red first pixel proves the cached bitmap came from the video frame.
			assertEquals(Color.RED, ThumbnailLoader.get(group).getBitmap(clip.getPath()).getPixel(0, 0));
		}
	}

	@Test
	public void sharesAndShowsTheInfoOfAScannedFile() throws IOException {
		File doc = write(new File(sd, "docs/report.pdf"), 2000);
		open(Entity.Type.DOCUMENTS);
		quickAction(top(group), 0, SHARE);
		// The started intent is a chooser; the send intent inside it carries the MIME type and the
		// file URI.
		Intent send = awaitStartedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		assertEquals(Uri.fromFile(doc), send.getParcelableExtra(Intent.EXTRA_STREAM));

		quickAction(top(group), 0, INFO);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("report.pdf", text(info, R.id.name));
		// The path field shows the parent folder with a trailing slash.
		assertEquals(doc.getParent() + "/", text(info, R.id.path));
		assertEquals("2.0 kB", text(info, R.id.length));
	}

	@Test
	public void renamesButNotOntoAnotherNameThenOpensAndDeletesByTheNewName() throws IOException {
		write(new File(sd, "docs/a.txt"), 3);
		write(new File(sd, "docs/b.txt"), 5);
		open(Entity.Type.DOCUMENTS);
		quickAction(top(group), 0, RENAME);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("a.txt", text(dialog, R.id.new_name));
		enterName(dialog, "b.txt");
		// Renaming onto b.txt is refused with a toast, and b.txt keeps its own 5 bytes.
		awaitToast(R.string.message_file_exist);
		assertEquals(5, new File(sd, "docs/b.txt").length());

		quickAction(top(group), 0, RENAME);
		enterName(ShadowDialog.getLatestDialog(), "c.txt");
		// The renamed row keeps its place, so c.txt still comes before b.txt rather than being
		// sorted again.
		await(() -> names(top(group)).equals(asList("c.txt", "b.txt")));
		File renamed = new File(sd, "docs/c.txt");
		assertEquals(3, renamed.length());
		tapRow(group, 0);
		assertViewed(renamed, "text/plain");

		quickAction(top(group), 0, DELETE);
		// Deletion waits for the confirming dialog's OK button.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		await(() -> names(top(group)).equals(asList("b.txt")));
		// With two files renamed c.txt deleted, the list is left with b.txt only.
		assertFalse(renamed.exists());

		// The media scanner is asked to scan the card at the opening, the rename and the delete;
		// no broadcast that only the system may send goes out.
		int scans = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertFalse(Intent.ACTION_MEDIA_MOUNTED.equals(sent.getAction()));
			if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())) {
				assertEquals(sd.getPath(), sent.getData().getPath());
				scans++;
			}
		}
		// One scan request each for the opening, the rename and the delete makes 3; every one
		// names the card folder.
		assertEquals(3, scans);
	}

	@Test
	public void selectsAllOrSingleRowsAndDeletesTheSelectedOnes() throws IOException {
		File a = write(new File(sd, "a.txt"), 1), b = write(new File(sd, "b.txt"), 1), c = write(new File(sd, "c.txt"), 1);
		open(Entity.Type.DOCUMENTS);
		// Delete is hidden while nothing is selected.
		assertFalse(menuShows(group, R.id.delete));
		menu(group, R.id.select_all);
		assertEquals(asList(true, true, true), checked(top(group)));
		// select_all toggles: the second press clears every check.
		menu(group, R.id.select_all);
		assertEquals(asList(false, false, false), checked(top(group)));

		// After select_item, tapping a row toggles its check instead of opening the file, as the
		// null started activity below shows.
		menu(group, R.id.select_item);
		tapRow(group, 0);
		tapRow(group, 2);
		assertEquals(asList(true, false, true), checked(top(group)));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		// Here the selected rows go without a confirming dialog.
		menu(group, R.id.delete);
		await(() -> names(top(group)).equals(asList("b.txt")));
		assertFalse(a.exists() || c.exists());
		assertTrue(b.exists());
	}

	@Test
	public void copiesARowAndCutsTheSelectedOnesWhichMyFilesPastes() throws Exception {
		File a = write(new File(sd, "a.txt"), 10), b = write(new File(sd, "docs/b.txt"), 20);
		File dest = new File(sd, "dest");
		dest.mkdir();
		open(Entity.Type.DOCUMENTS);
		// Rows are a.txt then b.txt, so row 1 copies docs/b.txt.
		quickAction(top(group), 1, COPY);
		List<TFile> copied = awaitCopied(0);
		assertEquals(1, copied.size());
		assertEquals(b.getPath(), copied.get(0).getPath());

		menu(group, R.id.select_all);
		// Cut takes every selected row, in list order a.txt then b.txt.
		menu(group, R.id.cut);
		copied = awaitCopied(1);
		assertEquals(2, copied.size());
		assertEquals(a.getPath(), copied.get(0).getPath());
		assertEquals(b.getPath(), copied.get(1).getPath());

		back(group);
		back(group);
		// Two backs reach the main screen; the two taps open My files and then dest, which sorts
		// before docs.
		tapFolder(group, 0);
		tapFolder(group, 0);
		menu(group, R.id.paste);
		// Being a cut, the sources are deleted once pasted.
		await(() -> !a.exists() && !b.exists());
		assertEquals(20, new File(dest, "b.txt").length());
		assertEquals(10, new File(dest, "a.txt").length());
	}

	@Test
	public void aCopyOnceTheCardIsGoneTellsSoAndRecordsNothing() throws IOException {
		write(new File(sd, "a.txt"), 1);
		open(Entity.Type.DOCUMENTS);
		// The card goes away after the list has loaded, so only the copy itself meets the removed
		// state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		quickAction(top(group), 0, COPY);
		awaitToast(R.string.sdcardtransport_sdcard_is_not_mounted);
		// load returns null when no copy was recorded.
		assertNull(CopyConfig.load(RuntimeEnvironment.getApplication().getContentResolver(), CopyConfigContract.CONTENT_URI));
	}

	@Test
	public void sortsByNameSizeAndDateAndKeepsTheOrderForTheNextVisit() throws IOException {
		// Times set in the past make the date order certain: a.txt newest, c.txt next, b.txt
		// oldest.
		long now = System.currentTimeMillis();
		write(new File(sd, "b.txt"), 300).setLastModified(now - 30000);
		write(new File(sd, "a.txt"), 100).setLastModified(now - 10000);
		write(new File(sd, "c.txt"), 200).setLastModified(now - 20000);
		open(Entity.Type.DOCUMENTS);
		assertEquals(asList("a.txt", "b.txt", "c.txt"), names(top(group)));
		// Order 1 is by size, largest first: b 300, c 200, a 100.
		chooseOrder(group, 1);
		assertEquals(asList("b.txt", "c.txt", "a.txt"), names(top(group)));
		// Order 2 is by date, newest first: a, c, b.
		chooseOrder(group, 2);
		assertEquals(asList("a.txt", "c.txt", "b.txt"), names(top(group)));

		backTo(Entity.Type.DOCUMENTS);
		// Opening the type again keeps the date order chosen before.
		assertEquals(asList("a.txt", "c.txt", "b.txt"), names(top(group)));
	}

	/** Sorting many rows of equal sizes must not break the sort's contract. */
	@Test
	public void sortsManyRowsOfEqualSizes() throws IOException {
		for (int i = 0; i < 40; i++) {
			// Sizes repeat as 0, 1, 2, so the 40 rows hold many ties; the check only needs sizes
			// never to grow down the list.
			write(new File(sd, "f" + i + ".txt"), i % 3);
		}
		open(Entity.Type.DOCUMENTS);
		chooseOrder(group, 1);
		List<String> names = names(top(group));
		assertEquals(40, names.size());
		for (int i = 1; i < names.size(); i++) {
			assertTrue(new File(sd, names.get(i - 1)).length() >= new File(sd, names.get(i)).length());
		}
	}

	/**
	 * Stands in for Android's media provider, which Robolectric lacks: it keeps the rows inserted
	 * per URI and answers a query with their values of the projection's columns.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Rows per table URI, kept in insertion order; a query returns all of them and ignores
		 * selection, arguments and sort order.
		 */
		private final Map<Uri, List<ContentValues>> rows = new HashMap<Uri, List<ContentValues>>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// A URI nothing was inserted under gives an empty cursor.
			for (ContentValues row : rows.getOrDefault(uri, new ArrayList<ContentValues>())) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < values.length; i++) {
					// A column the row lacks is given null.
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.computeIfAbsent(uri, key -> new ArrayList<ContentValues>()).add(values);
			// Answers with the table URI itself, not a URI for the new row.
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Adds a media row for the file, as the media scanner would. */
	private void media(Uri uri, File file, String mime) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns._ID, file.hashCode());
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		// MediaStore keeps dates in seconds, so the milliseconds of lastModified are divided by
		// 1000.
		row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		row.put(MediaStore.MediaColumns.SIZE, file.length());
		// DATA holds the file path the app opens and shares.
		row.put(MediaStore.MediaColumns.DATA, file.getPath());
		media.insert(uri, row);
	}

	private void open(Entity.Type type) {
		group = start();
		// Row 1 of the main screen opens My documents.
		tapRow(group, 1);
		tapRow(group, type.ordinal());
		listed();
	}

	/** Goes back to the types and opens another. */
	private void backTo(Entity.Type type) {
		back(group);
		tapRow(group, type.ordinal());
		listed();
	}

	/** Waits for the end of the search for the type's files. */
	private void listed() {
		// The progress view is GONE once the type's search has ended.
		await(() -> top(group).findViewById(R.id.progress).getVisibility() == View.GONE);
	}

	private File png(String name) throws IOException {
		// write makes the file and its folders, as DCIM/photo.png needs, before ImageIO fills it
		// with PNG data.
		File file = write(new File(sd, name), 0);
		ImageIO.write(new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** Whether the row shows the thumbnail the loader made of the file. */
	private static boolean thumbnail(View row, File file) {
		Drawable icon = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
		Bitmap made = ThumbnailLoader.get(RuntimeEnvironment.getApplication()).getBitmap(file.getPath());
		// == on the bitmaps makes sure the row shows the very bitmap the loader keeps for the
		// path.
		return made != null && icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() == made;
	}
}
