/*
 * Drives the NetDevManager singleton through its public calls against a CameraDevice started on a
 * loopback port before each test. setUp resets the manager with initall and installs a message
 * callback that records connect and error events as strings, and await polls a condition for up to
 * 20 s while idling the main looper, where the manager's callbacks run. The device ID chooses the
 * transport: loopback host and port for TCP, a UID or a code with two dashes for the P2P
 * transports, whose endpoints come from p2p.<id> system properties. Helpers connect, wait for a
 * successful login and check the capability state, and AV and Search collect stream frames and
 * search results. tearDown disconnects every device and closes the camera.
 */
package com.vs98.tsapp.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.device.CameraDevice;
import com.vs98.tsapp.manager.NetDevManager.DevNode;
import com.vs98.tsapp.manager.tutk.CppStruct;
import com.vs98.tsapp.widget.PTZControl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** NetDevManager's public calls, as the app makes them, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetDevManagerTest {
	private static final String USER = "admin";
	private static final String PASS = "cam-pass";
	/**
	 * The loopback address as text, used both to build TCP device IDs and to check session info.
	 */
	private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

	/**
	 * The singleton lives across tests, which is why setUp calls initall and tearDown disconnects
	 * everything.
	 */
	private final NetDevManager mgr = NetDevManager.getInstance();
	/**
	 * A copy-on-write list, so the test thread can read it while callbacks append.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private CameraDevice camera;
	private int port;

	@Before
	public void setUp() throws Exception {
		camera = new CameraDevice(USER, PASS);
		// start() returns the port the camera listens on.
		port = camera.start();
		// Reset before the callback is set, so each test starts from an empty device list.
		mgr.initall();
		mgr.setMessageCB(new NetDevManager.CBOnMessage() {
			@Override public void onConnect(String devID, boolean succ) { events.add("connect " + devID + " " + succ); }
			@Override public void onError(String devID, String from, int errCode) { events.add("error " + devID + " " + errCode); }
		});
	}

	@After
	public void tearDown() {
		mgr.disconnectAll();
		camera.close();
	}

	private static void await(String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Checks the condition before the deadline, then idles the main looper so posted callbacks
		// run.
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Only adds the device; the login result arrives later through the callback.
	 */
	private String connect(String devID, String pass) {
		DevItem item = new DevItem();
		item.setDevID(devID);
		item.setUser(USER);
		item.setPass(pass);
		item.setDevName("cam");
		mgr.addDev(item);
		return devID;
	}

	private String online(String devID) throws InterruptedException {
		connect(devID, PASS);
		// The success event carries the same ID the device was added with.
		await("onConnect", () -> events.contains("connect " + devID + " true"));
		return devID;
	}

	private String tcpCamera() throws InterruptedException {
		return online(LOOPBACK + ":" + port);
	}

	private void assertReady(String devID, String session) {
		// Checks that login and the capability reply were applied: one channel, chat, PTZ and a
		// valid device.
		DevNode node = mgr.getNode(devID);
		assertTrue(mgr.devIsOk(devID));
		assertEquals(1, node.getmCapacityResp().suportChannelNum);
		assertTrue(node.isSuppChat() && node.isSuppPTZ() && node.isValidDevice());
		// The device's stored JSON holds the same model the capability reply gave.
		assertTrue(new String(node.getMyData()).contains("\"model\":\"" + node.getmCapacityResp().getModel() + "\""));
		// The session text shows the transport: the bare address for TCP, or the address with a
		// LAN or P2P prefix.
		assertEquals(session, mgr.getSessionInfo(devID));
	}

	private static CppStruct.STimeDay timeDay(LocalDateTime t) {
		CppStruct.STimeDay d = new CppStruct.STimeDay();
		d.year = (short) t.getYear();
		d.month = (byte) t.getMonthValue();
		d.day = (byte) t.getDayOfMonth();
		d.hour = (byte) t.getHour();
		d.minute = (byte) t.getMinute();
		d.second = (byte) t.getSecond();
		return d;
	}

	private static LocalDate date(CppStruct.STimeDay t) {
		return LocalDate.of(t.year, t.month, t.day);
	}

	/** Records what reaches CBOnAVData; video frames are checked against the camera's content rule. */
	private static class AV implements NetDevManager.CBOnAVData {
		final List<String> heads = new CopyOnWriteArrayList<>();
		final List<Long> stamps = new CopyOnWriteArrayList<>();
		volatile int keyFrames, badFrames;

		@Override
		public void onFrameData(byte[] frame, int size, int type, int flags, long ts) {
			// Only type 0 frames are counted and checked.
			if (type != 0) return;
			stamps.add(ts);
			if (flags == 1) keyFrames++;
			// For example, a frame stamped with low bits 80 gives n 2, so its bytes must be 2, 3,
			// 4 and so on.
			long n = (ts & 0xFFFFFFFFL) / 40;
			for (int i = 0; i < size; i++) {
				// A frame is counted bad once, at its first wrong byte.
				if (frame[i] != (byte) (n + i)) { badFrames++; return; }
			}
		}

		@Override
		public void onHeadFrame(int type, int fmt, int rate, int ch, int bits) {
			// Stored as type,fmt,rate,ch,bits strings so the tests can match whole heads with
			// contains.
			heads.add(type + "," + fmt + "," + rate + "," + ch + "," + bits);
		}
	}

	@Test
	public void connectsLogsInAndReadsCapabilityOverTcp() throws Exception {
		String dev = tcpCamera();
		assertReady(dev, LOOPBACK);
		// The camera counts one login for the first connect.
		assertEquals(1, camera.logins());

		mgr.reconnectAll(false);  // heartbeat
		await("heartbeat", () -> camera.heartbeats() == 1);
		mgr.reconnectAll(true);   // login again
		// The reconnect must log in a second time and report a second success.
		await("second login", () -> camera.logins() == 2 && events.stream().filter(e -> e.equals("connect " + dev + " true")).count() == 2);
		assertFalse(mgr.openAVStream(dev, 1, 0, new AV(), null));  // the second capability reply adds no channel

		// Deleting the device removes both the node and its session info.
		mgr.delDev(dev);
		assertFalse(mgr.devExist(dev));
		assertNull(mgr.getSessionInfo(dev));
	}

	@Test
	public void connectsOverTutkUid() throws Exception {
		String uid = "VSTKSIM0000000000001";
		// The UID's endpoint comes from its property, set before the device is added.
		System.setProperty("p2p." + uid, LOOPBACK + ":" + port);
		assertReady(online(uid), "LAN://" + LOOPBACK);
	}

	@Test
	public void connectsOverPpcsCode() throws Exception {
		String code = "VSTA-000001-ABCDE";
		System.setProperty("p2p." + code, LOOPBACK + ":" + port);
		assertReady(online(code), "P2P://" + LOOPBACK);
	}

	private static NetDev.CBNetEvent recorder(List<String> events) {
		return new NetDev.CBNetEvent() {
			// Records only connect and disconnect, the two events these checks need.
			@Override public void onConnect(String id, int remoteVer) { events.add("connect " + id); }
			@Override public void onDisconnect() { events.add("disconnect"); }
			@Override public void onRead(int msgCode, int msgCode1, byte[] body, int length) { }
			@Override public void onStreamRead(int msgType, int strmID, byte[] buffer, int bufSize, byte[] frame, int frameSize) { }
		};
	}

	@Test
	public void transportsConnectWithoutAutoReconnect_andKeepAnEarlyDisconnect() throws Exception {
		String[] ids = {LOOPBACK, "VSTKSIM0000000000002", "VSTA-000002-ABCDE"};
		// Only TCP takes a port from the caller; the P2P IDs get theirs from the properties.
		int[] ports = {port, 0, 0};
		System.setProperty("p2p." + ids[1], LOOPBACK + ":" + port);
		System.setProperty("p2p." + ids[2], LOOPBACK + ":" + port);
		NetDev[] once = {new NetDevTcp(), new NetDevTutk(), new NetDevSy()};
		NetDev[] early = {new NetDevTcp(), new NetDevTutk(), new NetDevSy()};
		List<String> connected = new CopyOnWriteArrayList<>();
		List<List<String>> left = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// A second connect on the same object is refused while the first is running.
			assertTrue(once[i].connect(ids[i], ports[i], false, recorder(connected)));
			assertFalse(once[i].connect(ids[i], ports[i], false, recorder(connected)));
			left.add(new CopyOnWriteArrayList<>());
			// Auto-reconnect is on and disconnect follows at once, so its thread may still open a
			// session after disconnect was called.
			early[i].connect(ids[i], ports[i], true, recorder(left.get(i)));
			early[i].disconnect();
		}
		await("three connections", () -> connected.size() == 3);
		// Gives the early threads time to finish whatever they started.
		Thread.sleep(1500);
		// a session the early thread opened just before disconnect() is closed again, never kept
		for (List<String> events : left)
			assertTrue(events.toString(), events.isEmpty() || events.get(events.size() - 1).equals("disconnect"));
		// Each idle connection reports exactly one disconnect.
		for (NetDev d : once) d.disconnect();
		await("idle connections closed", () -> connected.stream().filter("disconnect"::equals).count() == 3);
	}

	@Test
	public void unknownIdHasNoTransport() {
		// A code with one dash has no transport, so adding it gives a device that delDev can still
		// remove.
		connect("VSTA-000001", PASS);
		mgr.delDev("VSTA-000001");
		assertFalse(mgr.devExist("VSTA-000001"));
		// An ID that was never added is not ready.
		assertFalse(mgr.devIsOk("no-such-device"));
	}

	@Test
	public void wrongPasswordReachesOnError() throws Exception {
		String dev = connect(LOOPBACK + ":" + port, "wrong");
		// A wrong password reaches onError with ERR_QF_USER_PASSWORD.
		await("onError", () -> events.contains("error " + dev + " " + NetDevManager.ERR_QF_USER_PASSWORD));
		assertTrue(mgr.getNode(dev).isLoginFail());
		assertFalse(mgr.devIsOk(dev));
		// The node is marked as failed, and the camera counted no login.
		assertEquals(0, camera.logins());
	}

	@Test
	public void parseNetTellsTheThreeKinds() {
		// A VSTK UID is TUTK, a two-dash code is SY, a host with or without a port is VSS, and a
		// one-dash code is unknown.
		assertEquals(DevNode.NetType.DNT_P2P_TUTK, DevNode.parse_net("VSTKSIM0000000000001"));
		assertEquals(DevNode.NetType.DNT_P2P_SY, DevNode.parse_net("VSTA-000001-ABCDE"));
		assertEquals(DevNode.NetType.DNT_VSS, DevNode.parse_net(LOOPBACK + ":9800"));
		assertEquals(DevNode.NetType.DNT_VSS, DevNode.parse_net("camera.local"));
		assertEquals(DevNode.NetType.DNT_UNKNOW, DevNode.parse_net("VSTA-000001"));
	}

	@Test
	public void openStreamGivesHeadFramesAndRestoredKeyFrames() throws Exception {
		String dev = tcpCamera();
		AV av = new AV();
		// Channel 0, stream type 0.
		assertTrue(mgr.openAVStream(dev, 0, 0, av, null));
		// Waits for at least two key frames and more than twelve stamps, so a keyframe after the
		// first is seen too.
		await("frames", () -> av.keyFrames >= 2 && av.stamps.size() > 12);
		assertEquals(0, av.badFrames);
		// The video head and an 8 kHz mono 16-bit audio head both arrive.
		assertTrue(av.heads.contains("28,0,0,0,0"));
		assertTrue(av.heads.contains("0,983042,8000,1,16"));  // G.711 A-law, 8 kHz mono 16 bit
		// The rate is above zero once frames have arrived.
		assertTrue(mgr.getAVBps(dev, 0) > 0);

		mgr.closeAVStream(dev, 0);
		await("stream closed", () -> camera.openStreams() == 0);
		// The camera got one stream request, of type 0.
		assertEquals(Arrays.asList(0), camera.streamTypes());
	}

	@Test
	public void streamOfTheSecondChannel() throws Exception {
		// Set before login so the capability reply reports two channels.
		camera.channels(2);
		String dev = tcpCamera();
		AV av = new AV();
		assertTrue(mgr.openAVStream(dev, 1, 0, av, null));
		await("channel 1 frames", () -> av.keyFrames >= 2);
		assertEquals(0, av.badFrames);
		mgr.closeAVStream(dev, 1);
		await("stream closed", () -> camera.openStreams() == 0);
	}

	@Test
	public void audioHeadFrameFollowsFrameInfoFlags() throws Exception {
		String dev = tcpCamera();
		// In these cases bit 0 selects two channels, bit 1 16-bit samples, and the bits from 2 up
		// a rate index: 0 and 1 give 8000, 3 gives 16000, 8 gives 48000.
		int[][] cases = {  // flags -> rate, channels, bits
				{3 << 2 | 1 | 2, 16000, 2, 16}, {0, 8000, 1, 8}, {8 << 2 | 2, 48000, 1, 16}, {1 << 2 | 1, 8000, 2, 8}};
		for (int[] c : cases) {
			camera.audioFlags(c[0]);
			AV av = new AV();
			mgr.openAVStream(dev, 0, 0, av, null);
			// Waits for the audio head, whose type field is 0.
			await("audio head", () -> av.heads.stream().anyMatch(h -> h.startsWith("0,")));
			assertTrue(av.heads.contains("0,983042," + c[1] + "," + c[2] + "," + c[3]));
			mgr.closeAVStream(dev, 0);
			// Each case closes its stream before the next changes the flags.
			await("stream closed", () -> camera.openStreams() == 0);
			Thread.sleep(300);
		}
	}

	@Test
	public void talkStartsSendsAndStops() throws Exception {
		String dev = tcpCamera();
		List<String> talk = new CopyOnWriteArrayList<>();
		assertTrue(mgr.startTalk(dev, new NetDevManager.CBOnTalk() {
			@Override public void onTalkStart(boolean succ) { talk.add("start " + succ); }
			@Override public void onTalkStop() { talk.add("stop"); }
		}));
		await("talk start", () -> talk.contains("start true") && camera.talking());
		CppStruct.FrameInfo info = new CppStruct.FrameInfo();
		// A 16-byte FrameInfo with codec 138 and bit 1 set, padded by copyOf with 160 zero bytes
		// to 176 in all.
		info.codec_id = 138;
		info.flags = 1 << 1;
		byte[] data = Arrays.copyOf(CppStruct.toBuffer(info), 16 + 160);
		for (int i = 0; i < 3; i++) mgr.sendTalkData(dev, data);
		mgr.stopTalk(dev);
		await("talk stop", () -> talk.contains("stop") && !camera.talking());
		// Each of the three sends reached the camera as one talk frame.
		assertEquals(3, camera.talkFrames());
	}

	@Test
	public void configGetAndSetReachOnCfgMsg() throws Exception {
		String dev = tcpCamera();
		List<byte[]> replies = new CopyOnWriteArrayList<>();
		List<Integer> types = new CopyOnWriteArrayList<>();
		// Records each reply's type and body in arrival order.
		mgr.setConfigCB((devID, type, body) -> { types.add(type); replies.add(body); });
		CppStruct.SMsgAVIoctrlGetVideoModeReq get = new CppStruct.SMsgAVIoctrlGetVideoModeReq();
		CppStruct.SMsgAVIoctrlSetVideoModeReq set = new CppStruct.SMsgAVIoctrlSetVideoModeReq();
		set.mode = CppStruct.ENUM_VIDEO_MODE.AVIOCTRL_VIDEOMODE_FLIP_MIRROR;

		// Each request code is answered with the next code: 882 with 883 and 880 with 881.
		assertTrue(mgr.getConfig(dev, 882, CppStruct.toBuffer(get)));
		await("883", () -> types.size() == 1);
		assertTrue(mgr.setConfig(dev, 880, CppStruct.toBuffer(set)));
		await("881", () -> types.size() == 2);
		mgr.getConfig(dev, 882, CppStruct.toBuffer(get));
		await("883 again", () -> types.size() == 3);

		assertEquals(Arrays.asList(883, 881, 883), types);
		assertEquals(0, CppStruct.fromBuffer(replies.get(0), CppStruct.SMsgAVIoctrlGetVideoModeResp.class).mode);
		assertEquals(0, CppStruct.fromBuffer(replies.get(1), CppStruct.SMsgAVIoctrlSetVideoModeResp.class).result);
		// The first get reads mode 0, the set returns result 0, and the later get reads 3, the
		// value FLIP_MIRROR carries here.
		assertEquals(3, CppStruct.fromBuffer(replies.get(2), CppStruct.SMsgAVIoctrlGetVideoModeResp.class).mode);
	}

	@Test
	public void ptzSendsTheMappedControl() throws Exception {
		String dev = tcpCamera();
		// Up, left and stop reach the camera as 1, 3 and 0; the unmapped 99 sends nothing, so
		// three commands arrive.
		mgr.sendPTZCtrl(dev, 0, PTZControl.PTZ_TURN_UP, (byte) PTZControl.PTZ_SPEED, 0);
		mgr.sendPTZCtrl(dev, 0, 99, (byte) 0, 0);  // unmapped: nothing sent
		mgr.sendPTZCtrl(dev, 0, PTZControl.PTZ_TURN_LEFT, (byte) PTZControl.PTZ_SPEED, 0);
		mgr.sendPTZCtrl(dev, 0, PTZControl.PTZ_STOP, (byte) 0, 0);
		await("3 PTZ commands", () -> camera.ptzControls().size() == 3);
		assertEquals(Arrays.asList(1, 3, 0), camera.ptzControls());
	}

	/** Collects what a record search reports. */
	private static class Search implements NetDevManager.CBRemoteFileSearch {
		final List<CppStruct.SAvEvent> found = new CopyOnWriteArrayList<>();
		volatile boolean ended;
		@Override public void onFetch(ArrayList<CppStruct.SAvEvent> events) { found.addAll(events); }
		@Override public void onEnd() { ended = true; }
	}

	@Test
	public void recordSearchAndDateList() throws Exception {
		String dev = tcpCamera();
		LocalDate today = LocalDate.now();
		Search day = new Search();
		// A search from midnight today must end, find records, and give each one today's date and
		// an end minute after its begin minute.
		assertTrue(mgr.searchRecordFile(dev, 0, timeDay(today.atStartOfDay()), day));
		await("search end", () -> day.ended);
		assertFalse(day.found.isEmpty());
		for (CppStruct.SAvEvent e : day.found) {
			assertEquals(today, date(e.stBeginTime));
			assertTrue(e.stEndTime.minute > e.stBeginTime.minute);
		}

		Search dates = new Search();
		assertTrue(mgr.getRecordDateList(dev, 0, dates));
		await("date list end", () -> dates.ended);
		List<LocalDate> days = new ArrayList<>();
		for (CppStruct.SAvEvent e : dates.found) days.add(date(e.stBeginTime));
		// The date list gives the last five days, oldest first, one record per day.
		assertEquals(Arrays.asList(today.minusDays(4), today.minusDays(3), today.minusDays(2), today.minusDays(1), today), days);
	}

	@Test
	public void replayStartPauseSeekEndAndStop() throws Exception {
		String dev = tcpCamera();
		AV av = new AV();
		List<Integer> states = new CopyOnWriteArrayList<>();
		// Yesterday at 03:00, and ten minutes later as the seek target.
		LocalDateTime start = LocalDate.now().minusDays(1).atTime(3, 0);
		LocalDateTime later = start.plusMinutes(10);

		Object replay = mgr.replayStart(dev, 0, timeDay(start), av, states::add);
		// Waits for state 2 and five frames.
		await("replay frames", () -> states.contains(2) && av.stamps.size() >= 5);
		assertEquals(0, av.badFrames);
		// The high 32 bits of a stamp are the start time in epoch seconds, read as UTC.
		assertEquals(start.toEpochSecond(ZoneOffset.UTC), av.stamps.get(0) >>> 32);

		assertTrue(mgr.replayPause(replay, true));
		// After the pause command reaches the camera, the frame count stays still for 400 ms.
		await("pause", () -> camera.replayCommands().contains(0));
		Thread.sleep(200);
		int paused = av.stamps.size();
		Thread.sleep(400);
		assertEquals(paused, av.stamps.size());

		assertTrue(mgr.replaySeek(replay, timeDay(later), 0));
		// After the seek a frame stamped with the target second arrives, and state 1 reports the
		// end of the clip.
		await("clip end", () -> states.contains(1));
		assertTrue(av.stamps.stream().anyMatch(t -> t >>> 32 == later.toEpochSecond(ZoneOffset.UTC)));

		mgr.replayStop(replay);
		await("stop", () -> camera.replayCommands().size() == 4);
		// Start, pause, seek and stop reach the camera as 16, 0, 6 and 1, in the order they were
		// called.
		assertEquals(Arrays.asList(16, 0, 6, 1), camera.replayCommands());
	}

	@Test
	public void downloadGivesTheCameraFile() throws Exception {
		String dev = tcpCamera();
		List<Integer> progress = new CopyOnWriteArrayList<>();
		byte[][] data = new byte[1][];
		List<Boolean> finished = new CopyOnWriteArrayList<>();
		String name = "/mnt/sd/record/clip-0001.mp4";
		mgr.startDownload(name, mgr.getNode(dev), new MyDownloadListener.DownloadCallback() {
			@Override public void onDownloadStart(boolean succ, String msg) {}
			@Override public void onProgressUpdated(int p) { progress.add(p); }
			@Override public void onDataReceived(byte[] d) { data[0] = d; }
			@Override public void onDownloadFinished(boolean succ, String msg) { finished.add(succ); }
		});
		await("download finished", () -> !finished.isEmpty());
		assertEquals(Arrays.asList(true), finished);
		// The received bytes equal the camera's content for that name, and progress came three
		// times, ending at 100.
		assertArrayEquals(CameraDevice.fileFor(name), data[0]);
		assertEquals(3, progress.size());
		assertEquals(100, (int) progress.get(2));
	}

	@Test
	public void uploadSendsTheFileBytes() throws Exception {
		String dev = tcpCamera();
		File file = File.createTempFile("talk", ".alaw");
		file.deleteOnExit();
		// Two 4096-byte blocks plus 777, 8969 bytes in all; the fixed seed gives the same bytes on
		// every run.
		byte[] bytes = new byte[2 * 4096 + 777];
		new Random(7).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
		List<String> done = new CopyOnWriteArrayList<>();
		List<Integer> progress = new CopyOnWriteArrayList<>();
		mgr.startUpload(file.getPath(), mgr.getNode(dev), CppStruct.VS_UPF_ALARM_SOUND, new MyUploadListener.UploadCallback() {
			@Override public void onUploadStart(boolean succ, String msg) {}
			@Override public void onProgressUpdated(int p) { progress.add(p); }
			@Override public void onUploadFinished(boolean succ, String msg) { done.add(succ + " " + msg); }
		});
		// Waits for the camera's answer, which carries the file id, and the last result must be a
		// success.
		await("camera's answer", () -> done.stream().anyMatch(d -> d.contains("file id")));
		assertTrue(done.get(done.size() - 1), done.get(done.size() - 1).startsWith("true"));
		// The camera received exactly the file's bytes, and progress ended at 100.
		assertArrayEquals(bytes, camera.uploaded());
		assertEquals(100, (int) progress.get(progress.size() - 1));
	}

	@Test
	public void aiSubscriptionGivesStartAndData() throws Exception {
		String dev = tcpCamera();
		List<String> started = new CopyOnWriteArrayList<>();
		List<Object[]> data = new CopyOnWriteArrayList<>();
		mgr.openOrCloseAi(true, mgr.getNode(dev), new AiListener.AiCallback() {
			@Override public void onStarted(boolean succ, String msg, String devID) { started.add(succ + " " + devID); }
			@Override public void onDataReceived(byte[] ext, String json, String devID) { data.add(new Object[] {ext, json}); }
		});
		await("AI data", () -> !data.isEmpty());
		// Start is reported once, as a success for this device.
		assertEquals(Arrays.asList("true " + dev), started);
		JSONObject json = new JSONObject((String) data.get(0)[1]);
		assertEquals(2, json.getInt("event"));
		// The JSON's event is 2, and its extLen matches the extra bytes passed alongside.
		assertEquals(json.getInt("extLen"), ((byte[]) data.get(0)[0]).length);
	}

	@Test
	public void enclosureGives64Points() throws Exception {
		String dev = tcpCamera();
		Object[][] got = new Object[1][];
		// The callback gets the alarm rectangle and its points together.
		assertTrue(mgr.getEnclosureData(dev, 0, (rect, points) -> got[0] = new Object[] {rect, points}));
		await("enclosure", () -> got[0] != null);
		CppStruct.SMsgGetAlarmRectResp rect = (CppStruct.SMsgGetAlarmRectResp) got[0][0];
		CppStruct.Point[] points = (CppStruct.Point[]) got[0][1];
		assertEquals(64, points.length);
		for (CppStruct.Point p : points) {
			// All 64 points lie strictly inside the rectangle's width and height.
			assertTrue(p.x > 0 && p.x < rect.width && p.y > 0 && p.y < rect.height);
		}
	}
}
