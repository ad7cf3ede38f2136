/* libjpegDecoder: the native methods of com.elmera.jpegviewer.Global. JPEG decoding (with
 * libjpeg's DCT scaling) into 256 x 256 texture tiles, the colour tables the tiles go through,
 * native byte handles, direct buffers and interrupt flags. */
#include <jni.h>
#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>
#include <zlib.h>

#include "jpegDecoder.h"

/* Bytes in native memory with their count; a pointer to one is the handle that readFile and
 * wrapNativeByteArray return. */
typedef struct {
    size_t size;
    unsigned char bytes[];
} NativeBytes;

/* libjpeg error manager that jumps back to the caller instead of exiting the process. */
typedef struct {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
} ErrorManager;

/* The current (device) table and the Adobe RGB table; adobeLoaded tells whether the latter
 * has been loaded. */
static unsigned char currentTable[TABLE_SIZE];
static unsigned char adobeTable[TABLE_SIZE];
static int adobeLoaded = 0;

/* Fills a table with the identity: every level of every channel maps to itself. */
static void fillIdentity(unsigned char *table)
{
    int i;
    for (i = 0; i < TABLE_SIZE; i++) {
        table[i] = (unsigned char)(i & 0xFF);
    }
}

/* Runs when the library loads: the current table starts as the identity. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    fillIdentity(currentTable);
    return JNI_VERSION_1_6;
}

/* Makes the given table the current (device) table. */
void setCurrentTable(const unsigned char *table)
{
    memcpy(currentTable, table, TABLE_SIZE);
}

/* Opens the file that a Java string names, in fopen's mode; NULL when the name is null or the
 * file can't be opened. */
FILE *openNamedFile(JNIEnv *env, jstring filename, const char *mode)
{
    const char *path;
    FILE *file;

    if (filename == NULL || (path = (*env)->GetStringUTFChars(env, filename, NULL)) == NULL) {
        return NULL;
    }
    file = fopen(path, mode);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return file;
}

/* Stores a table as the current one, or as the Adobe RGB one when adobe is set. */
static void installTable(const unsigned char *table, jboolean adobe)
{
    if (adobe) {
        memcpy(adobeTable, table, TABLE_SIZE);
        adobeLoaded = 1;
    } else {
        setCurrentTable(table);
    }
}

/* The table a colour goes through: the Adobe one when asked for and loaded, else the current
 * one. */
static const unsigned char *selectTable(int adobe)
{
    return (adobe && adobeLoaded) ? adobeTable : currentTable;
}

/* libjpeg error exit: jumps back to the setjmp of the function that runs the decoder. */
static void errorExit(j_common_ptr cinfo)
{
    longjmp(((ErrorManager *)cinfo->err)->jump, 1);
}

/* libjpeg message output: warnings about corrupt data are not printed. */
static void silentMessage(j_common_ptr cinfo)
{
}

/* Prepares a decompress struct with the jumping error manager; the caller then calls setjmp
 * on err->jump before jpeg_create_decompress. */
static void prepareDecoder(struct jpeg_decompress_struct *cinfo, ErrorManager *err)
{
    memset(cinfo, 0, sizeof(*cinfo));
    cinfo->err = jpeg_std_error(&err->pub);
    err->pub.error_exit = errorExit;
    err->pub.output_message = silentMessage;
}

/* Reads the whole file into native memory; returns its handle, or 0 when the file can't be
 * read. */
JNIEXPORT jlong JNICALL Java_com_elmera_jpegviewer_Global_readFile(JNIEnv *env, jclass cls,
        jstring filename)
{
    FILE *file = openNamedFile(env, filename, "rb");
    long size;
    NativeBytes *data = NULL;

    if (file == NULL) {
        return 0;
    }
    if (fseek(file, 0, SEEK_END) == 0 && (size = ftell(file)) >= 0 && fseek(file, 0, SEEK_SET) == 0) {
        data = malloc(sizeof(NativeBytes) + size);
        if (data != NULL) {
            data->size = (size_t)size;
            if (fread(data->bytes, 1, (size_t)size, file) != (size_t)size) {
                free(data);
                data = NULL;
            }
        }
    }
    fclose(file);
    return (jlong)(intptr_t)data;
}

/* Copies the first size bytes of the Java array into native memory (the array may move) and
 * returns their handle, the same kind as readFile's; 0 when size is out of range or memory is
 * short. */
