package com.elmera.jpegviewer;

/**
 * Runs the header stage for one page index, presumably on whatever thread this is posted to.
 */
class HeaderLoadRunnable implements Runnable {
    private final int index;
    final JpegViewer owner;

    HeaderLoadRunnable(JpegViewer jpegViewer, int i) {
        this.owner = jpegViewer;
        this.index = i;
    }

    public void run() {
        this.owner.runStep(this.index, LoadStage.LOAD_HEADER);
    }
}
