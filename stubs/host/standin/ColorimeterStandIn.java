package standin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.elmera.jpegviewer.ViewIds;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the colorimeter: the companion app on another phone, whose camera measures the
 * screen, reached over Bluetooth RFCOMM. A plain stand-in, not that app. It pairs a device with
 * Robolectric's Bluetooth adapter and serves that device's RFCOMM socket streams from its own
 * thread, speaking the protocol documented at the top of MeterConnection. It "measures" what the
 * app shows: the colour at the centre of calibration_display's backdrop bitmap in the screen it
 * is given, through a fixed display response: per channel, gain * (level / 255) ^ gamma, read as
 * the camera's red, green and blue. Told to answer wrongly, it replies to command 102 with a first
 * byte other than 0xAA.
 */
public final class ColorimeterStandIn implements Runnable {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "Colorimeter";

    /** The calibration screen being measured. */
    public volatile Activity screen;
    public volatile boolean answerWrongly;
    /** The number of readings taken (command 102). */
    public volatile int readings;
    private final double[] gains;
    private final double[] gammas;
    private final BluetoothSocket socket;

    private ColorimeterStandIn(double[] gains, double[] gammas) throws IOException {
        this.gains = gains;
        this.gammas = gammas;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The shadow hands every caller the same socket, so this is the one the app connects.
        ShadowBluetoothDevice.reset();
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Pairs the meter with the given display response and starts serving its socket. */
    public static ColorimeterStandIn pair(double[] gains, double[] gammas) throws IOException {
        ColorimeterStandIn meter = new ColorimeterStandIn(gains, gammas);
        Thread thread = new Thread(meter, "colorimeter");
        thread.setDaemon(true);
        thread.start();
        return meter;
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
            DataOutputStream out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
            in.readFully(new byte[24]);
            // its frame: protocol 1, its name, param3 1 (it answers command 66)
            byte[] frame = new byte[24];
            frame[0] = 1;
            System.arraycopy(NAME.getBytes("US-ASCII"), 0, frame, 5, NAME.length());
            frame[23] = 1;
            out.write(frame);
            out.write(0xA0);
            out.flush();
            in.readByte();
            while (true) {
                byte command = in.readByte();
                in.readFully(new byte[in.readUnsignedByte()]);
                out.write(command == 102 && answerWrongly ? 0x55 : 0xAA);
                if (command == 15) {
                    out.write(new byte[8]);
                } else if (command == 102) {
                    for (double reading : measure()) {
                        out.writeFloat((float) reading);
                    }
                    readings++;
                } else if (command == 66) {
                    for (int i = 0; i < 9; i++) {
                        out.writeDouble(i % 4 == 0 ? 1 : 0);
                    }
                }
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    /** The camera's red, green and blue for the colour at the centre of the backdrop. */
    private double[] measure() {
        BitmapDrawable backdrop = (BitmapDrawable) screen.findViewById(ViewIds.calibration_display).getBackground();
        Bitmap bitmap = backdrop.getBitmap();
        int colour = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        double[] reading = new double[3];
        for (int c = 0; c < 3; c++) {
            reading[c] = gains[c] * Math.pow((colour >> (16 - 8 * c) & 0xFF) / 255.0, gammas[c]);
        }
        return reading;
    }
}
