/*
 * Drives one colour channel's scale from a seek bar: the label always shows progress offset by 64,
 * while only user moves store the derived scale in both the owner's currentValues and Global and
 * ask the viewer to render again.
 */
package com.elmera.jpegviewer;

import android.widget.SeekBar;
import android.widget.TextView;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final ColourCalibrationActivity owner;
    protected TextView label;
    protected int index;

    SeekBarListener(ColourCalibrationActivity owner, TextView label, int index) {
        this.owner = owner;
        this.label = label;
        this.index = index;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        label.setText(progress - 64 + "");
        if (fromUser) {
            // Equals 0.75 + progress/256: progress 0 gives 0.75 (label -64), 64 gives 1.0 (label
            // 0), 128 gives 1.25 (label 64).
            double scale = (1 + 2 * progress * 0.25 / 128.00) - 0.25;
            Global.setScale(index, owner.currentValues[index] = scale);
            owner.taskFragment.getController().requestRender();
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) { }
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
