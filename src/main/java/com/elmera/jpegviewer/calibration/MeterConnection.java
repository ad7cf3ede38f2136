/*
 * Owns one Bluetooth socket and a single-thread executor. connect runs the handshake on that
 * executor and hands the connection to CalibrationFragment.startPass, after which readBytes,
 * sendAck and sendCommand each queue their write and read as one task and wait on its Future with
 * a deadline. Every failure path ends in leave, which stops the link once, resets the title and
 * finishes the activity on the main thread. After that the stopped flag turns late timeouts and
 * errors into null returns instead of new reports.
 */
package com.elmera.jpegviewer.calibration;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.elmera.jpegviewer.StringIds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The RFCOMM link to the meter (the companion colorimeter app on another phone, whose camera
 * measures what this app shows) and its byte protocol. Numbers on the wire are big-endian.
 *
 * Link: RFCOMM to the serial-port service, UUID 00001101-0000-1000-8000-00805F9B34FB.
 *
 * Handshake, once connected: the app writes its own 24-byte frame (CommandFrame.toBytes, bytes 0
 * to 23: a 5-byte id, the name in 16 bytes ending at the first zero, param1 to param3) and the
 * meter answers with its 24-byte frame (CommandFrame.parse), which getDeviceInfo returns. The
 * meter's param3 is not 0 when it answers command 66.
 *
 * Greeting: when its user has aimed it at the screen, the meter sends the single byte 0xA0, and
 * the app answers with the single byte ACK (0x06).
 *
 * Command: the command byte, the parameter count n (one byte), then the n parameter bytes. The
 * reply has no framing of its own: it is the fixed number of bytes the command gives, and a reply
 * that is not complete within the command's timeout is a failure.
 *   15            no parameters; white is showing and the meter sets its exposure on it. Reply:
 *                 9 bytes, 0xAA and 8 bytes the app does not read.
 *   102           one parameter, the progress from 0 to 255; the meter measures what is showing.
 *                 Reply: 13 bytes, 0xAA and three floats, the camera's red, green and blue (the
 *                 first is NaN when the meter's user cancelled).
 *   66            no parameters. Reply: 73 bytes, 0xAA and nine doubles, the meter's matrix from
 *                 its camera's red, green and blue to XYZ, row by row.
 *   -91 (0xA5)    no parameters; the pass is over. Reply: 1 byte, 0xAA.
 *
 * All reads and writes run on the link's own I/O thread, so a reply that does not come in time
 * can be given up on.
 */
class MeterConnection {
    // Connection states, shown in the calibration screen's title
    static final int STATE_NONE = 0;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_CALIBRATING = 4;

    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Both directions of the handshake use this length: exactly 24 bytes of APP_FRAME.toBytes are
     * written, then the read blocks until 24 bytes from the meter have arrived.
     */
    static final int FRAME_SIZE = 24;
    static final byte ACK = 0x06;
    /** This app's frame. */
    static final CommandFrame APP_FRAME = new CommandFrame(new byte[] { 1, 0, 0, 0, 0 }, "JPEG Viewer",
            (byte)0, (byte)0);
    /** How long the meter's user has to aim it before its greeting counts as missing. */
    private static final long GREETING_MILLIS = 120000;
    private static final String TAG = "MeterConnection";

    private final CalibrationFragment fragment;
    private final Context context;
    /**
     * Title changes and the leave toast are posted here because setState and leave are also called
     * from the I/O thread and the pass's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so exchanges run strictly in turn: a command's write and its read are one task
     * and cannot interleave with another exchange's bytes.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Volatile because connect sets it on the I/O thread while stop reads it on whichever thread
     * calls stop.
     */
    private volatile BluetoothSocket socket;
    /**
     * Set in connect on the I/O thread and used only by tasks on that same thread.
     */
    private InputStream input;
    private OutputStream output;
    private CommandFrame deviceInfo;
    private String deviceName;
    /**
     * Once true, leave does nothing, and failed or late exchanges return null rather than
     * throwing.
     */
    private volatile boolean stopped = false;

