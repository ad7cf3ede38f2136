/*
 * Checks the calibration code in isolation: Bluetooth enable and meter errors, device discovery,
 * the fixed colour command table, the command frame's byte layout, the meter's reply check, the
 * result codes the full calibration returns, the progress stack, cancelling a table build, chart
 * selection and the drawn calibration pattern. Activities are built with Robolectric and settled
 * through Host; work on other threads is awaited with Fixtures.waitFor. Static state in Global and
 * DeviceCalibrationThread is shared across tests, so tearDown restores it. The meter comes from
 * Calibrations.meter, given per-channel scales and gammas.
 */
package com.elmera.jpegviewer.calibration;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.widget.ListView;

import com.elmera.jpegviewer.Calibrations;
import com.elmera.jpegviewer.Fixtures;
import com.elmera.jpegviewer.Global;
import com.elmera.jpegviewer.StringIds;
import com.elmera.jpegviewer.ViewIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.ColorimeterStandIn;
import standin.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the calibration jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationRulesTest {
    @Before
    public void setUp() {
        // Resets process-wide state, so each test starts without earlier connections or tables.
        Fixtures.freshProcess();
    }

    @After
    public void tearDown() {
        // Static fields outlive a test; this puts back the identity decoder and drops readings
        // that later tests would otherwise see.
        Global.initialiseIdentityDecoder();
        DeviceCalibrationThread.readings = null;
    }

    /**
     * Builds the activity with the full_calibration extra set as asked and lets its startup work
     * run before returning.
     */
    private static CalibrationActivity calibration(boolean full) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalibrationActivity.class)
                .putExtra("full_calibration", full);
        CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
        Host.settle();
        return activity;
    }

    @Test
    public void bluetoothRefusedLeaves() throws Exception {
        Calibrations.meter(new double[] {1, 1, 1}, new double[] {2.2, 2.2, 2.2});
        CalibrationActivity activity = calibration(false);
        // With Bluetooth off, the first thing the activity starts for a result is the enable
        // request.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Refusing it must show the leaving toast and finish the activity.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(StringIds.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void meterAnsweringWronglyAborts() throws Exception {
        ColorimeterStandIn meter = Calibrations.meter(new double[] {1, 1, 1}, new double[] {2.2, 2.2, 2.2});
        meter.answerWrongly = true;
        CalibrationActivity activity = calibration(true);
        // The meter's replies are read off the main thread, so the test waits for the finish and
        // then settles for the toast.
        Calibrations.connect(activity, meter);
        Fixtures.waitFor(activity::isFinishing);
        Host.settle();
        assertEquals("Communication error", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(StringIds.title_not_connected), activity.getTitle().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Only one reading was asked for before the bad answer stopped the run.
        assertEquals(1, meter.readings);
    }

    @Test
    public void discoveryAddsUnpairedDevicesThenAsksForOne() throws Exception {
        Calibrations.meter(new double[] {1, 1, 1}, new double[] {2.2, 2.2, 2.2});
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery needs the adapter on; the scan button then starts it and sets the scanning
        // title.
        adapter.enable();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.findViewById(ViewIds.button_scan).performClick();
        assertEquals(list.getString(StringIds.scanning), list.getTitle().toString());
        assertTrue(adapter.isDiscovering());
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Other");
        // Both the meter and another device are reported; only the other one is added, as name and
        // address on two lines.
        for (String address : new String[] {ColorimeterStandIn.ADDRESS, "00:11:22:33:44:66"}) {
            list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)));
        }
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.settle();
        assertEquals(1, list.newDevicesAdapter.getCount());
        assertEquals("Other\n00:11:22:33:44:66", list.newDevicesAdapter.getItem(0));
        assertEquals(list.getString(StringIds.select_device), list.getTitle().toString());

        // An empty list when discovery finishes gets a single notice row instead.
        list.newDevicesAdapter.clear();
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.settle();
        assertEquals(list.getString(StringIds.none_found), list.newDevicesAdapter.getItem(0));
        // a tap on that notice does nothing: the list stays open and discovery goes on
        shadowOf((ListView) list.findViewById(ViewIds.new_devices)).performItemClick(0);
        assertFalse(list.isFinishing());
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void commandTableHas359ColoursRampsFirst() {
        byte[] table = DeviceCalibrationThread.commandTable;
        // 1077 bytes hold 359 colours of three bytes each, red, green and blue; colour n starts at
        // byte 3n.
        assertEquals(1077, table.length);
        // the red ramp from full, the white ramp, then the one black
        assertArrayEquals(new byte[] {-1, 0, 0}, new byte[] {table[0], table[1], table[2]});
        // Bytes are signed, so -1 is 255: colour 0 is full red and colour 18, bytes 54 to 56, is
        // the ramp's last step.
        assertArrayEquals(new byte[] {1, 0, 0}, new byte[] {table[54], table[55], table[56]});
        assertArrayEquals(new byte[] {-1, -1, -1}, new byte[] {table[57], table[58], table[59]});
        // Colour 38, bytes 114 to 116, is the black after the white ramp; colour 358 ends the
        // table.
        assertArrayEquals(new byte[] {0, 0, 0}, new byte[] {table[114], table[115], table[116]});
        // the last fixed sample is the first column of the last table
        assertArrayEquals(new byte[] {(byte) 0xF8, (byte) 0xD8, (byte) 0xF8},
                new byte[] {table[1074], table[1075], table[1076]});
    }

    @Test
    public void commandFrameRoundTripsAndCompares() {
        byte[] bytes = new byte[30];
        // The frame is 24 bytes and is parsed at offset 6 of a larger buffer, so parse must honour
        // its start index.
        byte[] frame = new CommandFrame(new byte[] {1, 2, 3, 4, 5}, "A name longer than 16", (byte) 7, (byte) 8, (byte) 9).toBytes();
        System.arraycopy(frame, 0, bytes, 6, 24);
        CommandFrame parsed = CommandFrame.parse(bytes, 6);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, parsed.id);
        // Names keep at most 16 characters; longer ones are cut when written.
        assertEquals("A name longer th", parsed.name);
        assertEquals(7, parsed.param1);
        assertEquals(8, parsed.param2);
        assertEquals(9, parsed.param3);
        // A short name comes back without padding, through the four-argument constructor.
        assertEquals("Meter", CommandFrame.parse(new CommandFrame(new byte[5], "Meter", (byte) 0, (byte) 0).toBytes(), 0).name);

        // true only when the id sorts first, bytes compared signed
        assertTrue(parsed.precedes(new byte[] {1, 2, 4, 0, 0}));
        assertFalse(parsed.precedes(new byte[] {1, 2, 3, 4, 5}));
        assertFalse(parsed.precedes(new byte[] {1, 2, 2, 9, 9}));
        // With signed bytes, -1 sorts before 1, so a frame whose id starts with 0xFF precedes one
        // starting with 1.
        assertTrue(new CommandFrame(new byte[] {-1, 0, 0, 0, 0}, "", (byte) 0, (byte) 0).precedes(new byte[] {1, 0, 0, 0, 0}));
    }

    @Test
    public void readAckTakesOnlyAFullAnswer() throws Exception {
        final byte[][] reply = new byte[1][];
        final String[] aborted = new String[1];
        CalibrationFragment fragment = (CalibrationFragment) calibration(false).getFragmentManager().findFragmentByTag("Bluetooth");
        // Overrides the connection so readAck sees a chosen reply and aborts are recorded instead
        // of acted on.
        DeviceCalibrationThread thread = new DeviceCalibrationThread(new MeterConnection(fragment) {
            @Override
            byte[] writeAndRead(byte command, byte[] params, int replyLength, long timeoutMillis) {
                // readAck must send command 102.
                assertEquals(102, command);
                return reply[0];
            }

            @Override
            void abort(String message, int code) {
                aborted[0] = message;
            }
        });
        float[] readings = {7, 7, 7};
        // A good reply is 13 bytes: the lead byte 0xAA and then three floats in ByteBuffer's
        // big-endian order.
        byte[] good = ByteBuffer.allocate(13).put((byte) 0xAA).putFloat(0.5f).putFloat(-2f).putFloat(1e-3f).array();
        byte[] wrongFirst = good.clone();
        wrongFirst[0] = (byte) 0xAB;
        // A null reply, a wrong lead byte and a reply one byte short must each abort and leave the
        // readings at 7.
        for (byte[] bad : new byte[][] {null, wrongFirst, ByteBuffer.allocate(12).put(good, 0, 12).array()}) {
            reply[0] = bad;
            aborted[0] = null;
            assertFalse(thread.readAck(new byte[1], readings));
            assertEquals("Communication error", aborted[0]);
            assertArrayEquals(new float[] {7, 7, 7}, readings, 0);
        }
        reply[0] = good;
        aborted[0] = null;
        assertTrue(thread.readAck(new byte[1], readings));
        assertNull(aborted[0]);
        // The three floats are copied in order into the caller's array.
        assertArrayEquals(new float[] {0.5f, -2f, 1e-3f}, readings, 0);
    }

    @Test
    public void finishWithResultMapsThePendingState() {
        FullCalibrationActivity activity = Robolectric.buildActivity(FullCalibrationActivity.class).create().get();
        Host.settle();
        FullCalibrationFragment fragment = (FullCalibrationFragment) activity.getFragmentManager().findFragmentByTag("Full calibration");
        // Each pending state maps to a result: null and empty cancel, "S" gives 3, "C" gives 2,
        // and a path gives OK with that path as the LUT extra.
        String[] states = {null, "", "S", "C", "/data/fcm.dat"};
        int[] codes = {Activity.RESULT_CANCELED, Activity.RESULT_CANCELED, 3, 2, Activity.RESULT_OK};
        for (int i = 0; i < states.length; i++) {
            fragment.pendingState = states[i];
            activity.finishWithResult();
            assertEquals(codes[i], shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            // Only the OK case carries a result intent with the LUT extra.
            assertEquals(i == 4 ? states[i] : null, result == null ? null : result.getStringExtra("LUT"));
        }
    }

    @Test
    public void aTurnWhileTheTableIsBuiltKeepsTheBuildThatRuns() {
        List<Runnable> started = new ArrayList<>();
        // Catches tasks instead of running them, so the test controls when the table build runs.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        ActivityController<FullCalibrationActivity> full = Robolectric.buildActivity(FullCalibrationActivity.class).setup();
        full.recreate();
        // The recreated activity must reuse the running build, so exactly one task was started.
        assertEquals(1, started.size());
        // no readings: the build ends in an error, which the new activity returns
        started.get(0).run();
        Host.settle();
        assertTrue(full.get().isFinishing());
        // With no readings the build fails, and the new activity finishes with code 2.
        assertEquals(2, shadowOf(full.get()).getResultCode());
    }

    @Test
    public void progressStackPushesAndPopsSubLevels() {
        FullCalibrationTask task = new FullCalibrationTask(new FullCalibrationFragment(), 3);
        assertEquals(3, task.getTopLevelProgress());
        // Beginning task 3 sets the top level to 3 and pushes a sub level of size 256 until
        // tellResolution replaces it with 10.
        task.beginTask(3);
        assertEquals(256, task.taskSizes.get(1));
        task.tellResolution(10);
        task.tellProgress(4);
        assertEquals(10, task.taskSizes.get(1));
        assertEquals(4, task.taskProgress.get(1));
        // A subtask pushes a third level; two completes pop back to the top level only, whose
        // value stays 3.
        task.subtask(6);
        assertEquals(3, task.taskSizes.size());
        task.completeCurrentTask();
        task.completeCurrentTask();
        assertEquals(1, task.taskSizes.size());
        assertEquals(3, task.getTopLevelProgress());
        // an id outside 0 to 4 is only reported
        task.beginTask(7);
        assertEquals(1, task.taskSizes.size());
        assertEquals(7, task.getTopLevelProgress());
        task.completeCurrentTask();
        // Completing at the top level resets the top-level progress to 0.
        assertEquals(0, task.getTopLevelProgress());
    }

    @Test
    public void cancelInTheProgressDialogLeavesNoNewTable() throws Exception {
        byte[] colours = DeviceCalibrationThread.commandTable;
        DeviceCalibrationThread.readings = new float[colours.length];
        for (int i = 0; i < colours.length; i++) {
            // Per channel, by i % 3, the reading is the byte value / 255 raised to 2, 2.3 or 2.6;
            // for example 255 reads as 1.0.
            DeviceCalibrationThread.readings[i] = (float) Math.pow((colours[i] & 255) / 255.0, 2 + i % 3 * 0.3);
        }
        // the task waits behind this one until Cancel is pressed
        CountDownLatch pressed = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one after another, so the table build queues behind this
        // latch until Cancel has been pressed.
        AsyncTask.execute(() -> {
            try {
                pressed.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        FullCalibrationActivity activity = Robolectric.buildActivity(FullCalibrationActivity.class,
                new Intent().putExtra(FullCalibrationFragment.matrixKey, new double[9])).setup().get();
        FullCalibrationFragment fragment = (FullCalibrationFragment) activity.getFragmentManager().findFragmentByTag("Full calibration");
        fragment.getProgressDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // the dialog hands the click on through the main looper
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only now may the build start, and it must see the cancel.
        pressed.countDown();
        Fixtures.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // No model file is left and the decoder stays the identity: grey 128 maps to 0x808080.
        assertFalse(new File(fragment.model).exists());
        assertEquals(0x808080, Global.getCorrectedColour(128, 128, 128, false));
    }

    @Test
    public void tableForPicksTheChart() {
        // The column count per chart index; -1 gets the same table object as 7.
        int[] columns = {7, 21, 9, 9, 9, 9, 9, 9};
        for (int i = 0; i < columns.length; i++) {
            assertEquals(columns[i], EvaluationActivity.tableFor(i)[0].length);
        }
        assertSame(EvaluationActivity.tableFor(7), EvaluationActivity.tableFor(-1));
        // Row 2, column 20 of chart 1 is 255.
        assertEquals(255, EvaluationActivity.tableFor(1)[2][20]);
    }

    @Test
    public void patternFillsTheScreenWithTheCurvesAndTheCircleWithTheColour() throws Exception {
        // Scales the 256 curve counts to a 320 by 470 screen.
        CalibrationRenderer.normalizeCurves(320, 470);
        int[] red = (int[]) Fixtures.field(null, "redScaled", CalibrationRenderer.class), curve = (int[]) Fixtures.field(null, "redCurve", CalibrationRenderer.class);
        long sum = 0;
        for (int v : red) {
            sum += v;
        }
        // Each scaled count is truncated and loses under 1 pixel, so the sum falls short of the
        // 150400 screen pixels by less than 256.
        assertTrue(sum + " " + red[0], sum <= 320 * 470 && sum > 320 * 470 - 256);
        // Each count is the curve value times the ratio of the screen area to 2073600, cast to
        // int.
        assertEquals((int) (curve[100] * (320.0 * 470 / 2073600)), red[100]);

        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        int[] counts = new int[256];
        // The second pass draws on the same bitmap, so the pattern must cover every pixel it drew
        // before.
        for (int target : new int[] {255, 100}) {
            CalibrationRenderer.drawCalibrationPattern(new Canvas(bitmap), new Point(320, 470), 200, 40, target, 0x34, 0x56);
            // the circle: radius 60 around (120, 196)
            assertEquals(0xFF000000 | target << 16 | 0x3456, bitmap.getPixel(120, 196));
            Arrays.fill(counts, 0);
            for (int y = 0; y < 470; y++) {
                for (int x = 0; x < 320; x++) {
                    // Counts pixels by their red byte, building a histogram of the drawn levels.
                    counts[bitmap.getPixel(x, y) >> 16 & 0xFF]++;
                }
            }
            // the circle's area came out of the target's bin and, nearest first, its neighbours'
            assertEquals(Math.PI * 60 * 60, counts[target], 400);
            // Bins 150 and 30 are far enough from both targets to keep their scaled counts, within
            // 3.
            assertEquals(red[150], counts[150], 3);
            assertEquals(red[30], counts[30], 3);
            // the rest of the screen is black only as far as the normalisation fell short
            assertEquals(red[0] + 320 * 470 - sum, counts[0], 3);
        }
        // after 100: its nearest bins were emptied
        assertTrue(red[95] > 600 && counts[95] < 50);
    }
}
