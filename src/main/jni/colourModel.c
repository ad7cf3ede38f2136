/* libjpegDecoder: the native methods of com.elmera.jpegviewer.calibration.FullCalibrationTask.
 *
 * STAND-IN: buildLUT is a plain stand-in for the real colour-model solver, which can't be had
 * (and would outgrow its callers). It still computes its table from the measured readings: one
 * curve per channel that brings that channel's measured ramp onto the white ramp's shape. It
 * writes the same 768-byte table format as the decoder's (3 x 256 output levels, red, green then
 * blue). */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "jpegDecoder.h"

/* Result codes of buildLUT, as FullCalibrationTask.buildColourModel maps them. */
#define BUILT 0
#define INTERRUPTED 1
#define UNUSABLE 2
#define UNWRITABLE 3

/* The largest number of ramp levels (blockBytes): distinct levels 1..255. */
#define MAX_LEVELS 255

/* The Progress object buildLUT reports to, with the methods it calls. */
typedef struct {
    JNIEnv *env;
    jobject progress;
    jmethodID beginTask, tellProgress, completeCurrentTask;
} Reporter;

/* Calls one of the Progress methods taking an int (or none when method is completeCurrentTask);
 * false when it threw. */
static int report(Reporter *r, jmethodID method, int value)
{
    if (method == r->completeCurrentTask) {
        (*r->env)->CallVoidMethod(r->env, r->progress, method);
    } else {
        (*r->env)->CallVoidMethod(r->env, r->progress, method, value);
    }
    return !(*r->env)->ExceptionCheck(r->env);
}

/* The index of colour (r, g, b) in the encoding table of count colours, or -1. */
static int findColour(const jbyte *colours, int count, int r, int g, int b)
{
    int i;
    for (i = 0; i < count; i++) {
        if ((colours[3 * i] & 0xFF) == r && (colours[3 * i + 1] & 0xFF) == g
                && (colours[3 * i + 2] & 0xFF) == b) {
            return i;
        }
    }
    return -1;
}

/* The value at x of the piecewise linear curve through (xs[i], ys[i]), xs increasing; flat
 * beyond its ends. */
static double interpolate(const double *xs, const double *ys, int count, double x)
{
    int i;
    if (x <= xs[0]) {
        return ys[0];
    }
    for (i = 1; i < count; i++) {
        if (x <= xs[i]) {
            return ys[i - 1] + (ys[i] - ys[i - 1]) * (x - xs[i - 1]) / (xs[i] - xs[i - 1]);
        }
    }
    return ys[count - 1];
}

/* Builds the colour table from the readings (stand-in solver, see the top of this file) and
 * writes it to symmetryFile. blockBytes are the ramp levels (ascending); encodingTable the colours
 * shown (3 bytes each, as DeviceCalibrationThread.buildCommandTable lays them out); readings three
 * floats per colour, whose sum is taken as the colour's response. Each ramp (red, green, blue,
 * white) is normalised against black and its own full level, with level 0 anchored at 0; the
 * table maps value v of channel c to the level where c's ramp reaches the white ramp's response
 * at v (both by linear interpolation), so each channel follows the white ramp's shape. Reports
 * tasks 0 to 4 through reportProgress (0 to 2: the red, green and blue ramps; 3: the white
 * target; 4: the table), polling interruptHandle at every step. Returns 1 once interrupted
 * (nothing written), 2 for readings it can't use (missing colours, NaN, a ramp that does not rise
 * above black at every level), else makes the table the current one and returns 3 when the file
 * can't be written, 0 when it was. model, matrix, saturation and symmetric are not used by this stand-in. */
