/*
 * Holds the MeterConnection that a subclass's pass uses for every exchange with the meter.
 */
package com.elmera.jpegviewer.calibration;

/**
 * A pass that runs on its own thread and talks to the meter through the connection.
 */
class MeterThread extends Thread {
    final MeterConnection connection;

    MeterThread(MeterConnection connection) { this.connection = connection; }
}
