/* libjpegDecoder: what the decoder (jpegDecoder.c) shares with the colour-model builder
 * (colourModel.c). */
#ifndef JPEG_DECODER_H
#define JPEG_DECODER_H

#include <jni.h>
#include <stdint.h>
#include <stdio.h>

/* A colour table: 3 x 256 output levels, red, green then blue. */
#define TABLE_SIZE 768

/* Makes the given table the current (device) table. */
void setCurrentTable(const unsigned char *table);

/* Opens the file that a Java string names, in fopen's mode; NULL when the name is null or the
 * file can't be opened. */
FILE *openNamedFile(JNIEnv *env, jstring filename, const char *mode);

/* True when the interrupt flag behind the handle (0 = none) is set; read as volatile, since
 * another thread sets it. */
static inline int isInterrupted(jlong handle)
{
    return handle != 0 && *(volatile int *)(intptr_t)handle != 0;
}

#endif
