/*
 * Acts as the hub between the pages and the link. Pages call the public send methods; these build
 * a command letter plus arguments and hand them to BluetoothChatService. The main-looper Handler
 * turns the service's messages back into "STATUS" broadcasts. Almost all state is static and
 * shared by every page, including frontPage (set by the resume/pause hooks) and
 * currentRequesterPage, which together decide where events and replies go. Patch writes and the
 * table read advance one request per accepted reply inside onUnitMessage. Stream frames also feed
 * the top-speed record, the log file and the SMS alert countdown.
 */
package com.calmevex.tuneboss.manager;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The application: holds the Bluetooth link to the TuneBoss unit and the session state the pages
 * share. Requests go out as one length byte and the message; each reply is broadcast to the page
 * that asked (currentRequesterPage), link events to the page in front, both as a String[4]
 * "STATUS" extra.
 */
public class BtApp extends Application {
	private static final String TAG = "BtApp";

	// Pages
	public static final int DEFAULT = 0;
	public static final int MAIN_PAGE = 1;
	public static final int MENU_PAGE = 2;
	public static final int USER_INFO_PAGE = 3;
	public static final int CHANGEPWD_PAGE = 4;
	public static final int REGISTER_PAGE = 5;
	public static final int DIAG_PAGE = 6;
	public static final int TPSCAL_PAGE = 7;
	public static final int BACKUP_PAGE = 8;
	public static final int INSTALLPATCH_PAGE = 9;
	public static final int QUICKSHIFTER_PAGE = 10;
	public static final int RPMADJUST_PAGE = 11;
	public static final int SHIFTADJUST_PAGE = 12;
	public static final int STAYTUNED_PAGE = 13;
	public static final int TUNE2_PAGE = 14;

	// Stream requests
	public static final int APP_MON_STOP = 0;
	public static final int APP_MON_START = 1;

	/**
	 * Replies and stream frames are broadcast to this page. Nothing here assigns it, so while it
	 * is DEFAULT, actionOf returns null and those broadcasts are dropped.
	 */
	public static int currentRequesterPage = DEFAULT;
	/**
	 * Any Paused hook resets this to DEFAULT, whichever page paused, so link events are only
	 * broadcast while a hooked page is resumed.
	 */
	private static int frontPage = DEFAULT;

	/**
	 * Stays null until establishBluetoothService runs. send() checks for null, but the get, start,
	 * stop and connect wrappers do not.
	 */
	public static BluetoothChatService mChatService = null;
	/**
	 * Set in onCreate; getContext depends on it.
	 */
	private static BtApp sInstance;

	// Unit info, filled by the pages' saveUserInfo
	public static byte[] usernameByteArray = new byte[16];
	public static String username, progDate, firstUseDate, firstFlashDate, uniqueId;
	public static int UIflashWriteCount, UIswitchToggleCount;
	public static int[] UIprogrammingDate = new int[4];
	public static int[] UIfirstUseDate = new int[4];
	public static int[] UIfirstFlashDate = new int[4];
	public static int[] UIuniqueID = new int[16];
	public static int FW_Version, HW_Version, Bike_Manufacturer, Bike_Model, Upgrade_RPM_Max,
			Upgrade_Shift_Auto, Upgrade_Log_Immo, Upgrade_Future12;

	// Session
	public static String appVersion = "";
	public static String sessionActivePassword = "";
	public static boolean isSessionOnSavedDevice = false;

	// Diagnostics
	public static boolean connStatusFlag = false;
	public static boolean doUseGPS = false;
	public static boolean doWriteFile = false;
	public static boolean doSendAlertSms = false;
	/**
	 * One stream frame in every writeCycleCountLimit frames is logged; a limit of 1 logs each
	 * frame.
	 */
	public static int writeCycleCount = 0;
	public static int writeCycleCountLimit = 1;
	public static double btAppLat, btAppLong, btAppSpeed;
	public static double btAppTopSpeedVal;
	public static int btAppTopSpeedRPM;
	public static File logFile;
	public static int logHour, logMinute, logSecond, logDecSecond;
	/**
	 * Null or blank entries get no SMS.
	 */
	public static String[] phonelist = new String[3];
	public static String phoneMsg = "";
	/**
	 * The alert countdown length in seconds, kept as text; alertSeconds falls back to 10 when it
	 * does not parse.
	 */
	public static String phonedelay = "10";
	public static int smsCount, popUpAlertCount;
	public static CountDownTimer countDownTimer;
	/**
	 * SystemClock.elapsedRealtime() time at which the running countdown ends, or 0 when none runs.
	 * No new alert starts before then.
	 */
	private static long alertEndsAt = 0;
	/**
	 * Counts every frame seen while logging, including frames that are skipped, so log timestamps
	 * keep real time.
	 */
	private static int logFrames = 0;

