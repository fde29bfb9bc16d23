package com.belsanor.filemanager.ui;

import static com.belsanor.filemanager.AppDriver.await;
import static com.belsanor.filemanager.AppDriver.back;
import static com.belsanor.filemanager.AppDriver.idle;
import static com.belsanor.filemanager.AppDriver.menu;
import static com.belsanor.filemanager.AppDriver.mountSdcard;
import static com.belsanor.filemanager.AppDriver.start;
import static com.belsanor.filemanager.AppDriver.tapRow;
import static com.belsanor.filemanager.AppDriver.top;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.domain.CopyConfig;
import com.belsanor.filemanager.entity.Entity;
import com.belsanor.filemanager.provider.CopyConfigContract;
import com.belsanor.filemanager.service.PasteService;
import com.belsanor.filemanager.transport.TFile;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;
import com.belsanor.filemanager.util.ThumbnailLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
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

	private File sd;
	private MediaProvider media;
	private FileManagerActivityGroup group;

	@Before
	public void mount() {
		sd = mountSdcard();
		media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
		// Robolectric connects a bound service only to a binder it is given: the real service's.
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, PasteService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
				Robolectric.buildService(PasteService.class, intent).create().get().onBind(intent));
	}

	@Test
	public void listsTheSixTypesAndTheDocumentsOfTheCardAndOpensOne() throws IOException {
		write("a.txt", 1500);
		File pdf = write("deep/b.pdf", 10);
		write("c.doc", 1);
		write("d.jpg", 1);
		group = start();
		tapRow(group, 1);
		assertEquals(6, list().getAdapter().getCount());
		for (Entity.Type type : Entity.Type.values()) {
			assertEquals(type.getDisplayName(group), text(row(type.ordinal()), R.id.name));
			assertEquals(type.getIcon(), icon(row(type.ordinal())));
		}
		tapRow(group, Entity.Type.DOCUMENTS.ordinal());
		listed();
		assertEquals(asList("a.txt", "b.pdf", "c.doc"), names());
		assertEquals("1.5 kB", text(row(0), android.R.id.text2));
		assertEquals(R.drawable.ic_list_item_documents, icon(row(0)));
		tapRow(group, 1);
		assertViewed(pdf, "application/pdf");
	}

	@Test
	public void opensApksWithTheInstallerAndListsArchives() throws IOException {
		File apk = write("app.apk", 5);
		write("x/a.zip", 5);
		write("b.rar", 5);
		open(Entity.Type.APK);
		assertEquals(asList("app.apk"), names());
		assertEquals(R.drawable.ic_list_item_my_app, icon(row(0)));
		tapRow(group, 0);
		assertViewed(apk, "application/vnd.android.package-archive");

		backTo(Entity.Type.ARCHIVE);
		assertEquals(asList("a.zip", "b.rar"), names());
		assertEquals(R.drawable.ic_list_item_archeve, icon(row(0)));
	}

	@Test
	public void showsImagesOfTheMediaStoreWithThumbnailsAndOpensThemWithTheirType() throws IOException {
		File photo = png("DCIM/photo.png");
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "image/png");
		media(MediaStore.Images.Media.INTERNAL_CONTENT_URI, png("icon.png"), "image/png");
		open(Entity.Type.IMAGES);
		assertEquals(asList("icon.png", "photo.png"), names());
		await(() -> thumbnail(row(1), photo));
		tapRow(group, 1);
		assertViewed(photo, "image/png");
	}

	@Test
	public void showsVideoWithAFrameAndScannedMp4sAndMusicWithItsIcon() throws IOException {
		File clip = write("clip.3gp", 10);
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), -1, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "video/3gpp");
		File scanned = write("Movies/scan.mp4", 20);
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, write("song.mp3", 2000), "audio/mpeg");
		open(Entity.Type.VIDEO);
		assertEquals(asList("clip.3gp", "scan.mp4"), names());
		await(() -> thumbnail(row(0), clip));
		assertEquals(R.drawable.ic_list_item_video, icon(row(1)));
		tapRow(group, 1);
		assertViewed(scanned, "video/mp4");

		backTo(Entity.Type.AUDIO);
		assertEquals(asList("song.mp3"), names());
		assertEquals("2.0 kB", text(row(0), android.R.id.text2));
		assertEquals(R.drawable.ic_list_item_audio, icon(row(0)));
	}

	@Test
	public void sharesAndShowsTheInfoOfAScannedFile() throws IOException {
		File doc = write("docs/report.pdf", 2000);
		open(Entity.Type.DOCUMENTS);
		quickAction(0, SHARE);
		Intent send = awaitStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		assertEquals(Uri.fromFile(doc), send.getParcelableExtra(Intent.EXTRA_STREAM));

		quickAction(0, INFO);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("report.pdf", text(info, R.id.name));
		assertEquals(doc.getParent() + "/", text(info, R.id.path));
		assertEquals("2.0 kB", text(info, R.id.length));
	}

	@Test
	public void renamesButNotOntoAnotherNameThenOpensAndDeletesByTheNewName() throws IOException {
		write("docs/a.txt", 3);
		write("docs/b.txt", 5);
		open(Entity.Type.DOCUMENTS);
		quickAction(0, RENAME);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("a.txt", text(dialog, R.id.new_name));
		enter(dialog, "b.txt");
		String exists = group.getString(R.string.message_file_exist);
		await(() -> exists.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, new File(sd, "docs/b.txt").length());

		quickAction(0, RENAME);
		enter(ShadowDialog.getLatestDialog(), "c.txt");
		await(() -> names().equals(asList("c.txt", "b.txt")));
		File renamed = new File(sd, "docs/c.txt");
		assertEquals(3, renamed.length());
		tapRow(group, 0);
		assertViewed(renamed, "text/plain");

		quickAction(0, DELETE);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		await(() -> names().equals(asList("b.txt")));
		assertFalse(renamed.exists());
	}

	@Test
	public void selectsAllOrSingleRowsAndDeletesTheSelectedOnes() throws IOException {
		File a = write("a.txt", 1), b = write("b.txt", 1), c = write("c.txt", 1);
		open(Entity.Type.DOCUMENTS);
		assertFalse(shown(R.id.delete));
		menu(group, R.id.select_all);
		assertEquals(asList(true, true, true), checked());
		menu(group, R.id.select_all);
		assertEquals(asList(false, false, false), checked());

		menu(group, R.id.select_item);
		tapRow(group, 0);
		tapRow(group, 2);
		assertEquals(asList(true, false, true), checked());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		menu(group, R.id.delete);
		await(() -> names().equals(asList("b.txt")));
		assertFalse(a.exists() || c.exists());
		assertTrue(b.exists());
	}

	@Test
	public void copiesARowAndCutsTheSelectedOnesWhichMyFilesPastes() throws Exception {
		File a = write("a.txt", 10), b = write("docs/b.txt", 20);
		File dest = new File(sd, "dest");
		dest.mkdir();
		open(Entity.Type.DOCUMENTS);
		quickAction(1, COPY);
		List<TFile> copied = awaitCopied(0);
		assertEquals(1, copied.size());
		assertEquals(b.getPath(), copied.get(0).getPath());

		menu(group, R.id.select_all);
		menu(group, R.id.cut);
		copied = awaitCopied(1);
		assertEquals(2, copied.size());
		assertEquals(a.getPath(), copied.get(0).getPath());
		assertEquals(b.getPath(), copied.get(1).getPath());

		// Robolectric tells no free space unless given a figure for the card.
		ShadowStatFs.registerStats(sd, 1000, 1000, 1000);
		back(group);
		back(group);
		tapRow(group, 0);
		await(() -> list().getAdapter() != null && list().getAdapter().getCount() == 3);
		tapRow(group, 0);
		await(() -> list().getAdapter() != null && list().getAdapter().getCount() == 1);
		menu(group, R.id.paste);
		await(() -> !a.exists() && !b.exists());
		assertEquals(20, new File(dest, "b.txt").length());
		assertEquals(10, new File(dest, "a.txt").length());
	}

	@Test
	public void sortsByNameSizeAndDateAndKeepsTheOrderForTheNextVisit() throws IOException {
		long now = System.currentTimeMillis();
		write("b.txt", 300).setLastModified(now - 30000);
		write("a.txt", 100).setLastModified(now - 10000);
		write("c.txt", 200).setLastModified(now - 20000);
		open(Entity.Type.DOCUMENTS);
		assertEquals(asList("a.txt", "b.txt", "c.txt"), names());
		order(1);
		assertEquals(asList("b.txt", "c.txt", "a.txt"), names());
		order(2);
		assertEquals(asList("a.txt", "c.txt", "b.txt"), names());

		backTo(Entity.Type.DOCUMENTS);
		assertEquals(asList("a.txt", "c.txt", "b.txt"), names());
	}

	/** Sorting many rows of equal sizes must not break the sort's contract. */
	@Test
	public void sortsManyRowsOfEqualSizes() throws IOException {
		for (int i = 0; i < 40; i++) {
			write("f" + i + ".txt", i % 3);
		}
		open(Entity.Type.DOCUMENTS);
		order(1);
		List<String> names = names();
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
		private final Map<Uri, List<ContentValues>> rows = new HashMap<Uri, List<ContentValues>>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : rows.getOrDefault(uri, new ArrayList<ContentValues>())) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.computeIfAbsent(uri, key -> new ArrayList<ContentValues>()).add(values);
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
		row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		row.put(MediaStore.MediaColumns.SIZE, file.length());
		row.put(MediaStore.MediaColumns.DATA, file.getPath());
		media.insert(uri, row);
	}

	private void open(Entity.Type type) {
		group = start();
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
		await(() -> top(group).findViewById(R.id.progress).getVisibility() == View.GONE);
	}

	private File write(String name, int length) throws IOException {
		File file = new File(sd, name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[length]);
		}
		return file;
	}

	private File png(String name) throws IOException {
		File file = write(name, 0);
		ImageIO.write(new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private ListView list() {
		return (ListView) top(group).findViewById(android.R.id.list);
	}

	private View row(int position) {
		ListView list = list();
		return list.getAdapter().getView(position, null, list);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			names.add(text(row(i), android.R.id.text1));
		}
		return names;
	}

	private List<Boolean> checked() {
		List<Boolean> checked = new ArrayList<Boolean>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			checked.add(row(i).findViewById(R.id.meta_checked).getVisibility() == View.VISIBLE);
		}
		return checked;
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	/** Whether the row shows the thumbnail the loader made of the file. */
	private static boolean thumbnail(View row, File file) {
		Drawable icon = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
		Bitmap made = ThumbnailLoader.get(RuntimeEnvironment.getApplication()).getBitmap(file.getPath());
		return made != null && icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() == made;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Taps the row's "more" button, then the item of the quick action popup. */
	private void quickAction(int position, int item) {
		row(position).findViewById(R.id.quickaction_more).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
		idle();
	}

	private boolean shown(int id) {
		RoboMenu menu = new RoboMenu(group);
		group.onCreateOptionsMenu(menu);
		group.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isVisible();
	}

	/** Picks the order at the position of the ordering dialog: name, size, date. */
	private void order(int position) {
		menu(group, R.id.ordering);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
		idle();
	}

	private static void enter(Dialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.new_name)).setText(name);
		dialog.findViewById(R.id.buttonOK).performClick();
		idle();
	}

	private static Intent awaitStarted() {
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void assertViewed(File file, String type) {
		Intent view = awaitStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(file), view.getData());
		assertEquals(type, view.getType());
	}

	/** Waits for the copy record of a copy (0) or a cut (1) and returns its files. */
	private List<TFile> awaitCopied(int cutCopy) throws Exception {
		await(() -> {
			CopyConfig copy = CopyConfig.load(group.getContentResolver(), CopyConfigContract.CONTENT_URI);
			return copy != null && copy.getCutCopy() == cutCopy;
		});
		return CopyConfig.load(group.getContentResolver(), CopyConfigContract.CONTENT_URI).getConfig().getCopySrc();
	}
}
