package com.elmera.jpegviewer;

/**
 * Keeps a fixed reference to the owning calibration activity.
 */
class OwnerRef implements com.a.a.a.a.a {
    final ColourCalibrationActivity owner;
    
    OwnerRef(ColourCalibrationActivity owner) {
        this.owner = owner;
    }
}