JNIEXPORT jlong JNICALL Java_com_elmera_jpegviewer_Global_wrapNativeByteArray(JNIEnv *env,
        jclass cls, jint size, jbyteArray array)
{
    NativeBytes *data;

    if (array == NULL || size < 0 || size > (*env)->GetArrayLength(env, array)) {
        return 0;
    }
    data = malloc(sizeof(NativeBytes) + size);
    if (data == NULL) {
        return 0;
    }
    data->size = (size_t)size;
    (*env)->GetByteArrayRegion(env, array, 0, size, (jbyte *)data->bytes);
    return (jlong)(intptr_t)data;
}

/* Frees a handle of readFile or wrapNativeByteArray. */
JNIEXPORT void JNICALL Java_com_elmera_jpegviewer_Global_releaseNativeByteArray(JNIEnv *env,
        jclass cls, jlong handle)
{
    free((void *)(intptr_t)handle);
}

/* Reads the JPEG header of the handle's bytes. False when they are not a JPEG; else dims holds
 * the output (width, height) at scale 1/8, 1/4, 1/2 and 1/1, then -1. isByteCompressed (the
 * bytes are compressed JPEG, always so) changes nothing. */
JNIEXPORT jboolean JNICALL Java_com_elmera_jpegviewer_Global_decodeJpegHeader(JNIEnv *env,
        jclass cls, jlong handle, jboolean isByteCompressed, jintArray dimsArray)
{
    NativeBytes *data = (NativeBytes *)(intptr_t)handle;
    struct jpeg_decompress_struct cinfo;
    ErrorManager err;
    jint dims[9];
    int i;

    if (data == NULL || dimsArray == NULL || (*env)->GetArrayLength(env, dimsArray) < 9) {
        return JNI_FALSE;
    }
    prepareDecoder(&cinfo, &err);
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        return JNI_FALSE;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_mem_src(&cinfo, data->bytes, data->size);
    jpeg_read_header(&cinfo, TRUE);
    for (i = 0; i < 4; i++) {
        cinfo.scale_num = 1;
        cinfo.scale_denom = 8 >> i;
        jpeg_calc_output_dimensions(&cinfo);
        dims[2 * i] = (jint)cinfo.output_width;
        dims[2 * i + 1] = (jint)cinfo.output_height;
    }
    dims[8] = -1;
    jpeg_destroy_decompress(&cinfo);
    (*env)->SetIntArrayRegion(env, dimsArray, 0, 9, dims);
    return JNI_TRUE;
}

/* Reads a 16-bit value of a TIFF block in its byte order (big: Motorola). */
static unsigned readU16(const unsigned char *p, int big)
{
    return big ? (unsigned)(p[0] << 8 | p[1]) : (unsigned)(p[1] << 8 | p[0]);
}

/* Reads a 32-bit value of a TIFF block in its byte order (big: Motorola). */
static unsigned long readU32(const unsigned char *p, int big)
{
    return big ? (unsigned long)readU16(p, 1) << 16 | readU16(p + 2, 1)
               : (unsigned long)readU16(p + 2, 0) << 16 | readU16(p, 0);
}

/* Finds a tag in the IFD at offset ifd of a TIFF block of size bytes; returns its 12-byte
 * entry, or NULL when the IFD lacks it or runs past the block. */
static const unsigned char *findTag(const unsigned char *tiff, size_t size, int big,
        unsigned long ifd, unsigned tag)
{
    unsigned count, i;
    size_t at;

    if (ifd > size || size - ifd < 2) {
        return NULL;
    }
    count = readU16(tiff + ifd, big);
    for (i = 0; i < count; i++) {
        at = ifd + 2 + (size_t)12 * i;
        if (at + 12 > size) {
            return NULL;
        }
        if (readU16(tiff + at, big) == tag) {
            return tiff + at;
        }
    }
    return NULL;
}

/* The ColorSpace tag (0xA001) of the Exif IFD, which IFD0's ExifIFDPointer (0x8769) leads to,
 * in the TIFF block of an APP1 "Exif" segment; 1 when the block has none. */