	// Channels of the log file header: name, type, display max and min
	private static final String[] LOG_CHANNELS = {
			"EngineLoad", "EngineLoad", "100,0", "EngineRpm", "EngineRpm", "16,0", "EnvironmentPressure", "Barometric", "100,0",
			"BattVoltage", "BattVoltage", "14,0", "FuelStartAngle", "Percentage", "30,-30", "FuelPulseWidth", "Boolean", "1,0",
			"SparkAngleOutput", "mSec", "25,0", "CrankSyncLossCounter", "Degree", "100,-100", "SparkPulseWidth", "count", "100,0",
			"FuelEndAngle", "count", "2,1", "ManifoldAirPressure", "Percentage", "100,0", "CrankState", "count", "20,0",
			"EngineTemperature", "count", "20,0", "IntakeAirTemperature", "count", "20,0", "TpsPercent", "count", "20,0",
			"ManifoldAirPressure", "count", "20,0", "AirFuelRatio", "count", "20,0", "MapLoAverage", "count", "20,0",
			"MapHiAverage", "count", "20,0", "BaroDynamic", "count", "20,0", "ThrottleState", "count", "20,0",
			"RPMState", "count", "20,0", "UMState", "count", "20,0", "ErrorState1", "count", "20,0",
			"ErrorState2", "count", "20,0", "Byte29", "count", "20,0", "Byte30", "count", "20,0",
			"Byte31", "count", "20,0", "GPSLatitude", "count", "20,0", "GPSLongitude", "count", "20,0",
			"GPSSpeed", "count", "20,0" };
	// The byte channels are frame bytes 4 to 31; the last three are the GPS values
	private static final int LOG_FIRST_BYTE = 4, LOG_BYTE_CHANNELS = 28;

	// Link and sequences
	private static String connectedDeviceName = "";
	/**
	 * Remembered for the single automatic reconnect after a lost link.
	 */
	private static BluetoothDevice lastDevice;
	/**
	 * Set by sendStream; stream frames are dropped while it is false.
	 */
	private static boolean streaming = false;
	/**
	 * True during an automatic reconnect, so the next device-name message reports "FOUNDCONN"
	 * instead of the normal title.
	 */
	private static boolean reconnecting = false;
	/**
	 * The three lists run in parallel: index i is one packet's address, length and bytes, and
	 * patchLens.size() is the packet count.
	 */
	private static List<Byte[]> patchAddrs;
	private static List<Integer> patchLens;
	private static List<Byte[]> patchDatas;
	/**
	 * -1 when idle; otherwise the index of the packet whose reply is awaited.
	 */
	private static int patchIndex = -1;
	private static int tableReadIndex = -1;
	private static StringBuilder tableData;
	public static String allTableDataString = "";
	/**
	 * The ten 128-byte blocks start at 0x4000, 0x4080, and so on up to 0x4480 (0x4000 + 9 × 128).
	 */
	private static final int TABLE_READ_START = 0x4000, TABLE_READ_COUNT = 10, TABLE_READ_LEN = 128;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	/**
	 * Fails if called before onCreate has set sInstance.
	 */
	public static Context getContext() {
		return sInstance.getApplicationContext();
	}

