package com.elmera.jpegviewer.calibration;

/** Skeleton: filled by the issue "Calibration over Bluetooth and evaluation". */
class MeterThread extends Thread {
    final MeterConnection connection;
    MeterThread(MeterConnection connection) { this.connection = connection; }
}