    MeterConnection(CalibrationFragment fragment) {
        this.fragment = fragment;
        // The fragment must be attached here, since getActivity is dereferenced. The application
        // context is kept because it outlives any one activity.
        context = fragment.getActivity().getApplicationContext();
    }

    /**
     * Connects and exchanges frames on the I/O thread, then starts the fragment's pass. A device
     * that can't be reached leaves the calibration with not_connected.
     */
    void connect(final BluetoothDevice device) {
        setState(STATE_CONNECTING);
        io.execute(new Runnable() {
            public void run() {
                try {
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    socket.connect();
                    input = socket.getInputStream();
                    output = socket.getOutputStream();
                    // The app's frame is written before the read below because the handshake has
                    // the app speak first. The meter's frame is parsed from offset 0 of exactly
                    // FRAME_SIZE bytes.
                    output.write(APP_FRAME.toBytes(), 0, FRAME_SIZE);
                    output.flush();
                    deviceInfo = CommandFrame.parse(readFully(FRAME_SIZE), 0);
                    // Set before STATE_CONNECTED because that state's title formats deviceName;
                    // before this it is null.
                    deviceName = device.getName();
                    setState(STATE_CONNECTED);
                    // This runs on the I/O thread, so any exchange the pass submits is queued
                    // behind this task and starts only after it returns.
                    fragment.startPass(MeterConnection.this);
                } catch (IOException e) {
                    Log.e(TAG, "Connecting failed", e);
                    leave(context.getText(StringIds.not_connected));
                }
            }
        });
    }

    /**
     * Closes the link; failures after this are not reported, since the user has left.
     */
    void stop() {
        // Set before the shutdown and close, so an exchange that fails because of them sees
        // stopped and returns null instead of reporting.
        stopped = true;
        // shutdownNow interrupts the running task and makes later submits throw
        // RejectedExecutionException, which exchange turns into null.
        io.shutdownNow();
        if (socket != null) {
            // Closing the socket also aborts a read blocked in readFully, which then fails inside
            // its task.
            try { socket.close(); } catch (IOException e) { }
        }
    }

    /** The meter's frame from the handshake. */
    CommandFrame getDeviceInfo() {
        // Null until the handshake in connect has read the meter's frame.
        return deviceInfo;
    }

    /**
     * Waits for n bytes from the meter: null when they don't come within GREETING_MILLIS or the
     * link was stopped.
     */
    byte[] readBytes(int n) throws IOException {
        // Nothing is written; the task only reads n bytes, which is how the single greeting byte
        // is awaited.
        return exchange(null, n, GREETING_MILLIS);
    }

    void sendAck() throws IOException {
        // A reply length of 0 makes readFully return an empty array at once, so this only writes
        // the byte, and the null-or-empty result is dropped.
        exchange(new byte[] { ACK }, 0, GREETING_MILLIS);
    }

    /**
     * Sends the command with its parameters and returns the reply of replyLength bytes. Throws
     * when the link fails or the reply does not come within timeoutMillis; null only once the
     * link has been stopped.
     */
    byte[] sendCommand(byte command, byte[] params, int replyLength, long timeoutMillis) throws IOException {
        // Example: command 102 with progress 128 gives the 3 bytes {102, 1, (byte)128}. params
        // must hold at most 255 bytes for the count byte to carry its length.
        final byte[] frame = new byte[2 + params.length];
        frame[0] = command;
        frame[1] = (byte)params.length;
        System.arraycopy(params, 0, frame, 2, params.length);
        final byte[] reply = exchange(frame, replyLength, timeoutMillis);
        // A null from exchange means a timeout, an interrupt or a refused submit; it is an error
        // only while the link is still open.
        if (reply == null && !stopped)
            throw new IOException("No reply to command " + command);
        return reply;
    }

