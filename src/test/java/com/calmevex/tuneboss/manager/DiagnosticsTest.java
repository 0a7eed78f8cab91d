/*
 * Runs the diagnostics page while the unit streams live frames. It checks the gauges and digital
 * displays, fault bits, recording to a log file, GPS position and top speed, and vehicle-down
 * alerts with SMS. It also covers the warning notification, reconnects and the screen capture.
 * setUp logs in, opens the page from the menu and registers a receiver that keeps every broadcast
 * frame whose hex starts with 7000, so tests can wait on frame counts. tearDown stops the stream
 * and resets BtApp's static fields, which would otherwise carry into the next test.
 */
package com.calmevex.tuneboss.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.TextView;


import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Live diagnostics through the real page and the unit stand-in. */
public class DiagnosticsTest extends WithUnit {
	private Application app;
	private ActivityController<DiagnosticsPage> controller;
	private DiagnosticsPage page;
	private final List<String> frames = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The default SmsManager lives across tests, so its last sent message is cleared before
		// each one.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams(); // kept from earlier tests
		// a steady engine: rpm stays at 15 (1500 rpm)
		unit.tps = 2;
		// Fixed inputs so every frame carries the same values, e.g. battery 131 shows as "13.1" on
		// digDisp1.
		unit.battery = 131;
		unit.temp = 92;
		unit.load = 37;
		unit.airTemp = 33;
		MenuPage menu = Ui.loginToMenu();
		// Stored before the click so the page already finds the guide skipped when it opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("activeSkipDiagPageGuide", true).commit();
		menu.findViewById(R.id.goToDiagBtn2).performClick();
		controller = Robolectric.buildActivity(DiagnosticsPage.class, shadowOf(menu).getNextStartedActivity()).setup();
		page = controller.get();
		// Collects frames from each DIAGPAGE_ACTIVITY_ACTION broadcast; element 3 of the STATUS
		// extra holds the frame as hex.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String hex = i.getStringArrayExtra("STATUS")[3];
				if (hex.startsWith("7000"))
					frames.add(hex);
			}
		}, new IntentFilter("DIAGPAGE_ACTIVITY_ACTION"));
	}

	@After
	public void tearDown() throws Exception {
		((BtApp) app).sendStream(BtApp.APP_MON_STOP, 0);
		if (BtApp.countDownTimer != null)
			BtApp.countDownTimer.cancel();
		BtApp.countDownTimer = null;
		// alertEndsAt is reset through reflection, not by direct assignment.
		ReflectionHelpers.setStaticField(BtApp.class, "alertEndsAt", 0L);
		BtApp.connStatusFlag = BtApp.doUseGPS = BtApp.doWriteFile = BtApp.doSendAlertSms = false;
		BtApp.btAppLat = BtApp.btAppLong = BtApp.btAppSpeed = BtApp.btAppTopSpeedVal = 0;
		BtApp.logFile = null;
		BtApp.currentRequesterPage = BtApp.DEFAULT;
	}

	/** Settings as the Preferences page stores them. */
	private void settings(boolean gps, boolean record, boolean sms, String rate) {
		// The sampling rate is stored as a string, the way a list preference keeps it, and the SMS
		// keys get three contacts, a message and a countdown of "10".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gpsKey", gps).putBoolean("recordKey", record)
				.putBoolean("enSmsKey", sms).putString("samplingRate", rate).putString("contact1a", "0111")
				.putString("contact2a", "0122").putString("contact3a", "0133").putString("alertmessage", "Bike down")
				.putString("counttime", "10").commit();
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * The button toggles start and stop; the wait counts all frames collected so far, including
	 * those from an earlier start.
	 */
	private void start(int framesWanted) {
		page.findViewById(R.id.unlockingBtn).performClick();
		Ui.waitFor(framesWanted + " frames", () -> frames.size() >= framesWanted);
	}

	private void stop() {
		page.findViewById(R.id.unlockingBtn).performClick();
		// Waits on the unit rather than the page, so the stream is known to have ended.
		Ui.waitFor("stream stopped", () -> !unit.isStreaming());
	}

	/**
	 * Undoes the log's byte inversion: each byte b becomes ~b & 0xFF, e.g. 0xCF turns back into
	 * 0x30, the digit '0'.
	 */
	private static String inverted(byte[] line) {
		StringBuilder s = new StringBuilder();
		for (byte b : line)
			s.append((char) (~b & 0xFF));
		return s.toString();
	}

	/** The lines of a log file, each inverted back. */
	private static List<String> logLines(File f) throws Exception {
		// ISO-8859-1 maps each byte to one char and back, so the inverted bytes survive the round
		// trip.
		String raw = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
		List<String> lines = new ArrayList<String>();
		// Line ends are plain CRLF, not inverted, so the split runs on the raw text; limit -1
		// keeps the empty piece after the final CRLF.
		for (String l : raw.split("\r\n", -1))
			lines.add(inverted(l.getBytes("ISO-8859-1")));
		// Drops that last empty piece, so a file is expected to end with CRLF.
		lines.remove(lines.size() - 1);
		return lines;
	}

	@Test
	public void startShowsTheFrameValuesAndStopEndsTheStream() {
		settings(false, false, false, "20");
		start(6);
		assertTrue(unit.isStreaming());
		CircularGaugePanel gauge = (CircularGaugePanel) page.findViewById(R.id.circularGaugePanel1);
		// handRpmTarget is in thousands: the steady 1500 rpm gives 1.5.
		assertEquals(1.5f, (float) ReflectionHelpers.getField(gauge, "handRpmTarget"), 0.001f);
		assertEquals(14.7f, (float) ReflectionHelpers.getField(gauge, "handAfrTarget"), 0.001f);
		// the needle for 1.5 thousand rpm on the 0-16 dial's 30-330 degree sweep
		float angle = ReflectionHelpers.callInstanceMethod(gauge, "degreeToAngle", ClassParameter.from(float.class, 1.5f),
				ClassParameter.from(float.class, 30f), ClassParameter.from(float.class, ReflectionHelpers.getField(gauge, "valRpmPerNick")),
				ClassParameter.from(float.class, ReflectionHelpers.getField(gauge, "degreesRpmPerNick")), ClassParameter.from(int.class, 0));
		// 30 + 300 * 1.5 / 16 = 30 + 28.125 = 58.125 degrees.
		assertEquals(30 + 300 * 1.5f / 16, angle, 0.001f);
		assertEquals("13.1", text(R.id.digDisp1));
		assertEquals("92.0", text(R.id.digDisp2));
		assertEquals("37.0", text(R.id.digDisp4));
		assertEquals("33.0", text(R.id.digDisp5));
		stop();
		// After STOP no frames arrive, and the new battery value of 120 never reaches the display,
		// which keeps "13.1".
		int seen = frames.size();
		unit.battery = 120;
		Ui.settle(300);
		assertEquals(seen, frames.size());
		assertEquals("13.1", text(R.id.digDisp1));
		assertFalse(BtApp.connStatusFlag);
	}

	@Test
	public void aFaultBitEnablesItsButtonAndTellsWhatItIs() {
		settings(false, false, false, "20");
		// faults32 = 0x04 must enable eb3 and faults34 = 0x10 must enable eb12, both with the
		// engine light, while eb1 and eb4 stay off.
		unit.faults32 = 0x04;
		unit.faults34 = 0x10;
		start(2);
		assertTrue(page.findViewById(R.id.engineLight).isEnabled());
		assertTrue(page.findViewById(R.id.eb3).isEnabled());
		assertTrue(page.findViewById(R.id.eb12).isEnabled());
		assertFalse(page.findViewById(R.id.eb1).isEnabled());
		assertFalse(page.findViewById(R.id.eb4).isEnabled());
		page.findViewById(R.id.eb12).performClick();
		assertEquals("SPARK IGNITION", text(R.id.errDisplay));
		unit.faults32 = unit.faults34 = 0;
		// With both bits cleared on the unit, the next frames turn the light and buttons off and
		// empty errDisplay.
		Ui.waitFor("fault cleared", () -> !page.findViewById(R.id.engineLight).isEnabled());
		assertFalse(page.findViewById(R.id.eb3).isEnabled());
		assertEquals("", text(R.id.errDisplay));
	}

	@Test
	public void recordWritesTheHeaderAndEverySecondFrame() throws Exception {
		settings(false, true, false, "10");
		// the header as the page's own (unused) setupLogFile writes it
		ReflectionHelpers.callInstanceMethod(page, "setupLogFile");
		File pageLog = ReflectionHelpers.getField(page, "logFile");
		List<String> header = logLines(pageLog);
		pageLog.delete();
		start(9);
		stop();
		File dir = new File(Environment.getExternalStorageDirectory(), "TuneBossData");
		File[] logs = dir.listFiles((d, n) -> n.endsWith(".tbd"));
		// Exactly one .tbd log must exist, the one written while streaming.
		assertEquals(1, logs.length);
		List<String> lines = logLines(logs[0]);
		assertEquals(header, lines.subList(0, header.size()));
		List<String> rows = lines.subList(header.size(), lines.size());
		// With rate "10" only every second frame is logged: frames 1, 3, 5, and so on give rows 1,
		// 2, 3, so there are frames.size() / 2 rows.
		assertEquals(frames.size() / 2, rows.size());
		for (int k = 1; k <= rows.size(); k++) {
			Integer[] f = BtApp.hexStringToIntArray(frames.get(2 * k - 1));
			// Row k starts with k tenths of a second, e.g. k = 12 gives "0:0:1.2", then frame
			// values 4 to 31 and three trailing 0.0 fields.
			StringBuilder want = new StringBuilder("0:0:" + k / 10 + "." + k % 10);
			for (int i = 4; i <= 31; i++)
				want.append(',').append(f[i]);
			assertEquals(want.append(",0.0,0.0,0.0").toString(), rows.get(k - 1));
		}
		// Stopping a recording ends with a dialog about the data folder's size.
		Ui.waitForDialog("TuneBossData Folder Size");
	}

	private static Location fix(double lat, double lon, float metresPerSecond) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(metresPerSecond);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void gpsShowsThePositionAndTheTopSpeedWithItsRpm() {
		settings(true, false, false, "20");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		start(1);
		// Robolectric records the started GPS service without running it, so it is created by hand
		// before a fix is simulated.
		assertEquals(GPSLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Robolectric.buildService(GPSLocationService.class).create();
		// 20 m/s is 72 km/h (20 * 3.6), shown with the rpm of the frame current at that moment.
		shadowOf(lm).simulateLocation(fix(3.139, 101.687, 20f));
		int seen = frames.size();
		Ui.waitFor("a frame after the fix", () -> frames.size() > seen + 1);
		assertEquals("3.139", text(R.id.latView));
		assertEquals("101.687", text(R.id.longView));
		assertEquals("72.0km/h @ 1500 rpm", text(R.id.topSpeed));
		// slower and at more rpm: the top speed and its rpm stay
		unit.tps = 255;
		shadowOf(lm).simulateLocation(fix(3.140, 101.688, 10f));
		Ui.waitFor("rpm up", () -> frames.size() > seen + 10);
		// Latitude prints without trailing zeros: 3.140 shows as "3.14".
		assertEquals("3.14", text(R.id.latView));
		assertEquals("72.0km/h @ 1500 rpm", text(R.id.topSpeed));
	}

	@Test
	public void vehicleDownNotClearedTextsTheContacts() {
		settings(false, false, true, "20");
		start(1);
		vehicleDown();
		// the popup as it shows, 5 s after the alert, before its own countdown ticks
		while (Ui.dialog() == null || !"Vehicle Down Alert Activated".equals(Ui.title(Ui.dialog())))
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("Vehicle Down Sensor Triggered. Please press clear within 5 seconds", String.valueOf(shadowOf(Ui.dialog()).getMessage()));
		// Once the 5 s window passes uncleared, smsCount reaches 3 and the last text goes to the
		// third contact with the stored message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals(3, BtApp.smsCount);
		assertEquals("0133", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Bike down", sms.getLastSentTextMessageParams().getText());
	}

	@Test
	public void vehicleDownClearedTextsNoOne() {
		settings(false, false, true, "20");
		start(1);
		vehicleDown();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The positive button clears the alert; 15 more seconds pass and no SMS is sent.
		Ui.press(Ui.waitForDialog("Vehicle Down Alert Activated"), AlertDialog.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(0, BtApp.smsCount);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	/** The vehicle falls and is picked up again; one alert is counting down. */
	private void vehicleDown() {
		// Bit 0x08 of faults33 raises the alert and enables eb4; clearing it lets the page see the
		// vehicle upright again.
		unit.faults33 = 0x08;
		Ui.waitFor("alert", () -> BtApp.popUpAlertCount == 1);
		assertTrue(page.findViewById(R.id.eb4).isEnabled());
		unit.faults33 = 0;
		Ui.waitFor("vehicle up", () -> !page.findViewById(R.id.eb4).isEnabled());
	}

	@Test
	public void leavingPostsTheWarningAndALostLinkReconnects() throws Exception {
		settings(false, false, false, "20");
		start(1);
		// Pausing while the stream runs must post exactly one warning notification.
		controller.pause();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Warning: TuneBoss Diagnostics signal is still running",
				String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
		controller.resume();
		// With the page resumed, the dropped link is restored and the stream restarted with no
		// user action; battery 118 showing as "11.8" proves that fresh frames arrive.
		unit.dropLink();
		Ui.waitFor("stream restarted", () -> unit.isStreaming());
		int seen = frames.size();
		unit.battery = 118;
		Ui.waitFor("new frames", () -> frames.size() > seen + 1 && "11.8".equals(text(R.id.digDisp1)));
		assertTrue(BtApp.connStatusFlag);
		assertEquals("STOP", text(R.id.unlockingBtn));
	}

	@Test
	public void aPageOpenedFromItsNotificationGoesBackToTheMenu() throws Exception {
		settings(false, false, false, "20");
		start(1);
		String status = page.getActionBar().getSubtitle().toString();
		// The page is destroyed mid-stream, then rebuilt from the notification's content intent,
		// as a tap on it would.
		controller.pause().stop().destroy(); // the system drops the page while it streams
		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		page = Robolectric.buildActivity(DiagnosticsPage.class, shadowOf(posted.contentIntent).getSavedIntent()).setup().get();
		stop();
		page.findViewById(R.id.btmenu1).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(MenuPage.class.getName(), next.getComponent().getClassName());
		// The menu must receive the status the streaming page had in its subtitle.
		assertEquals(status, next.getStringExtra("actionBarStatus"));
	}

	@Test
	public void aResizedGaugeRedrawsEverySpeedLabel() {
		CircularGaugePanel gauge = (CircularGaugePanel) page.findViewById(R.id.circularGaugePanel1);
		gauge.layout(0, 0, 300, 300);
		final int[] labels = { 0 };
		// The paint is swapped for a subclass that counts setTextAlign calls, so the labels drawn
		// in the next layout can be counted.
		ReflectionHelpers.setField(gauge, "textSpeedPaint", new Paint((Paint) ReflectionHelpers.getField(gauge, "textSpeedPaint")) {
			@Override
			public void setTextAlign(Align align) {
				labels[0]++; // once per label drawn
				super.setTextAlign(align);
			}
		});
		// Resizing from 300 to 200 square triggers the redraw that is counted.
		gauge.layout(0, 0, 200, 200);
		assertEquals(11, labels[0]); // 0 to 200 in steps of 20
	}

	@Test
	public void aFailedReconnectGoesBackToTheMainPage() throws Exception {
		settings(false, false, false, "20");
		start(1);
		// The unit refuses the automatic reconnect, so the page gives up: it finishes, starts the
		// main page and shows a toast.
		unit.refuseConnect();
		Ui.waitFor("main page", () -> page.isFinishing());
		assertEquals(BluetoothChat.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Auto Reconnection Attempt Failed", ShadowToast.getTextOfLatestToast());
		assertFalse(BtApp.connStatusFlag);
	}

	@Test
	public void stopOffersTheCaptureAndYesSavesIt() throws Exception {
		settings(false, false, false, "20");
		start(1);
		stop();
		// The negative button is the one that saves; the PNG signature's bytes 1 to 3 read "PNG".
		Ui.press(Ui.waitForDialog("Screen Capture"), AlertDialog.BUTTON_NEGATIVE);
		File[] shots = new File(Environment.getExternalStorageDirectory(), "TuneBossData/Images").listFiles();
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName().matches("diagnosticsCapture_.*\\.png"));
		byte[] png = Files.readAllBytes(shots[0].toPath());
		assertEquals("PNG", new String(Arrays.copyOfRange(png, 1, 4), "ISO-8859-1"));
		assertFalse(ShadowToast.showedToast("Screen capture not saved"));
	}
}
