/*
 * Lists the five load stages that JpegViewer.runStep is called with.
 */
package com.elmera.jpegviewer;

enum LoadStage {
    LOAD_HEADER,
    INIT_PREVIEW,
    DECODE_PREVIEW,
    INIT_FULL_VIEW,
    DECODE_FULL_VIEW
}