	// Front page hooks
	public static void bluetoothChatActivityResumed() { frontPage = MAIN_PAGE; }
	public static void bluetoothChatActivityPaused() { frontPage = DEFAULT; }
	public static void menuPageActivityResumed() { frontPage = MENU_PAGE; }
	public static void menuPageActivityPaused() { frontPage = DEFAULT; }
	public static void userInfoPageActivityResumed() { frontPage = USER_INFO_PAGE; }
	public static void userInfoPageActivityPaused() { frontPage = DEFAULT; }
	public static void changePageActivityResumed() { frontPage = CHANGEPWD_PAGE; }
	public static void changePageActivityPaused() { frontPage = DEFAULT; }
	public static void registerPageActivityResumed() { frontPage = REGISTER_PAGE; }
	public static void registerPageActivityPaused() { frontPage = DEFAULT; }
	public static void diagPageActivityResumed() { frontPage = DIAG_PAGE; }
	public static void diagPageActivityPaused() { frontPage = DEFAULT; }
	public static void tpsCalPageActivityResumed() { frontPage = TPSCAL_PAGE; }
	public static void tpsCalPageActivityPaused() { frontPage = DEFAULT; }
	public static void installPatchPageActivityResumed() { frontPage = INSTALLPATCH_PAGE; }
	public static void installPatchPageActivityPaused() { frontPage = DEFAULT; }
	public static void quickshifterPageActivityResumed() { frontPage = QUICKSHIFTER_PAGE; }
	public static void quickshifterPageActivityPaused() { frontPage = DEFAULT; }
	public static void rpmAdjustPageActivityResumed() { frontPage = RPMADJUST_PAGE; }
	public static void rpmAdjustPageActivityPaused() { frontPage = DEFAULT; }
	public static void shiftAdjustPageActivityResumed() { frontPage = SHIFTADJUST_PAGE; }
	public static void shiftAdjustPageActivityPaused() { frontPage = DEFAULT; }
	public static void stayTunedPageActivityResumed() { frontPage = STAYTUNED_PAGE; }
	public static void stayTunedPageActivityPaused() { frontPage = DEFAULT; }
	public static void tuningPage2ActivityResumed() { frontPage = TUNE2_PAGE; }
	public static void tuningPage2ActivityPaused() { frontPage = DEFAULT; }

	/**
	 * BACKUP_PAGE shares the install-patch action. DEFAULT and unknown pages give null, which
	 * means no broadcast.
	 */
	private static String actionOf(int page) {
		switch (page) {
		case MAIN_PAGE: return "BTCHAT_ACTIVITY_ACTION";
		case MENU_PAGE: return "MENUPAGE_ACTIVITY_ACTION";
		case USER_INFO_PAGE: return "USERINFOPAGE_ACTIVITY_ACTION";
		case CHANGEPWD_PAGE: return "CHANGEPWDPAGE_ACTIVITY_ACTION";
		case REGISTER_PAGE: return "REGISTERPAGE_ACTIVITY_ACTION";
		case DIAG_PAGE: return "DIAGPAGE_ACTIVITY_ACTION";
		case TPSCAL_PAGE: return "TPSCALPAGE_ACTIVITY_ACTION";
		case BACKUP_PAGE:
		case INSTALLPATCH_PAGE: return "INSTALLPATCHPAGE_ACTIVITY_ACTION";
		case QUICKSHIFTER_PAGE: return "QUICKSHIFTER_ACTIVITY_ACTION";
		case RPMADJUST_PAGE: return "RPMADJUSTPAGE_ACTIVITY_ACTION";
		case SHIFTADJUST_PAGE: return "SHIFTADJUSTPAGE_ACTIVITY_ACTION";
		case STAYTUNED_PAGE: return "STAYTUNEDPAGE_ACTIVITY_ACTION";
		case TUNE2_PAGE: return "TUNEPAGE2_ACTIVITY_ACTION";
		default: return null;
		}
	}

	/**
	 * For link events, s0 is "1" when connected and "2" otherwise, with the text in s1. For
	 * replies, s0 is "0", s2 is "2" (accepted) or "3" (refused), and s3 is the reply in hex.
	 * setPackage keeps the broadcast inside this app.
	 */
	private Intent statusIntent(int page, String s0, String s1, String s2, String s3) {
		String action = actionOf(page);
		if (action == null)
			return null;
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra("STATUS", new String[] { s0, s1, s2, s3 });
		return intent;
	}

	private void broadcast(int page, String s0, String s1, String s2, String s3) {
		Intent intent = statusIntent(page, s0, s1, s2, s3);
		if (intent != null)
			sendBroadcast(intent);
	}

