package com.WelveRel.BabyMat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.WelveRel.BabyMat.stub.MatBluetoothDeviceShadow;
import com.WelveRel.BabyMat.stub.StandInMat;
import com.fenrotra.Utility.AudioRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatBluetoothDeviceShadow.class)
public class DeviceControllerTest {
	@Rule
	public final FreshProcess process = new FreshProcess();
	private final List<String> reports = new ArrayList<String>();
	private final Handler mainActivityHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A message whose what is 12 carries its text in the TOAST extra and is kept as
			// "12:text". Every other message is kept as what and arg1, such as "10:3".
			reports.add(msg.what == 12 ? "12:" + msg.getData().getString(MainActivity.TOAST) : msg.what + ":" + msg.arg1);
		}
	};

	@Test
	public void connectsPassesBytesBothWaysAndReportsALostLink() {
		StandInMat mat = StandInMat.attach();
		AppContext app = AppContext.getInstance();
		app.setMatVersion(AppContext.MATVERSION_1);
		DeviceController controller = new DeviceController(RuntimeEnvironment.getApplication(), mainActivityHandler);
		// The later breath-rate read and sendCommandClearAlarm both go through AppContext, so the
		// controller is handed to it before connecting.
		app.setDeviceController(controller);

		controller.connectToServer(StandInMat.ADDRESS, 1, 0);
		mat.run(1500);
		assertEquals("[10:2, 10:3]", reports.toString());
		assertEquals(3, controller.getState());

		mat.setStatus(0x00, 42);
		mat.run(200);
		assertEquals(42, app.getBabyState().breathRate);

		AppContext.SystemStatus status = app.getSystemState();
		// isSppConnected is set by hand on the status taken from AppContext and written back, and
		// only after that is the clear-alarm command checked.
		status.isSppConnected = true;
		app.setSystemState(status);
		app.sendCommandClearAlarm();
		mat.run(200);
		assertTrue(mat.received().contains("59FF"));

		mat.dropLink();
		mat.run(500);
		assertEquals("12:Device connection was lost", reports.get(reports.size() - 1));
		assertEquals(0, controller.getState());
	}

	@Test
	public void aFailedConnectIsReportedAndAStopReportsTheLossOnce() {
		StandInMat mat = StandInMat.attach();
		DeviceController controller = new DeviceController(RuntimeEnvironment.getApplication(), mainActivityHandler);
		mat.setOn(false);
		controller.connectToServer(StandInMat.ADDRESS, 1, 0);
		mat.run(1500);
		assertEquals("[10:2, 12:Unable to connect device]", reports.toString());

		mat.setOn(true);
		controller.connectToServer(StandInMat.ADDRESS, 1, 1);
		mat.run(1500);
		// stop() is called twice, yet the expected list ends with a single lost-link report, so
		// the second call adds nothing.
		controller.stop();
		controller.stop();
		mat.run(3000);
		assertEquals("[10:2, 12:Unable to connect device, 10:2, 10:3, 12:Device connection was lost]", reports.toString());
		assertTrue(!mat.isLinked());
	}

	@Test
	public void audioRecorderWritesItsFileUnderTheGivenPath() throws Exception {
		AudioRecorder recorder = new AudioRecorder("/Music/BabyMat/files/stories/clip.amr");
		recorder.start();
		recorder.stop();
		File file = new File(Environment.getExternalStorageDirectory(), "Music/BabyMat/files/stories/clip.amr");
		// The path given starts with "/" and is resolved under external storage, so recorder.path
		// holds the full file path.
		assertEquals(file.getAbsolutePath(), recorder.path);
		assertTrue(file.exists());
	}

	private static String readAll(ByteQueue queue) throws InterruptedException {
		// Reads at most 64 bytes, as many as the queue hands over in one read, and shows them as
		// hex.
		byte[] bytes = new byte[64];
		return com.fenrotra.Utility.StringUtility.byte2HexStr(bytes, queue.read(bytes, 0, bytes.length));
	}

	private static void write(ByteQueue queue, String hex) throws InterruptedException {
		byte[] bytes = com.fenrotra.Utility.StringUtility.hexStr2Bytes(hex);
		queue.write(bytes, 0, bytes.length);
	}

	@Test
	public void theReceiveQueueHandsOnWholeFramesAndLosesNoneUnread() throws InterruptedException {
		// an FF across two bytes (0F F0) after a frame's end does not hide that end
		ByteQueue queue = new ByteQueue(64);
		write(queue, "0401FF0FF0");
		assertEquals("0401FF", readAll(queue));

		// a short piece after a frame not yet read waits for the rest of its frame
		queue = new ByteQueue(64);
		write(queue, "0401FF");
		write(queue, "0AFF");
		assertEquals("0401FF", readAll(queue));

		// the queue fills while frames wait to be read: they are kept when it makes room
		queue = new ByteQueue(16);
		write(queue, "0401FF");
		write(queue, "01002AB4FF");
		byte[] first = new byte[3];
		assertEquals(3, queue.read(first, 0, 3));
		write(queue, "01002AB4FF01002AB4FF");
		assertEquals("01002AB4FF01002AB4FF01002AB4FF", readAll(queue));
	}
}