static int exifColorSpace(const unsigned char *tiff, size_t size)
{
    const unsigned char *entry;
    int big;

    if (size < 8 || (memcmp(tiff, "II", 2) != 0 && memcmp(tiff, "MM", 2) != 0)) {
        return 1;
    }
    big = tiff[0] == 'M';
    entry = findTag(tiff, size, big, readU32(tiff + 4, big), 0x8769);
    if (entry == NULL) {
        return 1;
    }
    entry = findTag(tiff, size, big, readU32(entry + 8, big), 0xA001);
    if (entry == NULL) {
        return 1;
    }
    return readU16(entry + 2, big) == 4 ? (int)readU32(entry + 8, big) : (int)readU16(entry + 8, big);
}

/* The EXIF ColorSpace tag of the handle's JPEG (1 = sRGB, 65535 = uncalibrated, as Adobe RGB
 * files carry it); 1 when the file has no such tag or is no JPEG. */
JNIEXPORT jint JNICALL Java_com_elmera_jpegviewer_Global_decodeExifColorSpace(JNIEnv *env,
        jclass cls, jlong handle)
{
    NativeBytes *data = (NativeBytes *)(intptr_t)handle;
    struct jpeg_decompress_struct cinfo;
    ErrorManager err;
    jpeg_saved_marker_ptr marker;
    int colorSpace = 1;

    if (data == NULL) {
        return 1;
    }
    prepareDecoder(&cinfo, &err);
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        return 1;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_mem_src(&cinfo, data->bytes, data->size);
    jpeg_save_markers(&cinfo, JPEG_APP0 + 1, 0xFFFF);
    jpeg_read_header(&cinfo, TRUE);
    for (marker = cinfo.marker_list; marker != NULL; marker = marker->next) {
        if (marker->marker == JPEG_APP0 + 1 && marker->data_length >= 6
                && memcmp(marker->data, "Exif\0\0", 6) == 0) {
            colorSpace = exifColorSpace(marker->data + 6, marker->data_length - 6);
            break;
        }
    }
    jpeg_destroy_decompress(&cinfo);
    return colorSpace;
}

/* Decodes the handle's JPEG at the libjpeg scale (1/8, 1/4, 1/2, 1/1) whose output is iWidth x
 * iHeight, as RGB, into tiles: outputArray holds direct buffers, `tileColumns` tile columns per tile row,
 * each tile tileHeight rows of iScanLineSizeBytes, iScanLineSizeBytes / iPixelSizeBytes pixels wide.
 * Pixels are R,G,B (iPixelSizeBytes 3) or R,G,B,255 (4); bytes outside the image are left as they
 * are. iPixelType & 3: 0 plain; 1 through the table; 2 through the table after stretching each
 * channel value from levels[0] (low) .. [1] (high) to 0..255 (no stretch when high <=
 * low); 3 through the table while measuring the lowest and highest channel value of the decoded
 * pixels into levels[0] and [1]. iPixelType & 4 picks the Adobe table. The interrupt
 * flag at `interruptHandle` (0 = none) is polled between rows. Returns true when the whole image was
 * written; false on bad data, no matching scale, too few or unusable tiles, or an interrupt.
 * isByteCompressed changes nothing. */
