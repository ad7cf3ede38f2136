package com.elmera.jpegviewer.calibration;

import android.app.Activity;

import java.io.IOException;

/** Skeleton: filled by the issue "Calibration over Bluetooth and evaluation". */
class MeterConnection {
    private static UnsupportedOperationException todo() {
        return new UnsupportedOperationException("issue: Calibration over Bluetooth and evaluation");
    }
    CommandFrame getDeviceInfo() { throw todo(); }
    byte[] readBytes(int n) throws IOException { throw todo(); }
    void sendAck() throws IOException { throw todo(); }
    byte[] sendCommand(byte command, byte[] params, int replyLength, long timeoutMillis) throws IOException { throw todo(); }
    byte[] writeAndRead(byte command, byte[] params, int replyLength, long timeoutMillis) { throw todo(); }
    void setState(int state) { throw todo(); }
    Activity getActivity() { throw todo(); }
    void abort(String message, int code) { throw todo(); }
    void reportFailure(String message) { throw todo(); }
    void reportError(String message, int code) { throw todo(); }
}