JNIEXPORT jint JNICALL Java_com_elmera_jpegviewer_calibration_FullCalibrationTask_buildLUT(
        JNIEnv *env, jclass cls, jstring model, jbyteArray blockBytes, jbyteArray encodingTable,
        jfloatArray readings, jdoubleArray matrix, jdouble saturation, jboolean symmetric,
        jstring symmetryFile, jlong interruptHandle, jobject reportProgress)
{
    /* Ramp k: 0 red, 1 green, 2 blue, 3 white; point 0 is the anchor (0, 0). */
    static const int ramps[4][3] = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {1, 1, 1}};
    double levels[MAX_LEVELS + 1], ramp[4][MAX_LEVELS + 1], target[256];
    unsigned char table[TABLE_SIZE];
    int levelCount, colourCount, result = UNUSABLE, i, k, c, v, black;
    jbyte *steps = NULL, *colours = NULL;
    jfloat *values = NULL;
    Reporter r;
    jclass progressClass;
    FILE *file;

    if (isInterrupted(interruptHandle)) {
        return INTERRUPTED;
    }
    if (blockBytes == NULL || encodingTable == NULL || readings == NULL || reportProgress == NULL) {
        return UNUSABLE;
    }
    levelCount = (*env)->GetArrayLength(env, blockBytes);
    colourCount = (*env)->GetArrayLength(env, encodingTable) / 3;
    if (levelCount < 1 || levelCount > MAX_LEVELS
            || (*env)->GetArrayLength(env, readings) < 3 * colourCount) {
        return UNUSABLE;
    }
    r.env = env;
    r.progress = reportProgress;
    progressClass = (*env)->GetObjectClass(env, reportProgress);
    r.beginTask = (*env)->GetMethodID(env, progressClass, "beginTask", "(I)V");
    r.tellProgress = (*env)->GetMethodID(env, progressClass, "tellProgress", "(I)V");
    r.completeCurrentTask = (*env)->GetMethodID(env, progressClass, "completeCurrentTask", "()V");
    if (r.beginTask == NULL || r.tellProgress == NULL || r.completeCurrentTask == NULL) {
        return UNUSABLE;
    }
    steps = (*env)->GetByteArrayElements(env, blockBytes, NULL);
    colours = (*env)->GetByteArrayElements(env, encodingTable, NULL);
    values = (*env)->GetFloatArrayElements(env, readings, NULL);
    if (steps == NULL || colours == NULL || values == NULL) {
        goto done;
    }

    /* The levels, strictly ascending above the anchor 0, and black's response. */
    levels[0] = 0;
    for (i = 0; i < levelCount; i++) {
        levels[i + 1] = steps[i] & 0xFF;
        if (levels[i + 1] <= levels[i]) {
            goto done;
        }
    }
    black = findColour(colours, colourCount, 0, 0, 0);
    if (black < 0) {
        goto done;
    }

    /* Tasks 0 to 2 normalise the red, green and blue ramps; task 3 the white ramp, then the
     * white target of every level. */
    for (k = 0; k < 4; k++) {
        double low = values[3 * black] + values[3 * black + 1] + values[3 * black + 2], full = 0;
        if (!report(&r, r.beginTask, k)) {
            goto done;
        }
        ramp[k][0] = 0;
        for (i = levelCount - 1; i >= 0; i--) {
            int at, level = steps[i] & 0xFF;
            at = findColour(colours, colourCount, ramps[k][0] * level, ramps[k][1] * level,
                    ramps[k][2] * level);
            if (at < 0) {
                goto done;
            }
            ramp[k][i + 1] = values[3 * at] + values[3 * at + 1] + values[3 * at + 2] - low;
            if (i == levelCount - 1) {
                full = ramp[k][i + 1];
            }
            if (isnan(ramp[k][i + 1]) || !(full > 0)) {
                goto done;
            }
            ramp[k][i + 1] /= full;
            if (isInterrupted(interruptHandle)) {
                result = INTERRUPTED;
                goto done;
            }
            if (k < 3 && !report(&r, r.tellProgress, (levelCount - i) * 54 / levelCount)) {
                goto done;
            }
        }
        for (i = 1; i <= levelCount; i++) {
            if (!(ramp[k][i] > ramp[k][i - 1])) {
                goto done;
            }
        }
        if (k < 3 && !report(&r, r.completeCurrentTask, 0)) {
            goto done;
        }
    }
    for (v = 0; v < 256; v++) {
        target[v] = interpolate(levels, ramp[3], levelCount + 1, v);
        if (isInterrupted(interruptHandle)) {
            result = INTERRUPTED;
            goto done;
        }
        if (!report(&r, r.tellProgress, v + 1)) {
            goto done;
        }
    }
    if (!report(&r, r.completeCurrentTask, 0)) {
        goto done;
    }

    /* Task 4: the table, each channel's ramp inverted at the white target. */
    if (!report(&r, r.beginTask, 4)) {
        goto done;
    }
    for (v = 0; v < 256; v++) {
        for (c = 0; c < 3; c++) {
            double level = floor(interpolate(ramp[c], levels, levelCount + 1, target[v]) + 0.5);
            table[c * 256 + v] = (unsigned char)(level < 0 ? 0 : (level > 255 ? 255 : level));
        }
        if (isInterrupted(interruptHandle)) {
            result = INTERRUPTED;
            goto done;
        }
        if (!report(&r, r.tellProgress, v + 1)) {
            goto done;
        }
    }
    if (!report(&r, r.completeCurrentTask, 0)) {
        goto done;
    }

    /* The table becomes the current one, then goes to symmetryFile. */
    setCurrentTable(table);
    result = UNWRITABLE;
    file = openNamedFile(env, symmetryFile, "wb");
    if (file == NULL) {
        goto done;
    }
    if (fwrite(table, 1, TABLE_SIZE, file) != TABLE_SIZE) {
        fclose(file);
        goto done;
    }
    if (fclose(file) != 0) {
        goto done;
    }
    result = BUILT;

done:
    if (steps != NULL) {
        (*env)->ReleaseByteArrayElements(env, blockBytes, steps, JNI_ABORT);
    }
    if (colours != NULL) {
        (*env)->ReleaseByteArrayElements(env, encodingTable, colours, JNI_ABORT);
    }
    if (values != NULL) {
        (*env)->ReleaseFloatArrayElements(env, readings, values, JNI_ABORT);
    }
    return result;
}

/* Reads back a table file that buildLUT wrote: 0 when it holds exactly a 768-byte table, 1 when
 * it can't be opened, 2 when its size is wrong. The current table is not changed. */
JNIEXPORT jint JNICALL Java_com_elmera_jpegviewer_calibration_FullCalibrationTask_readColourModel(
        JNIEnv *env, jclass cls, jstring filename)
{
    unsigned char table[TABLE_SIZE + 1];
    FILE *file = openNamedFile(env, filename, "rb");
    size_t size;

    if (file == NULL) {
        return 1;
    }
    size = fread(table, 1, sizeof(table), file);
    fclose(file);
    return size == TABLE_SIZE ? 0 : 2;
}