JNIEXPORT jboolean JNICALL Java_com_elmera_jpegviewer_Global_decodeJpeg(JNIEnv *env, jclass cls,
        jlong handle, jint iWidth, jint iHeight, jint iScanLineSizeBytes, jint iPixelSizeBytes,
        jint iPixelType, jboolean isByteCompressed, jobjectArray outputArray, jint tileColumns, jint tileHeight,
        jintArray levels, jlong interruptHandle)
{
    NativeBytes *data = (NativeBytes *)(intptr_t)handle;
    int mode = iPixelType & 3;
    int tileWidth, tileCount, needed, denom, i, c, low = 255, high = 0;
    unsigned char map[3][256];
    const unsigned char *table = selectTable(iPixelType & 4);
    unsigned char **tiles;
    jint flags[2] = {0, 255};
    struct jpeg_decompress_struct cinfo;
    ErrorManager err;
    JSAMPROW row;
    jobject buffer;

    if (data == NULL || outputArray == NULL || (iPixelSizeBytes != 3 && iPixelSizeBytes != 4)
            || iScanLineSizeBytes < iPixelSizeBytes || tileColumns <= 0 || tileHeight <= 0 || iWidth <= 0
            || iHeight <= 0) {
        return JNI_FALSE;
    }
    if (mode >= 2 && (levels == NULL
            || (*env)->GetArrayLength(env, levels) < 2)) {
        return JNI_FALSE;
    }
    tileWidth = iScanLineSizeBytes / iPixelSizeBytes;
    needed = ((iHeight + tileHeight - 1) / tileHeight) * tileColumns;
    tileCount = (*env)->GetArrayLength(env, outputArray);
    if ((iWidth + tileWidth - 1) / tileWidth > tileColumns || tileCount < needed) {
        return JNI_FALSE;
    }

    /* The tiles' memory, each checked to hold a whole tile. */
    tiles = malloc(sizeof(unsigned char *) * needed);
    if (tiles == NULL) {
        return JNI_FALSE;
    }
    for (i = 0; i < needed; i++) {
        buffer = (*env)->GetObjectArrayElement(env, outputArray, i);
        tiles[i] = NULL;
        if (buffer != NULL) {
            if ((*env)->GetDirectBufferCapacity(env, buffer) >= (jlong)tileHeight * iScanLineSizeBytes) {
                tiles[i] = (*env)->GetDirectBufferAddress(env, buffer);
            }
            (*env)->DeleteLocalRef(env, buffer);
        }
        if (tiles[i] == NULL) {
            free(tiles);
            return JNI_FALSE;
        }
    }

    /* One lookup per channel and level: the table, after the stretch in mode 2. */
    if (mode == 2) {
        (*env)->GetIntArrayRegion(env, levels, 0, 2, flags);
    }
    for (c = 0; c < 3; c++) {
        for (i = 0; i < 256; i++) {
            int v = i;
            if (mode == 2 && flags[1] > flags[0]) {
                v = ((i - flags[0]) * 255 + (flags[1] - flags[0]) / 2) / (flags[1] - flags[0]);
                v = v < 0 ? 0 : (v > 255 ? 255 : v);
            }
            map[c][i] = mode == 0 ? (unsigned char)i : table[c * 256 + v];
        }
    }

    prepareDecoder(&cinfo, &err);
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        free(tiles);
        return JNI_FALSE;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_mem_src(&cinfo, data->bytes, data->size);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_RGB;
    cinfo.scale_num = 1;
    for (denom = 8; denom >= 1; denom >>= 1) {
        cinfo.scale_denom = denom;
        jpeg_calc_output_dimensions(&cinfo);
        if (cinfo.output_width == (JDIMENSION)iWidth && cinfo.output_height == (JDIMENSION)iHeight) {
            break;
        }
    }
    if (denom == 0) {
        jpeg_destroy_decompress(&cinfo);
        free(tiles);
        return JNI_FALSE;
    }
    jpeg_start_decompress(&cinfo);
    row = (*cinfo.mem->alloc_sarray)((j_common_ptr)&cinfo, JPOOL_IMAGE, iWidth * 3, 1)[0];

    while (cinfo.output_scanline < cinfo.output_height) {
        unsigned y = cinfo.output_scanline;
        unsigned char **tileRow = tiles + (y / tileHeight) * tileColumns;
        size_t rowOffset = (size_t)(y % tileHeight) * iScanLineSizeBytes;
        int x0, x, tx;

        if (isInterrupted(interruptHandle)) {
            jpeg_destroy_decompress(&cinfo);
            free(tiles);
            return JNI_FALSE;
        }
        jpeg_read_scanlines(&cinfo, &row, 1);
        for (tx = 0, x0 = 0; x0 < iWidth; tx++, x0 += tileWidth) {
            unsigned char *dst = tileRow[tx] + rowOffset;
            const unsigned char *src = row + x0 * 3;
            int end = x0 + tileWidth < iWidth ? x0 + tileWidth : iWidth;

            for (x = x0; x < end; x++, src += 3, dst += iPixelSizeBytes) {
                if (mode == 3) {
                    for (c = 0; c < 3; c++) {
                        low = src[c] < low ? src[c] : low;
                        high = src[c] > high ? src[c] : high;
                    }
                }
                dst[0] = map[0][src[0]];
                dst[1] = map[1][src[1]];
                dst[2] = map[2][src[2]];
                if (iPixelSizeBytes == 4) {
                    dst[3] = 255;
                }
            }
        }
    }
    jpeg_destroy_decompress(&cinfo);
    free(tiles);
    if (mode == 3) {
        flags[0] = low;
        flags[1] = high;
        (*env)->SetIntArrayRegion(env, levels, 0, 2, flags);
    }
    return JNI_TRUE;
}