    /** As sendCommand, with null in place of the exception. */
    byte[] writeAndRead(byte command, byte[] params, int replyLength, long timeoutMillis) {
        try {
            return sendCommand(command, params, replyLength, timeoutMillis);
        } catch (IOException e) {
            Log.e(TAG, "Command " + command + " failed", e);
            // Only logged: leave is not called, so the link stays open and the caller decides
            // whether a null reply ends the pass.
            return null;
        }
    }

    /** Shows the state in the calibration screen's title. */
    void setState(int state) {
        // The title text is resolved on the calling thread and only setTitle is posted, so a
        // change made while no activity is attached is dropped.
        final CharSequence title;
        switch (state) {
        case STATE_CONNECTING:
            title = context.getText(StringIds.title_connecting);
            break;
        case STATE_CONNECTED:
            title = context.getString(StringIds.title_connected_to, deviceName);
            break;
        case STATE_CALIBRATING:
            title = context.getText(StringIds.title_calibrating);
            break;
        default:
            title = context.getText(StringIds.title_not_connected);
        }
        handler.post(new Runnable() {
            public void run() {
                // The activity is fetched when the post runs, not when it is queued, because it
                // may have been recreated or finished in between.
                final Activity activity = fragment.getActivity();
                if (activity != null) activity.setTitle(title);
            }
        });
    }

    /** The CalibrationActivity now showing, or null while there is none. */
    Activity getActivity() {
        return fragment.getActivity();
    }

    /** The app gives up on the meter: the code is logged with the message. */
    void abort(String message, int code) {
        Log.e(TAG, message + " (" + code + ")");
        leave(message);
    }

    /** The meter ended the operation. */
    void reportFailure(String message) {
        leave(message);
    }

    /** The link failed: the code is logged with the message. */
    void reportError(String message, int code) {
        Log.e(TAG, message + " (" + code + ")");
        leave(message);
    }

    /**
     * Closes the link and leaves the calibration screen with the message in a toast; its result
     * stays cancelled.
     */
    private void leave(final CharSequence message) {
        // Whichever failure arrives first closes the link and shows its message; any later one
        // sees stopped and returns here.
        if (stopped) return;
        // stop runs before the post, so the pass's next exchange is refused and returns null at
        // once instead of waiting out its timeout.
        stop();
        setState(STATE_NONE);
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                final Activity activity = fragment.getActivity();
                if (activity != null) activity.finish();
            }
        });
    }

    /**
     * Writes the bytes (if any) and reads replyLength bytes on the I/O thread. Null when the reply
     * is not complete within timeoutMillis or the link was stopped.
     */
    private byte[] exchange(final byte[] bytes, final int replyLength, long timeoutMillis) throws IOException {
        final Future<byte[]> reply;
        try {
            reply = io.submit(new Callable<byte[]>() {
                public byte[] call() throws IOException {
                    if (bytes != null) {
                        output.write(bytes);
                        output.flush();
                    }
                    return readFully(replyLength);
                }
            });
        } catch (RejectedExecutionException e) {
            return null;
        }
        try {
            // Blocks the calling thread, not the I/O thread, for at most timeoutMillis; readBytes,
            // for example, waits up to 120000 ms for the greeting.
            return reply.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            reply.cancel(true);
            return null;
        } catch (InterruptedException e) {
            // An interrupt of the waiting thread is treated like a timeout.
            return null;
        } catch (ExecutionException e) {
            // A task failure after stop, such as the read ending because stop closed the socket,
            // gives null. Any other failure is rethrown with the task's cause.
            if (stopped) return null;
            throw new IOException(e.getCause());
        }
    }

    /**
     * InputStream.read may return fewer bytes than asked, so this loops until n bytes are in; a
     * 73-byte reply arriving as 40 and then 33 bytes takes two reads. n of 0 returns an empty
     * array without reading, and -1 means the stream ended.
     */
    private byte[] readFully(int n) throws IOException {
        final byte[] bytes = new byte[n];
        for (int got = 0; got < n; ) {
            final int r = input.read(bytes, got, n - got);
            if (r < 0) throw new IOException("The meter closed the link");
            got += r;
        }
        return bytes;
    }
}
