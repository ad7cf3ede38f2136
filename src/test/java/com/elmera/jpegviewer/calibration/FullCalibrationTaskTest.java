/*
 * Checks that FullCalibrationTask.buildColourModel turns meter readings into a colour-correction
 * table, writes it, and that Global's decoder corrects colours with it. setUp puts a display with
 * known per-channel gammas into the static DeviceCalibrationThread.readings and points the
 * fragment at a temporary file. Each test then runs the task and reads the result back through
 * readColourModel or Global. Global's decoder and the readings are shared static state, so
 * tearDown frees the interrupt handle, puts the identity decoder back and clears the readings.
 */
package com.elmera.jpegviewer.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.elmera.jpegviewer.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** The table build (buildLUT) and its read-back through FullCalibrationTask.buildColourModel. */
@RunWith(RobolectricTestRunner.class)
public class FullCalibrationTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final FullCalibrationFragment fragment = new FullCalibrationFragment();

    @Before
    public void setUp() {
        // touching Global loads the library
        fragment.interruptHandle = Global.createInterupt();
        fragment.model = new File(tmp.getRoot(), "fcm.dat").getPath();
        // a display whose red, green and blue follow gammas 2.0, 2.2 and 2.6
        byte[] colours = DeviceCalibrationThread.commandTable;
        // One reading per entry of commandTable, so the task finds a value for every colour it
        // would have shown.
        float[] readings = new float[colours.length];
        for (int i = 0; i < colours.length; i++) {
            // The & 255 reads the signed byte as 0 to 255, and i % 3 picks the gamma by position,
            // so every third entry is red. For example, 128 in a green slot gives (128 / 255) ^
            // 2.2, about 0.2195.
            readings[i] = (float) Math.pow((colours[i] & 255) / 255.0, new double[] {2.0, 2.2, 2.6}[i % 3]);
        }
        DeviceCalibrationThread.readings = readings;
    }

    @After
    public void tearDown() {
        Global.deleteInterupt(fragment.interruptHandle);
        // Without this, a table loaded by one test would still shape corrected colours in the
        // next; the 0x808080 check in cancelledOrUnusable depends on it.
        Global.initialiseIdentityDecoder();
        DeviceCalibrationThread.readings = null;
    }

    private static int readColourModel(String path) throws Exception {
        // readColourModel is private and is called through reflection. The null receiver means it
        // must be static.
        Method method = FullCalibrationTask.class.getDeclaredMethod("readColourModel", String.class);
        method.setAccessible(true);
        return (Integer) method.invoke(null, path);
    }

    @Test
    public void buildsTableFromReadings() throws Exception {
        FullCalibrationTask task = new FullCalibrationTask(fragment, 0);
        // On success the task returns the model path it was given.
        assertEquals(fragment.model, task.buildColourModel());
        // five tasks reported and every sub-level closed
        assertEquals(1, task.taskSizes.size());
        assertEquals(4, task.getTopLevelProgress());

        // Zero is the result readColourModel gives for a table it accepts.
        assertEquals(0, readColourModel(fragment.model));
        byte[] table = Files.readAllBytes(new File(fragment.model).toPath());
        // Resetting to identity first shows that the file alone, not the table kept in memory by
        // buildColourModel, brings the correction.
        Global.initialiseIdentityDecoder();
        assertTrue(Global.initialiseDecoderFromFile(table, table.length, false));
        // mid grey: red (flatter than white) is lowered, blue (steeper) raised; ends stay
        int grey = Global.getCorrectedColour(128, 128, 128, false);
        // The colour packs as 0xRRGGBB, so >> 16 is red and & 255 is blue. A margin of 4 either
        // side of 128 allows for rounding but still demands a clear shift.
        assertTrue(Integer.toHexString(grey), (grey >> 16) < 124 && (grey & 255) > 132);
        assertEquals(0, Global.getCorrectedColour(0, 0, 0, false));
        assertEquals(0xFFFFFF, Global.getCorrectedColour(255, 255, 255, false));

        assertNotEquals(0, readColourModel(new File(tmp.getRoot(), "missing").getPath()));
        Files.write(new File(fragment.model).toPath(), new byte[100]);
        // A file of 100 zero bytes is rejected too, as is a missing one.
        assertNotEquals(0, readColourModel(fragment.model));
    }

    @Test
    public void cancelledOrUnusable() throws Exception {
        FullCalibrationTask task = new FullCalibrationTask(fragment, 0) {
            @Override
            public void beginTask(int taskId) {
                super.beginTask(taskId);
                // Cancel pressed while the colour index is built
                if (taskId == 3) {
                    Global.setInterupt(fragment.interruptHandle, true);
                }
            }
        };
        assertEquals("", task.buildColourModel());
        assertFalse(new File(fragment.model).exists());
        // Cleared here so that the later builds in this test are not cancelled at once.
        Global.setInterupt(fragment.interruptHandle, false);

        // Mid grey is still unchanged, so a cancelled build installs no table.
        assertEquals(0x808080, Global.getCorrectedColour(128, 128, 128, false));
        // a file that can't be written: the table is kept for the session all the same
        File file = tmp.newFile();
        fragment.model = new File(file, "table.dat").getPath();
        assertEquals("S", new FullCalibrationTask(fragment, 0).buildColourModel());
        int grey = Global.getCorrectedColour(128, 128, 128, false);
        assertTrue(Integer.toHexString(grey), (grey >> 16) < 124 && (grey & 255) > 132);

        // a red ramp that does not rise, then a reading that is not a number
        DeviceCalibrationThread.readings[3] = DeviceCalibrationThread.readings[0];
        assertEquals("C", new FullCalibrationTask(fragment, 0).buildColourModel());
        DeviceCalibrationThread.readings[3] = Float.NaN;
        assertEquals("C", new FullCalibrationTask(fragment, 0).buildColourModel());
    }
}