/* Makes the identity the current table; always true. */
JNIEXPORT jboolean JNICALL Java_com_elmera_jpegviewer_Global_initialiseIdentityDecoder(JNIEnv *env,
        jclass cls)
{
    unsigned char table[TABLE_SIZE];
    fillIdentity(table);
    setCurrentTable(table);
    return JNI_TRUE;
}

/* Loads a table from the first len bytes of data, a zlib stream of the 768 table bytes, as the
 * current table (adobe false) or the Adobe RGB one (adobe true). False, with the tables as they
 * were, when len is out of range or the stream does not inflate to exactly 768 bytes. */
JNIEXPORT jboolean JNICALL Java_com_elmera_jpegviewer_Global_initialiseDecoderFromZip(JNIEnv *env,
        jclass cls, jbyteArray data, jint len, jboolean adobe)
{
    unsigned char table[TABLE_SIZE + 1];
    uLongf tableSize = sizeof(table);
    jbyte *packed;
    int ok;

    if (data == NULL || len <= 0 || len > (*env)->GetArrayLength(env, data)) {
        return JNI_FALSE;
    }
    packed = (*env)->GetByteArrayElements(env, data, NULL);
    if (packed == NULL) {
        return JNI_FALSE;
    }
    ok = uncompress(table, &tableSize, (const Bytef *)packed, (uLong)len) == Z_OK
            && tableSize == TABLE_SIZE;
    (*env)->ReleaseByteArrayElements(env, data, packed, JNI_ABORT);
    if (ok) {
        installTable(table, adobe);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Loads a plain table, the first len bytes of data, as the current table (adobe false) or the
 * Adobe RGB one (adobe true). False, with the tables as they were, unless len is 768. */
JNIEXPORT jboolean JNICALL Java_com_elmera_jpegviewer_Global_initialiseDecoderFromFile(JNIEnv *env,
        jclass cls, jbyteArray data, jint len, jboolean adobe)
{
    unsigned char table[TABLE_SIZE];

    if (data == NULL || len != TABLE_SIZE || (*env)->GetArrayLength(env, data) < TABLE_SIZE) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, data, 0, TABLE_SIZE, (jbyte *)table);
    installTable(table, adobe);
    return JNI_TRUE;
}

/* The colour through the current table (the Adobe one when adobe is set and one is loaded),
 * packed 0xRRGGBB. */
JNIEXPORT jint JNICALL Java_com_elmera_jpegviewer_Global_getCorrectedColour(JNIEnv *env,
        jclass cls, jint r, jint g, jint b, jboolean adobe)
{
    const unsigned char *table = selectTable(adobe);
    return table[r & 0xFF] << 16 | table[256 + (g & 0xFF)] << 8 | table[512 + (b & 0xFF)];
}

/* A direct buffer over size bytes of zeroed native memory, which is never freed; null when the
 * memory can't be had. */
JNIEXPORT jobject JNICALL Java_com_elmera_jpegviewer_Global_createNativeByteBuffer(JNIEnv *env,
        jclass cls, jint size)
{
    void *memory;
    jobject buffer;

    if (size < 0 || (memory = calloc(size > 0 ? (size_t)size : 1, 1)) == NULL) {
        return NULL;
    }
    buffer = (*env)->NewDirectByteBuffer(env, memory, size);
    if (buffer == NULL) {
        free(memory);
    }
    return buffer;
}

/* A new interrupt flag, cleared; returns its handle. */
JNIEXPORT jlong JNICALL Java_com_elmera_jpegviewer_Global_createInterupt(JNIEnv *env, jclass cls)
{
    int *flag = malloc(sizeof(int));
    if (flag != NULL) {
        *flag = 0;
    }
    return (jlong)(intptr_t)flag;
}

/* Frees an interrupt flag. */
JNIEXPORT void JNICALL Java_com_elmera_jpegviewer_Global_deleteInterupt(JNIEnv *env, jclass cls,
        jlong handle)
{
    free((void *)(intptr_t)handle);
}

/* Sets or clears an interrupt flag; running decodes and the table build see it at their next
 * poll. */
JNIEXPORT void JNICALL Java_com_elmera_jpegviewer_Global_setInterupt(JNIEnv *env, jclass cls,
        jlong handle, jboolean value)
{
    if (handle != 0) {
        *(volatile int *)(intptr_t)handle = value ? 1 : 0;
    }
}
