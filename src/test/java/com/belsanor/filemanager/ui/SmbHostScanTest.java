package com.belsanor.filemanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belsanor.filemanager.AppDriver;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.networkscan.NetworkScanRequest;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;
import com.belsanor.filemanager.util.NetworkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/** The host scan of the SMB account screen, on loopback only: the device's Wi-Fi address is 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SmbHostScanTest {

	/**
	 * These sockets stay open until close(); if they stayed open, a later test's listen() would
	 * find 139 taken and fall back to another port.
	 */
	private final List<ServerSocket> listeners = new ArrayList<>();
	private ConfigSmbActivity smb;
	private ListView hosts;
	private ProgressBar bar;

	@Before
	public void loopbackWifi() throws IOException {
		// WifiInfo cannot be built directly in a test, so the shadow's factory makes one for the
		// connection info.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(info);
		// The scan covers the /24 of this address: it must be loopback before any scan starts.
		assertEquals("127.0.0.1", NetworkHelper.getLocalIPv4Address());
	}

	@After
	public void close() throws IOException, InterruptedException {
		// NetworkScanRequest is one instance shared by all tests; the wait keeps a scan from this
		// test from posting results into the next one.
		NetworkScanRequest.getInstance().killAll();
		while (NetworkScanRequest.getInstance().isRunning()) {
			Thread.sleep(10);
		}
		for (ServerSocket s : listeners) {
			s.close();
		}
	}

	/** Listens on the address at the first SMB port that is free there; 139 first, as a loopback Samba takes 445. */
	private void listen(String address) {
		// The ports are tried in this order, and a bind that fails moves on to the next. If all
		// four are taken, the test fails with the address named.
		for (int port : new int[] { 139, 445, 138, 137 }) {
			try {
				ServerSocket s = new ServerSocket();
				s.bind(new InetSocketAddress(address, port));
				listeners.add(s);
				return;
			} catch (IOException e) {
				// taken: try the next one
			}
		}
		throw new AssertionError("no SMB port free on " + address);
	}

	/** From the app's start: My cloud, Create new account, SMB, then the scan button. */
	private void openScan() {
		FileManagerActivityGroup group = AppDriver.start();
		AppDriver.openCloud(group);
		// Index 0 is the SMB choice. The workgroup and path are filled so the first test can see
		// that picking a host clears them.
		smb = (ConfigSmbActivity) AppDriver.newAccount(group, 0);
		((EditText) smb.findViewById(R.id.txt_location_workgroup)).setText("WORKGROUP");
		((EditText) smb.findViewById(R.id.txt_location_path)).setText("/share");
		smb.findViewById(R.id.btn_scanNetwork).performClick();
		// The scan button's dialog is the latest one shown, and the list and bar are looked up
		// inside it rather than on the activity.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Built on the group, whose window the tabs screen holds: a child's own token is not a window's.
		assertSame(group.getParent().getWindow().getAttributes().token, dialog.getWindow().getAttributes().token);
		hosts = (ListView) dialog.findViewById(R.id.lvHosts);
		bar = (ProgressBar) dialog.findViewById(R.id.progress_host_loading);
	}

	private String shown() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < hosts.getAdapter().getCount(); i++) {
			s.append(hosts.getAdapter().getItem(i)).append(' ');
		}
		return s.toString().trim();
	}

	private void awaitEnd() {
		// Both conditions are needed: a hidden bar alone could still leave the scan thread
		// running, able to post more results. A full bar then shows the end message was handled.
		AppDriver.await(() -> bar.getVisibility() == View.GONE && !smb.scanner.isRunning());
		assertEquals(bar.getMax(), bar.getProgress());
	}

	@Test
	public void scanFindsTheListeningHostAndPickingItFillsTheHost() throws InterruptedException {
		listen("127.0.0.1");
		openScan();
		// The bar takes one step per host before the end fills and hides it.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		// The main looper is driven one task at a time, so the first progress step can be seen
		// before the end message fills the bar. When the looper is idle, the loop sleeps to let
		// the scan thread post; it gives up after 20 seconds.
		while (bar.getProgress() == 0) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (main.isIdle()) {
				Thread.sleep(5);
			} else {
				main.runOneTask();
			}
		}
		// Exactly one step with the bar still shown proves the loop stopped before the end message
		// ran.
		assertEquals(1, bar.getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());
		awaitEnd();
		assertEquals("127.0.0.1", shown());

		hosts.performItemClick(hosts.getAdapter().getView(0, null, hosts), 0, 0);
		assertEquals("127.0.0.1", ((EditText) smb.findViewById(R.id.txt_location_host)).getText().toString());
		// Picking a host clears the workgroup and path set in openScan() and closes the dialog.
		assertEquals("", ((EditText) smb.findViewById(R.id.txt_location_workgroup)).getText().toString());
		assertEquals("", ((EditText) smb.findViewById(R.id.txt_location_path)).getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aHostFoundAgainIsListedOnceAndTheEndSortsByLength() throws InterruptedException {
		listen("127.0.0.10");
		openScan();
		awaitEnd();
		assertEquals("127.0.0.10", shown());

		// A second run, to the same dialog, adds .9 after .10, finds .10 again, and sorts at its end.
		listen("127.0.0.9");
		// The scanner is a Runnable that can be run again. Joining the thread makes the run
		// synchronous, and AppDriver.idle() then delivers what it posted to the main looper.
		Thread again = new Thread(smb.scanner);
		again.start();
		again.join();
		AppDriver.idle();
		// A Samba that another run starts on 127.0.0.1 may answer as well.
		assertEquals("127.0.0.9 127.0.0.10", shown().replaceFirst("^127\\.0\\.0\\.1 ", ""));
		assertEquals(View.GONE, bar.getVisibility());
	}

	/**
	 * As run() does, a scan is killed and another started: the killed one, held at its first
	 * message until then, sends nothing more, and the end (1) comes once, from the new one.
	 */
	@Test
	public void aKilledScanSendsNoEnd() throws InterruptedException {
		openScan();
		awaitEnd();
		List<Integer> sent = Collections.synchronizedList(new ArrayList<>());
		Semaphore held = new Semaphore(0), killed = new Semaphore(0);
		// This handler records each message's what code and delivers nothing. The first message
		// blocks the scan thread: the handler signals held, then waits for killed.
		smb.scanner.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				sent.add(msg.what);
				if (sent.size() == 1) {
					held.release();
					killed.acquireUninterruptibly();
				}
				return true;
			}
		});
		Thread first = new Thread(smb.scanner);
		first.start();
		// The order matters. The test waits until the first run is blocked, kills it while it is
		// held, and only then lets it go, so whatever it sends afterwards comes from a killed
		// scan.
		held.acquire();
		smb.scanner.killAll();
		killed.release();
		first.join();
		Thread second = new Thread(smb.scanner);
		second.start();
		second.join();
		// The first 1 must be the last message. For example, with sent = [0, 0, 1], indexOf(1) is
		// 2, which is size - 1. A 1 from the killed run would appear earlier and fail the test.
		assertEquals(sent.size() - 1, sent.indexOf(1));
	}
}