	// Link

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The main looper runs these cases, so broadcasts and the automatic reconnect happen
			// on the main thread.
			switch (msg.what) {
			case BluetoothChatService.MESSAGE_STATE_CHANGE:
				// Only CONNECTING is broadcast from state changes. The title goes out as the
				// resource id in decimal text, not the resolved string.
				if (msg.arg1 == BluetoothChatService.STATE_CONNECTING)
					broadcast(frontPage, "2", String.valueOf(R.string.title_connecting), "0", "");
				break;
			case BluetoothChatService.MESSAGE_DEVICE_NAME:
				connectedDeviceName = (String) msg.obj;
				String text = reconnecting ? "FOUNDCONN" : getString(R.string.title_connected_to, connectedDeviceName);
				reconnecting = false;
				broadcast(frontPage, "1", text, "0", "");
				break;
			case BluetoothChatService.MESSAGE_CONN_FAILED:
				reconnecting = false;
				broadcast(frontPage, "2", "FAILEDCONN", "0", "");
				break;
			case BluetoothChatService.MESSAGE_CONN_LOST:
				// Clearing the sequences stops a later reply from being taken as a step of a
				// sequence begun on the old link.
				streaming = false;
				patchIndex = -1;
				tableReadIndex = -1;
				// A link lost while diagnostics stream is tried once more on the same unit
				if (frontPage == DIAG_PAGE && connStatusFlag && lastDevice != null) {
					// The retry always uses a secure socket. Success then reports "FOUNDCONN";
					// failure reaches MESSAGE_CONN_FAILED, which clears reconnecting and reports
					// "FAILEDCONN".
					reconnecting = true;
					mChatService.connect(lastDevice, true);
				} else {
					broadcast(frontPage, "2", "LOSTCONN", "0", "");
				}
				break;
			case BluetoothChatService.MESSAGE_READ:
				onUnitMessage((byte[]) msg.obj);
				break;
			}
		}
	};

	/**
	 * Must run before the other service wrappers. Calling it again replaces mChatService with a
	 * new service on the same handler.
	 */
	public void establishBluetoothService() {
		mChatService = new BluetoothChatService(mHandler);
	}

	public int getStateFromBluetoothService() {
		return mChatService.getState();
	}

	public void startBluetoothService() {
		mChatService.start();
	}

	public void stopBluetoothService() {
		mChatService.stop();
	}

	/**
	 * Clearing reconnecting makes a manual connect report the normal connected title.
	 */
	public void connectBluetoothService(BluetoothDevice device, boolean secure) {
		lastDevice = device;
		reconnecting = false;
		mChatService.connect(device, secure);
	}

	/**
	 * A message is dropped without notice when there is no service, and also inside the service
	 * when it is not connected.
	 */
	private void send(byte... payload) {
		if (mChatService != null)
			mChatService.write(payload);
	}

	/**
	 * Uses the platform default charset. For example, ('P', "ab") gives {0x50, 0x61, 0x62}, which
	 * goes out on the link as {0x03, 0x50, 0x61, 0x62}.
	 */
	private static byte[] ascii(char cmd, String text) {
		byte[] t = text.getBytes();
		byte[] out = new byte[t.length + 1];
		out[0] = (byte) cmd;
		System.arraycopy(t, 0, out, 1, t.length);
		return out;
	}

	// Requests

	public void sendPassword(String pwd) {
		send(ascii('P', pwd));
	}

	public void sendChangePassword(String pwd) {
		send(ascii('C', pwd));
	}

	public void sendReadInfoRequest() {
		send((byte) 'I');
	}

	public void sendFlashWrite() {
		send((byte) 'F');
	}

	/**
	 * Each argument keeps only its low byte.
	 */
	public void updateFirstUseSettings(int f0, int f1, int f2, int f3) {
		send((byte) 'U', (byte) f0, (byte) f1, (byte) f2, (byte) f3);
	}

	public void sendStream(int onOff, int mode) {
		// Set before the request goes out, so frames that arrive right after are accepted;
		// APP_MON_STOP clears it.
		streaming = onOff == APP_MON_START;
		send((byte) 'M', (byte) onOff, (byte) mode);
	}

	public void sendReadTable(byte[] addr, byte n) {
		// The address bytes go in the order given, and n as given. The table read passes 127 for a
		// 128-byte block.
		send((byte) 'R', addr[0], addr[1], n);
	}

	/**
	 * Layout is 'W', a0, a1, count − 1, then the data. sendTpsCalWrite's two bytes give {'W',
	 * 0x0E, 0x07, 0x01, min, max}. Empty data would put 0xFF in the count byte.
	 */
	private void sendWrite(byte a0, byte a1, byte[] data) {
		byte[] out = new byte[data.length + 4];
		out[0] = 'W';
		out[1] = a0;
		out[2] = a1;
		out[3] = (byte) (data.length - 1);
		System.arraycopy(data, 0, out, 4, data.length);
		send(out);
	}

	public void sendWriteTable(byte[] addr, byte n, Byte[] data) {
		// Copies n + 1 bytes, reading n as unsigned; for example, n = 0x7F copies 128. data must
		// hold at least that many non-null Bytes.
		byte[] d = new byte[(n & 0xFF) + 1];
		for (int i = 0; i < d.length; i++)
			d[i] = data[i];
		sendWrite(addr[0], addr[1], d);
	}

	public void sendNewRpmLimit(int value, byte[] addr, int b2, int b3) {
		// The two middle bytes are value and value − 1; for example, 0x90 gives 0x90, 0x8F.
		sendWrite(addr[0], addr[1], new byte[] { (byte) value, (byte) (value - 1), (byte) b2, (byte) b3 });
	}

	public void sendNewShiftLightStart(int rpm, byte[] addr, int b0, int b3) {
		sendWrite(addr[0], addr[1], new byte[] { (byte) b0, (byte) rpm, (byte) (rpm - 1), (byte) b3 });
	}

	public void sendShiftLightNewStateReq(byte[] addr, int b0, int b1, int b2, int state) {
		sendWrite(addr[0], addr[1], new byte[] { (byte) b0, (byte) b1, (byte) b2, (byte) state });
	}

	public void sendQsNewStateReq(byte[] addr, int b0, int b1, int b2, int b3, int b4, int b5, int b6, int b7) {
		sendWrite(addr[0], addr[1], new byte[] { (byte) b0, (byte) b1, (byte) b2, (byte) b3,
				(byte) b4, (byte) b5, (byte) b6, (byte) b7 });
	}

	public void sendStayTunedNewStateReq(int b0, int state, byte[] addr, int b2, int b3) {
		sendWrite(addr[0], addr[1], new byte[] { (byte) b0, (byte) state, (byte) b2, (byte) b3 });
	}

	public void sendTpsCalWrite(int min, int max) {
		sendWrite((byte) 0x0E, (byte) 0x07, new byte[] { (byte) min, (byte) max });
	}

	/** Writes each packet in turn; addresses come as {high, low} and go out low byte first. */
	public void startPatchWriteSeq(List<Byte[]> addrs, List<Integer> lens, List<Byte[]> datas) {
		patchAddrs = addrs;
		patchLens = lens;
		patchDatas = datas;
		// The lists are held, not copied, and the first packet is sent at once, so they must be
		// non-empty and left unchanged until the sequence ends.
		patchIndex = 0;
		sendPatchPacket();
	}

	private void sendPatchPacket() {
		Byte[] addr = patchAddrs.get(patchIndex);
		Byte[] data = patchDatas.get(patchIndex);
		// Copies patchLens.get(i) bytes, so each data array must be at least that long.
		byte[] d = new byte[patchLens.get(patchIndex)];
		for (int i = 0; i < d.length; i++)
			d[i] = data[i];
		sendWrite(addr[1], addr[0], d);
	}

	/** Reads the ten blocks of the map; allTableDataString holds them all by the tenth reply. */
	public void startTableReadSeq() {
		tableReadIndex = 0;
		tableData = new StringBuilder();
		sendTableRead();
	}

	private void sendTableRead() {
		// Index 1 gives 0x4080, sent low byte first as {0x80, 0x40} with count 127.
		int addr = TABLE_READ_START + tableReadIndex * TABLE_READ_LEN;
		sendReadTable(new byte[] { (byte) addr, (byte) (addr >> 8) }, (byte) (TABLE_READ_LEN - 1));
	}

	// Replies

	private void onUnitMessage(byte[] m) {
		String hex = toHex(m, 0, m.length);
		// Stream frames (0x70, 0x00) never touch the sequences; they are dropped unless streaming.
		if (m.length >= 2 && m[0] == 0x70 && m[1] == 0) {
			if (streaming)
				onStreamFrame(m, hex);
			return;
		}
		// A refusal ends a running sequence
		if ((patchIndex >= 0 || tableReadIndex >= 0) && m[0] != 0x51) {
			// A running sequence treats any first byte other than 0x51 as a refusal. Both
			// sequences stop and the page gets "3".
			patchIndex = tableReadIndex = -1;
			broadcast(currentRequesterPage, "0", "", "3", hex);
			return;
		}
		if (patchIndex >= 0) {
			// With three packets, replies 1 and 2 send packets 1 and 2; reply 3 makes the index 3,
			// equal to the size, so the sequence ends.
			patchIndex++;
			if (patchIndex < patchLens.size())
				sendPatchPacket();
			else
				patchIndex = -1;
		} else if (tableReadIndex >= 0) {
			// The first four bytes of each reply are dropped. A reply of 4 + 128 bytes adds 256
			// hex characters, so ten such replies give 2560.
			tableData.append(toHex(m, 4, m.length));
			tableReadIndex++;
			if (tableReadIndex < TABLE_READ_COUNT) {
				sendTableRead();
			} else {
				tableReadIndex = -1;
				allTableDataString = tableData.toString();
			}
		}
		// Accepted replies and replies outside any sequence all reach the requester with "2".
		broadcast(currentRequesterPage, "0", "", "2", hex);
	}

	private void onStreamFrame(byte[] m, String hex) {
		// The intent is built first so the alert extras can be added before it is sent.
		Intent intent = statusIntent(currentRequesterPage, "0", "", "2", hex);
		if (doUseGPS && btAppSpeed > btAppTopSpeedVal) {
			btAppTopSpeedVal = btAppSpeed;
			// The RPM stored is frame byte 5 as read, unsigned.
			btAppTopSpeedRPM = m[5] & 0xFF;
		}
		if (doWriteFile && logFile != null) {
			logFrames++;
			// With a limit of 5, frames 5, 10, 15 and so on are written, while logFrames counts
			// every frame.
			if (++writeCycleCount >= writeCycleCountLimit) {
				writeCycleCount = 0;
				writeLogLine(m);
			}
		}
		// An alert starts when bit 0x08 of frame byte 33 is set and no countdown is running.
		if (doSendAlertSms && m.length > 33 && (m[33] & 0x08) != 0 && SystemClock.elapsedRealtime() >= alertEndsAt) {
			startAlert();
			if (intent != null) {
				intent.putExtra("ALERTON", true);
				// With the default delay "10", the popup timeout is 6 seconds.
				intent.putExtra("SECPOPUPTIMEOUT", (long) alertSeconds() - 4);
			}
		}
		if (intent != null)
			sendBroadcast(intent);
	}

	private static int alertSeconds() {
		try {
			return Integer.parseInt(phonedelay.trim());
		} catch (NumberFormatException e) {
			return 10;
		}
	}

	/** Counts the vehicle-down alert down; unless the page cancels it, the SMS goes out. */
	private void startAlert() {
		// Setting alertEndsAt first keeps the flagged frames that follow from starting overlapping
		// countdowns. A delay of 10 gives 10000 ms.
		popUpAlertCount++;
		long ms = alertSeconds() * 1000L;
		alertEndsAt = SystemClock.elapsedRealtime() + ms;
		countDownTimer = new CountDownTimer(ms, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Clearing this lets the next flagged frame alert at once. A timer cancelled from
				// outside never reaches here, so new alerts then wait until the old end time
				// passes.
				alertEndsAt = 0;
				// Sends one SMS per non-blank number; smsCount counts these sends.
				for (String number : phonelist) {
					if (number != null && number.trim().length() > 0) {
						SmsManager.getDefault().sendTextMessage(number.trim(), null, phoneMsg, null, null);
						smsCount++;
					}
				}
			}
		};
		countDownTimer.start();
	}

	// Log file

	public void setupLogFileBtApp(int year, int month, int day, int hour, int minute, int second) {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TuneBossData");
		if (!dir.exists())
			dir.mkdirs();
		// Numbers are not zero-padded: month 3, day 7, hour 9, minute 5 and second 2 give
		// "…-3-7_9h5m2s.tbd".
		logFile = new File(dir, "log_" + year + "-" + month + "-" + day + "_" + hour + "h" + minute + "m" + second + "s" + ".tbd");
		// Resetting the count makes the first logged line's timestamp start from zero.
		logFrames = 0;
		StringBuilder header = new StringBuilder();
		// An empty line inverts to just "\r\n", so the header opens with a bare line break.
		header.append(invertLine(""));
		for (int i = 0; i < LOG_CHANNELS.length; i += 3) {
			// as setupLogFile writes it: "Channel :FuelPulseWidth" has no space after the colon
			header.append(invertLine((LOG_CHANNELS[i].equals("FuelPulseWidth") ? "Channel :" : "Channel : ") + LOG_CHANNELS[i]));
			header.append(invertLine("Type : " + LOG_CHANNELS[i + 1]));
			header.append(invertLine("DisplayMaxMin : " + LOG_CHANNELS[i + 2]));
		}
		header.append(invertLine("Log : 20101010 10:10:10"));
		appendToLog(header.toString());
	}

	private void writeLogLine(byte[] m) {
		// Frames come 20 a second, so the elapsed time grows by 50 ms a frame
		long ms = logFrames * 50L;
		// For example, logFrames 1234 gives 61700 ms, written unpadded as "0:1:1.7".
		logHour = (int) (ms / 3600000);
		logMinute = (int) (ms / 60000 % 60);
		logSecond = (int) (ms / 1000 % 60);
		logDecSecond = (int) (ms / 100 % 10);
		StringBuilder line = new StringBuilder();
		line.append(logHour).append(':').append(logMinute).append(':').append(logSecond).append('.').append(logDecSecond);
		for (int i = 0; i < LOG_BYTE_CHANNELS; i++)
			line.append(',').append(LOG_FIRST_BYTE + i < m.length ? m[LOG_FIRST_BYTE + i] & 0xFF : 0);
		line.append(',').append(btAppLat).append(',').append(btAppLong).append(',').append(btAppSpeed);
		appendToLog(invertLine(line.toString()));
	}

	/** A line of the log: each byte inverted, then "\r\n"; kept as ISO-8859-1 chars. */
	private static String invertLine(String text) {
		// Each byte from the default charset is XORed with 0xFF; for example, 'A' (0x41) becomes
		// 0xBE. The char is later written back as that single byte by ISO-8859-1. The trailing
		// "\r\n" is not inverted.
		byte[] b = text.getBytes();
		StringBuilder out = new StringBuilder();
		for (byte x : b)
			out.append((char) (~x & 0xFF));
		return out.append("\r\n").toString();
	}

	private void appendToLog(String latin1) {
		try {
			// Each call opens the file in append mode and closes it again. A failure is only
			// logged, and that text is lost.
			FileOutputStream out = new FileOutputStream(logFile, true);
			out.write(latin1.getBytes("ISO-8859-1"));
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "log write failed", e);
		}
	}

	public void removeNotification() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
	}

	// Helpers

	private static String toHex(byte[] b, int from, int to) {
		// from is inclusive and to is exclusive; for example, {0x0A, 0xFF} gives "0AFF".
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++)
			sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}

	public static Byte[] hexStringToByteArray(String s) {
		// An odd trailing character is ignored, and a non-hex pair throws NumberFormatException.
		// For example, "0AFF" gives {10, -1}.
		Byte[] out = new Byte[s.length() / 2];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return out;
	}

	public static Integer[] hexStringToIntArray(String s) {
		// The same parsing, but values stay unsigned: "0AFF" gives {10, 255}.
		Integer[] out = new Integer[s.length() / 2];
		for (int i = 0; i < out.length; i++)
			out[i] = Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return out;
	}

	public String lookUpMaker(int make) {
		return make == 1 ? "Yamaha" : "Unknown";
	}

	/**
	 * Only make 1 with model 1 or 4 is known; every other pair gives "Unknown".
	 */
	public String lookUpModel(int make, int model) {
		if (make == 1 && model == 1)
			return "FZ150i 2008-2013";
		if (make == 1 && model == 4)
			return "YZF R15 2008-2013";
		return "Unknown";
	}
}
