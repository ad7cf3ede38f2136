package com.elmera.jpegviewer;

/**
 * Runs the header stage for one page index, on the new thread JpegViewer.startPreview starts for it.
 */
class HeaderLoadRunnable implements Runnable {
    private final int index;
    final JpegViewer owner;

    HeaderLoadRunnable(JpegViewer owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public void run() {
        this.owner.runStep(this.index, LoadStage.LOAD_HEADER);
    }
}
