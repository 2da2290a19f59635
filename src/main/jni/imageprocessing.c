/*
 * libSharpDeskMobileUtility: the native side of
 * jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing.
 *
 * JPEG work is done with libjpeg, CCITT G3/G4 and TIFF work with libtiff. The PDF container and
 * the BMP files are written here. Return codes are those of the Java class comment: 1 on success
 * (cnvG4BMP: the page count, cnvBMPJPEG: the number of temporary files), -2 out of memory,
 * -3 I/O (a file that cannot be read, decoded or written), -4 a missing input file and -9999
 * anything else (an argument outside the values the app uses).
 *
 * BMP files written here are 24-bit, bottom-up, rows padded to 4 bytes, black and white only.
 * Bilevel rows in memory are packed MSB first, rows padded to a byte, 1 = black.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <setjmp.h>
#include <unistd.h>
#include <jpeglib.h>
#include <tiffio.h>

#define RET_OK 1
#define RET_NOMEM (-2)
#define RET_IO (-3)
#define RET_NOFILE (-4)
#define RET_OTHER (-9999)

/* ImageProcessing.paperSize, in order, portrait width and height in points (1/72 inch). */
static const int paper_pt[][2] = {
    {864, 1296}, /* A3WIDE 12x18in */
    {842, 1191}, /* A3 */
    {595, 842},  /* A4 */
    {420, 595},  /* A5 */
    {729, 1032}, /* B4 (JIS) */
    {516, 729},  /* B5 (JIS) */
    {792, 1224}, /* LEDGER */
    {612, 792},  /* LETTER */
    {612, 1008}, /* LEGAL */
    {522, 756},  /* EXECUTIVE */
    {396, 612},  /* INVOICE */
    {612, 936},  /* FOOLSCAP */
    {765, 1106}, /* S8k 270x390mm */
    {553, 765},  /* S16k 195x270mm */
    {312, 624},  /* DL */
    {459, 649},  /* C5 */
    {297, 684},  /* COM10 */
    {279, 540},  /* MONARCH */
    {283, 420},  /* JPOST */
    {680, 941},  /* KAKUGATA2 */
    {340, 666},  /* CHOKEI3 */
    {323, 459},  /* YOKEI2 */
    {298, 666},  /* YOKEI4 */
};
#define PAPER_COUNT ((int) (sizeof(paper_pt) / sizeof(paper_pt[0])))

/* ImageProcessing.nupOrder */
enum { LEFT_TO_RIGHT, RIGHT_TO_LEFT, UPPERLEFT_TO_RIGHT, UPPERLEFT_TO_BOTTOM, UPPERRIGHT_TO_LEFT,
       UPPERRIGHT_TO_BOTTOM };

/* ---- libjpeg error handling ---- */

struct jpeg_err {
    struct jpeg_error_mgr pub;
    jmp_buf jb;
};

static void jpeg_err_exit(j_common_ptr cinfo)
{
    longjmp(((struct jpeg_err *) cinfo->err)->jb, 1);
}

/* ---- small helpers ---- */

static char *array_string(JNIEnv *env, jobjectArray a, int i)
{
    jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
    const char *c;
    char *r;

    if (s == NULL) {
        return NULL;
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    (*env)->DeleteLocalRef(env, s);
    return r;
}

static char *java_string(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;

    if (s == NULL) {
        return NULL;
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Element i of an int array, or def when the array is null or shorter. */
static int array_int(JNIEnv *env, jintArray a, int i, int def)
{
    jint v;

    if (a == NULL || i >= (*env)->GetArrayLength(env, a)) {
        return def;
    }
    (*env)->GetIntArrayRegion(env, a, i, 1, &v);
    return v;
}

static int file_exists(const char *path)
{
    return path != NULL && access(path, F_OK) == 0;
}

static void put16(unsigned char *p, unsigned v)
{
    p[0] = v & 0xff;
    p[1] = (v >> 8) & 0xff;
}

static void put32(unsigned char *p, unsigned long v)
{
    put16(p, v & 0xffff);
    put16(p + 2, (v >> 16) & 0xffff);
}

static unsigned long get32(const unsigned char *p)
{
    return p[0] | (p[1] << 8) | ((unsigned long) p[2] << 16) | ((unsigned long) p[3] << 24);
}

/*
 * Writes bilevel rows (1 = black) as a BMP, each source pixel repeated hr times across and vr
 * times down.
 */
static int write_bmp(const char *path, const unsigned char *bits, int stride, int w, int h,
                     int hr, int vr)
{
    unsigned char head[54];
    unsigned char *row;
    long bw, bh, rowlen;
    long x, y;
    FILE *fp;

    if (hr < 1) {
        hr = 1;
    }
    if (vr < 1) {
        vr = 1;
    }
    bw = (long) w * hr;
    bh = (long) h * vr;
    rowlen = (bw * 3 + 3) & ~3L;
    row = calloc(1, rowlen);
    if (row == NULL) {
        return RET_NOMEM;
    }
    fp = fopen(path, "wb");
    if (fp == NULL) {
        free(row);
        return RET_IO;
    }
    memset(head, 0, sizeof(head));
    head[0] = 'B';
    head[1] = 'M';
    put32(head + 2, 54 + rowlen * bh);
    put32(head + 10, 54);
    put32(head + 14, 40);
    put32(head + 18, bw);
    put32(head + 22, bh);
    put16(head + 26, 1);
    put16(head + 28, 24);
    put32(head + 34, rowlen * bh);
    fwrite(head, 1, sizeof(head), fp);
    for (y = bh - 1; y >= 0; y--) {
        const unsigned char *src = bits + (y / vr) * stride;
        for (x = 0; x < bw; x++) {
            long sx = x / hr;
            unsigned char v = (src[sx >> 3] & (0x80 >> (sx & 7))) ? 0 : 255;
            row[x * 3] = row[x * 3 + 1] = row[x * 3 + 2] = v;
        }
        fwrite(row, 1, rowlen, fp);
    }
    free(row);
    if (ferror(fp)) {
        fclose(fp);
        return RET_IO;
    }
    return fclose(fp) == 0 ? RET_OK : RET_IO;
}

/*
 * Decodes one CCITT strip of w x h pixels with libtiff. The data is wrapped in a one-strip TIFF
 * at tmppath (removed again) and read back as bilevel rows, 1 = black.
 */
static int ccitt_decode(const unsigned char *data, long len, int w, int h, int compression,
                        int t4options, int bytealign, const char *tmppath, unsigned char **out)
{
    TIFF *tif;
    unsigned char *buf;
    tmsize_t size = (tmsize_t) ((w + 7) / 8) * h;
    int ret = RET_OK;

    if (w <= 0 || h <= 0 || data == NULL) {
        return RET_OTHER;
    }
    tif = TIFFOpen(tmppath, "w");
    if (tif == NULL) {
        return RET_IO;
    }
    TIFFSetField(tif, TIFFTAG_IMAGEWIDTH, w);
    TIFFSetField(tif, TIFFTAG_IMAGELENGTH, h);
    TIFFSetField(tif, TIFFTAG_BITSPERSAMPLE, 1);
    TIFFSetField(tif, TIFFTAG_SAMPLESPERPIXEL, 1);
    TIFFSetField(tif, TIFFTAG_COMPRESSION, compression);
    TIFFSetField(tif, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_MINISWHITE);
    TIFFSetField(tif, TIFFTAG_FILLORDER, FILLORDER_MSB2LSB);
    TIFFSetField(tif, TIFFTAG_ROWSPERSTRIP, h);
    if (compression == COMPRESSION_CCITTFAX3) {
        TIFFSetField(tif, TIFFTAG_GROUP3OPTIONS, t4options);
    }
    if (TIFFWriteRawStrip(tif, 0, (void *) data, len) < 0) {
        ret = RET_IO;
    }
    TIFFClose(tif);
    if (ret != RET_OK) {
        unlink(tmppath);
        return ret;
    }

    tif = TIFFOpen(tmppath, "r");
    if (tif == NULL) {
        unlink(tmppath);
        return RET_IO;
    }
    if (bytealign) {
        TIFFSetField(tif, TIFFTAG_FAXMODE, FAXMODE_BYTEALIGN);
    }
    buf = malloc(size);
    if (buf == NULL) {
        ret = RET_NOMEM;
    } else if (TIFFReadEncodedStrip(tif, 0, buf, size) < 0) {
        free(buf);
        ret = RET_IO;
    } else {
        *out = buf;
    }
    TIFFClose(tif);
    unlink(tmppath);
    return ret;
}

/* CCITT data from a Java byte array to a BMP file. */
static int ccitt_to_bmp(JNIEnv *env, jbyteArray input, int w, int h, jstring output,
                        int compression, int hr, int vr)
{
    char *out = java_string(env, output);
    char *tmp;
    jbyte *data;
    unsigned char *bits = NULL;
    int ret;

    if (out == NULL || input == NULL) {
        free(out);
        return RET_OTHER;
    }
    tmp = malloc(strlen(out) + 5);
    if (tmp == NULL) {
        free(out);
        return RET_NOMEM;
    }
    sprintf(tmp, "%s.tif", out);
    data = (*env)->GetByteArrayElements(env, input, NULL);
    ret = ccitt_decode((unsigned char *) data, (*env)->GetArrayLength(env, input), w, h,
                       compression, 0, 0, tmp, &bits);
    if (ret == RET_IO && compression == COMPRESSION_CCITTFAX3) {
        /* not one-dimensional G3: try the two-dimensional form */
        ret = ccitt_decode((unsigned char *) data, (*env)->GetArrayLength(env, input), w, h,
                           compression, GROUP3OPT_2DENCODING, 0, tmp, &bits);
    }
    (*env)->ReleaseByteArrayElements(env, input, data, JNI_ABORT);
    if (ret == RET_OK) {
        ret = write_bmp(out, bits, (w + 7) / 8, w, h, hr, vr);
        free(bits);
    }
    free(tmp);
    free(out);
    return ret;
}

/*
 * G4 strip to BMP. The two resolution arguments are the factors PDF.outputImage passes (1 or 2,
 * from the page's aspect): the BMP is w*horizontalResolution by h*verticalResolution.
 */
JNIEXPORT jint JNICALL
Java_jp_co_welrirel_printsystem_sharpdeskmobile_imageprocessing_ImageProcessing_cnvG4BMPFromData(
    JNIEnv *env, jobject self, jbyteArray input, jint width, jint height, jstring output,
    jint horizontalResolution, jint verticalResolution)
{
    return ccitt_to_bmp(env, input, width, height, output, COMPRESSION_CCITTFAX4,
                        horizontalResolution, verticalResolution);
}

/* G3 (with EOL codes as in TIFF, one- or two-dimensional) strip to BMP. */
JNIEXPORT jint JNICALL
Java_jp_co_welrirel_printsystem_sharpdeskmobile_imageprocessing_ImageProcessing_cnvG3BMPFromData(
    JNIEnv *env, jobject self, jbyteArray input, jint width, jint height, jstring output)
{
    return ccitt_to_bmp(env, input, width, height, output, COMPRESSION_CCITTFAX3, 1, 1);
}

/* Uncompressed bilevel data (bits = 1: rows packed MSB first, padded to a byte, 1 = black). */
JNIEXPORT jint JNICALL
Java_jp_co_welrirel_printsystem_sharpdeskmobile_imageprocessing_ImageProcessing_cnvNoCompBMPFromData(
    JNIEnv *env, jobject self, jbyteArray input, jint width, jint height, jint bits,
    jstring output)
{
    char *out;
    jbyte *data;
    int ret;

    if (bits != 1 || input == NULL || width <= 0 || height <= 0) {
        return RET_OTHER;
    }
    if ((*env)->GetArrayLength(env, input) < (long) ((width + 7) / 8) * height) {
        return RET_IO;
    }
    out = java_string(env, output);
    if (out == NULL) {
        return RET_OTHER;
    }
    data = (*env)->GetByteArrayElements(env, input, NULL);
    ret = write_bmp(out, (unsigned char *) data, (width + 7) / 8, width, height, 1, 1);
    (*env)->ReleaseByteArrayElements(env, input, data, JNI_ABORT);
    free(out);
    return ret;
}

/*
 * A 24-bit BMP to a JPEG (quality 80). Rows are read straight from the file, so no temporary
 * files are made: the return value, the number of tmpPath slots filled, is 0.
 */
JNIEXPORT jint JNICALL
Java_jp_co_welrirel_printsystem_sharpdeskmobile_imageprocessing_ImageProcessing_cnvBMPJPEG(
    JNIEnv *env, jobject self, jstring input, jstring output, jobjectArray tmpPath)
{
    char *in = java_string(env, input);
    char *out = java_string(env, output);
    FILE *fin = NULL, *fout = NULL;
    unsigned char head[54];
    unsigned char *row = NULL;
    struct jpeg_compress_struct cinfo;
    struct jpeg_err jerr;
    long w, h, rowlen, y, x;
    unsigned long off;
    int topdown = 0;
    volatile int ret = 0;

    if (in == NULL || out == NULL) {
        ret = RET_OTHER;
        goto done;
    }
    fin = fopen(in, "rb");
    if (fin == NULL) {
        ret = RET_NOFILE;
        goto done;
    }
    if (fread(head, 1, sizeof(head), fin) != sizeof(head) || head[0] != 'B' || head[1] != 'M'
        || (head[28] | (head[29] << 8)) != 24 || get32(head + 30) != 0) {
        ret = RET_IO;
        goto done;
    }
    off = get32(head + 10);
    w = (long) (int) get32(head + 18);
    h = (long) (int) get32(head + 22);
    if (h < 0) {
        topdown = 1;
        h = -h;
    }
    rowlen = (w * 3 + 3) & ~3L;
    row = malloc(rowlen);
    if (row == NULL) {
        ret = RET_NOMEM;
        goto done;
    }
    fout = fopen(out, "wb");
    if (fout == NULL) {
        ret = RET_IO;
        goto done;
    }

    cinfo.err = jpeg_std_error(&jerr.pub);
    jerr.pub.error_exit = jpeg_err_exit;
    if (setjmp(jerr.jb)) {
        jpeg_destroy_compress(&cinfo);
        ret = RET_IO;
        goto done;
    }
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, fout);
    cinfo.image_width = w;
    cinfo.image_height = h;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_RGB;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, 80, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    for (y = 0; y < h; y++) {
        JSAMPROW rp = row;
        fseek(fin, off + (topdown ? y : h - 1 - y) * rowlen, SEEK_SET);
        if (fread(row, 1, rowlen, fin) != (size_t) rowlen) {
            jpeg_destroy_compress(&cinfo);
            ret = RET_IO;
            goto done;
        }
        for (x = 0; x < w; x++) {
            unsigned char b = row[x * 3];
            row[x * 3] = row[x * 3 + 2];
            row[x * 3 + 2] = b;
        }
        jpeg_write_scanlines(&cinfo, &rp, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);

done:
    if (fin != NULL) {
        fclose(fin);
    }
    if (fout != NULL && fclose(fout) != 0 && ret >= 0) {
        ret = RET_IO;
    }
    if (ret < 0 && fout != NULL) {
        unlink(out);
    }
    free(row);
    free(in);
    free(out);
    return ret;
}

/* ---- cnvG4BMP: the CCITT images of a PDF to BMP files ---- */

static const char *find_bytes(const char *from, const char *end, const char *s)
{
    size_t n = strlen(s);

    for (; from + n <= end; from++) {
        if (memcmp(from, s, n) == 0) {
            return from;
        }
    }
    return NULL;
}

/* The text after /key in a dictionary (key not followed by a name character), or NULL. */
static const char *dict_value(const char *dict, const char *key)
{
    const char *p = dict;
    size_t n = strlen(key);

    while ((p = strstr(p, key)) != NULL) {
        char c = p[n];
        p += n;
        if (c == ' ' || c == '\r' || c == '\n' || c == '\t' || c == '/' || c == '['
            || c == '<' || c == '-' || (c >= '0' && c <= '9')) {
            while (*p == ' ' || *p == '\r' || *p == '\n' || *p == '\t') {
                p++;
            }
            return p;
        }
    }
    return NULL;
}

static long dict_int(const char *dict, const char *key, long def)
{
    const char *v = dict_value(dict, key);

    return v != NULL ? strtol(v, NULL, 10) : def;
}

/*
 * Every image stream of the PDF with /CCITTFaxDecode becomes one BMP, in file order (image
 * streams are never inside object streams, so the file order is the order the scanner wrote the
 * pages in). The BMPs are named <input without extension>_NNN.bmp and their paths go into
 * outputPath; the return value is their count.
 */
JNIEXPORT jint JNICALL
Java_jp_co_welrirel_printsystem_sharpdeskmobile_imageprocessing_ImageProcessing_cnvG4BMP(
    JNIEnv *env, jobject self, jstring input, jobjectArray outputPath)
{
    char *in = java_string(env, input);
    char *pdf = NULL, *dict = NULL, *base = NULL, *bmp = NULL, *tmp = NULL;
    const char *p, *end, *s, *o, *data, *dend;
    long size;
    int slots = outputPath != NULL ? (*env)->GetArrayLength(env, outputPath) : 0;
    int count = 0;
    int ret = RET_OK;
    FILE *fp;

    if (in == NULL) {
        return RET_OTHER;
    }
    fp = fopen(in, "rb");
    if (fp == NULL) {
        free(in);
        return RET_NOFILE;
    }
    fseek(fp, 0, SEEK_END);
    size = ftell(fp);
    fseek(fp, 0, SEEK_SET);
    pdf = malloc(size + 1);
    base = strdup(in);
    bmp = malloc(strlen(in) + 16);
    tmp = malloc(strlen(in) + 20);
    if (pdf == NULL || base == NULL || bmp == NULL || tmp == NULL) {
        ret = RET_NOMEM;
    } else if (fread(pdf, 1, size, fp) != (size_t) size) {
        ret = RET_IO;
    }
    fclose(fp);
    if (ret != RET_OK) {
        goto done;
    }
    if (strrchr(base, '.') != NULL && strrchr(base, '.') > strrchr(base, '/')) {
        *strrchr(base, '.') = '\0';
    }

    end = pdf + size;
    p = pdf;
    while (count < slots && (s = find_bytes(p, end, "stream")) != NULL) {
        if (s - pdf >= 3 && memcmp(s - 3, "end", 3) == 0) {
            p = s + 6;
            continue;
        }
        /* the dictionary runs from the last "obj" before the keyword */
        for (o = s - 3; o > p && memcmp(o, "obj", 3) != 0; o--) {
        }
        data = s + 6;
        if (data < end && *data == '\r') {
            data++;
        }
        if (data < end && *data == '\n') {
            data++;
        }
        dend = find_bytes(data, end, "endstream");
        if (dend == NULL) {
            break;
        }
        free(dict);
        dict = malloc(s - o + 1);
        if (dict == NULL) {
            ret = RET_NOMEM;
            goto done;
        }
        memcpy(dict, o, s - o);
        dict[s - o] = '\0';
        p = dend + 9;

        if (strstr(dict, "/CCITTFaxDecode") != NULL && strstr(dict, "/Image") != NULL) {
            const char *len = dict_value(dict, "/Length");
            long k = dict_int(dict, "/K", 0);
            int w = (int) dict_int(dict, "/Width", 0);
            int h = (int) dict_int(dict, "/Height", 0);
            const char *align = dict_value(dict, "/EncodedByteAlign");
            long n = -1;
            unsigned char *bits = NULL;
            char *q;

            if (len != NULL) {
                n = strtol(len, &q, 10);
                while (*q == ' ') {
                    q++;
                }
                if ((*q >= '0' && *q <= '9') || n > dend - data) {
                    n = -1; /* an indirect length: take the data up to endstream */
                }
            }
            if (n < 0) {
                n = dend - data;
                while (n > 0 && (data[n - 1] == '\n' || data[n - 1] == '\r')) {
                    n--;
                }
            }
            sprintf(bmp, "%s_%03d.bmp", base, count + 1);
            sprintf(tmp, "%s.tif", bmp);
            ret = ccitt_decode((const unsigned char *) data, n, w, h,
                               k < 0 ? COMPRESSION_CCITTFAX4 : COMPRESSION_CCITTFAX3,
                               k > 0 ? GROUP3OPT_2DENCODING : 0,
                               align != NULL && strncmp(align, "true", 4) == 0, tmp, &bits);
            if (ret == RET_OK) {
                ret = write_bmp(bmp, bits, (w + 7) / 8, w, h, 1, 1);
                free(bits);
            }
            if (ret != RET_OK) {
                goto done;
            }
            jstring js = (*env)->NewStringUTF(env, bmp);
            (*env)->SetObjectArrayElement(env, outputPath, count, js);
            (*env)->DeleteLocalRef(env, js);
            count++;
        }
    }

done:
    free(pdf);
    free(dict);
    free(base);
    free(bmp);
    free(tmp);
    free(in);
    return ret == RET_OK ? count : ret;
}

/* ---- mergeJpegToPdfImple ---- */

struct jpeg_info {
    int width, height, components, adobe;
};

/* Reads the size and colour components of a JPEG file. */
static int read_jpeg_info(const char *path, struct jpeg_info *info)
{
    struct jpeg_decompress_struct cinfo;
    struct jpeg_err jerr;
    FILE *fp = fopen(path, "rb");

    if (fp == NULL) {
        return RET_NOFILE;
    }
    cinfo.err = jpeg_std_error(&jerr.pub);
    jerr.pub.error_exit = jpeg_err_exit;
    if (setjmp(jerr.jb)) {
        jpeg_destroy_decompress(&cinfo);
        fclose(fp);
        return RET_IO;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_stdio_src(&cinfo, fp);
    jpeg_read_header(&cinfo, TRUE);
    info->width = cinfo.image_width;
    info->height = cinfo.image_height;
    info->components = cinfo.num_components;
    info->adobe = cinfo.saw_Adobe_marker;
    jpeg_destroy_decompress(&cinfo);
    fclose(fp);
    return RET_OK;
}

static int copy_file(const char *path, FILE *out)
{
    char buf[65536];
    size_t n;
    FILE *fp = fopen(path, "rb");

    if (fp == NULL) {
        return RET_NOFILE;
    }
    while ((n = fread(buf, 1, sizeof(buf), fp)) > 0) {
        fwrite(buf, 1, n, out);
    }
    fclose(fp);
    return RET_OK;
}

static long file_size(const char *path)
{
    long n;
    FILE *fp = fopen(path, "rb");

    if (fp == NULL) {
        return -1;
    }
    fseek(fp, 0, SEEK_END);
    n = ftell(fp);
    fclose(fp);
    return n;
}

/*
 * The JPEG files, embedded as they are (DCTDecode), as the pages of one PDF. ImageProcessing's
 * wrapper hands on its (paper, nup, order) to the parameters of the same names here, and its
 * caller (SplitBasePrintPreviewActivity.startPrintTask) passes nup = N-up 1/2/4,
 * order = nupOrder ordinal and paper = paperSize ordinal.
 * margin[i] (the caller's per-page int array) is a margin in points around image i in its cell;
 * border draws a line around each cell.
 * A sheet is portrait when its cells are upright for its first image: 1-up and 4-up sheets take
 * the image's orientation, 2-up sheets the other one (two portrait pages side by side on a
 * landscape sheet). Images are scaled to fit their cell and centred.
 */
JNIEXPORT jint JNICALL
Java_jp_co_welrirel_printsystem_sharpdeskmobile_imageprocessing_ImageProcessing_mergeJpegToPdfImple(
    JNIEnv *env, jobject self, jobjectArray inputPaths, jstring outputPath, jint paper, jint nup,
    jint order, jboolean border, jintArray margin)
{
    int n = inputPaths != NULL ? (*env)->GetArrayLength(env, inputPaths) : 0;
    int sheets, objs, i, s, k;
    char **paths = NULL;
    struct jpeg_info *info = NULL;
    long *offsets = NULL;
    long xref;
    char *out = java_string(env, outputPath);
    char *content = NULL;
    FILE *fp = NULL;
    int ret = RET_OK;

    if (out == NULL || n == 0 || paper < 0 || paper >= PAPER_COUNT
        || (nup != 1 && nup != 2 && nup != 4)) {
        free(out);
        return RET_OTHER;
    }
    sheets = (n + nup - 1) / nup;
    objs = 2 + n + 2 * sheets;
    paths = calloc(n, sizeof(char *));
    info = calloc(n, sizeof(struct jpeg_info));
    offsets = calloc(objs + 1, sizeof(long));
    content = malloc(256 * nup + 64);
    if (paths == NULL || info == NULL || offsets == NULL || content == NULL) {
        ret = RET_NOMEM;
        goto done;
    }
    for (i = 0; i < n; i++) {
        paths[i] = array_string(env, inputPaths, i);
        if (!file_exists(paths[i])) {
            ret = RET_NOFILE;
            goto done;
        }
        ret = read_jpeg_info(paths[i], &info[i]);
        if (ret != RET_OK) {
            goto done;
        }
    }
    fp = fopen(out, "wb");
    if (fp == NULL) {
        ret = RET_IO;
        goto done;
    }

    /* objects: 1 catalog, 2 page tree, 3.. images, then a page and its content per sheet */
    fprintf(fp, "%%PDF-1.4\n%%\xe2\xe3\xcf\xd3\n");
    offsets[1] = ftell(fp);
    fprintf(fp, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
    offsets[2] = ftell(fp);
    fprintf(fp, "2 0 obj\n<< /Type /Pages /Kids [");
    for (s = 0; s < sheets; s++) {
        fprintf(fp, " %d 0 R", 3 + n + 2 * s);
    }
    fprintf(fp, " ] /Count %d >>\nendobj\n", sheets);

    for (i = 0; i < n; i++) {
        const char *cs = info[i].components == 1 ? "/DeviceGray"
                         : info[i].components == 4 ? "/DeviceCMYK" : "/DeviceRGB";
        offsets[3 + i] = ftell(fp);
        fprintf(fp, "%d 0 obj\n<< /Type /XObject /Subtype /Image /Width %d /Height %d"
                " /ColorSpace %s /BitsPerComponent 8%s /Filter /DCTDecode /Length %ld >>\nstream\n",
                3 + i, info[i].width, info[i].height, cs,
                info[i].components == 4 && info[i].adobe ? " /Decode [1 0 1 0 1 0 1 0]" : "",
                file_size(paths[i]));
        ret = copy_file(paths[i], fp);
        if (ret != RET_OK) {
            goto done;
        }
        fprintf(fp, "\nendstream\nendobj\n");
    }

    for (s = 0; s < sheets; s++) {
        int first = s * nup;
        int last = first + nup < n ? first + nup : n;
        int wide = info[first].width > info[first].height;
        int landscape = nup == 2 ? !wide : wide;
        double pw = paper_pt[paper][landscape ? 1 : 0];
        double ph = paper_pt[paper][landscape ? 0 : 1];
        int cols = nup == 4 || (nup == 2 && landscape) ? 2 : 1;
        int rows = nup / cols;
        double cw = pw / cols, ch = ph / rows;
        int len = 0;

        if (border) {
            len += sprintf(content + len, "0.5 w\n");
        }
        for (k = 0; k < last - first; k++) {
            int c, r;
            double m, ax, ay, aw, ah, sc, dw, dh;

            i = first + k;
            if (order == UPPERLEFT_TO_BOTTOM || order == UPPERRIGHT_TO_BOTTOM) {
                r = k % rows;
                c = k / rows;
            } else {
                r = k / cols;
                c = k % cols;
            }
            if (order == RIGHT_TO_LEFT || order == UPPERRIGHT_TO_LEFT
                || order == UPPERRIGHT_TO_BOTTOM) {
                c = cols - 1 - c;
            }
            m = array_int(env, margin, i, 0);
            ax = c * cw + m;
            ay = ph - (r + 1) * ch + m;
            aw = cw - 2 * m;
            ah = ch - 2 * m;
            sc = aw / info[i].width < ah / info[i].height ? aw / info[i].width
                                                          : ah / info[i].height;
            dw = info[i].width * sc;
            dh = info[i].height * sc;
            len += sprintf(content + len, "q %.2f 0 0 %.2f %.2f %.2f cm /Im%d Do Q\n", dw, dh,
                           ax + (aw - dw) / 2, ay + (ah - dh) / 2, i + 1);
            if (border) {
                len += sprintf(content + len, "%.2f %.2f %.2f %.2f re S\n", ax, ay, aw, ah);
            }
        }

        offsets[3 + n + 2 * s] = ftell(fp);
        fprintf(fp, "%d 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.0f %.0f]"
                " /Resources << /XObject <<", 3 + n + 2 * s, pw, ph);
        for (i = first; i < last; i++) {
            fprintf(fp, " /Im%d %d 0 R", i + 1, 3 + i);
        }
        fprintf(fp, " >> >> /Contents %d 0 R >>\nendobj\n", 4 + n + 2 * s);
        offsets[4 + n + 2 * s] = ftell(fp);
        fprintf(fp, "%d 0 obj\n<< /Length %d >>\nstream\n%sendstream\nendobj\n",
                4 + n + 2 * s, len, content);
    }

    xref = ftell(fp);
    fprintf(fp, "xref\n0 %d\n0000000000 65535 f \n", objs + 1);
    for (i = 1; i <= objs; i++) {
        fprintf(fp, "%010ld 00000 n \n", offsets[i]);
    }
    fprintf(fp, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", objs + 1, xref);
    if (ferror(fp)) {
        ret = RET_IO;
    }

done:
    if (fp != NULL) {
        if (fclose(fp) != 0 && ret == RET_OK) {
            ret = RET_IO;
        }
        if (ret != RET_OK) {
            unlink(out);
        }
    }
    for (i = 0; paths != NULL && i < n; i++) {
        free(paths[i]);
    }
    free(paths);
    free(info);
    free(offsets);
    free(content);
    free(out);
    return ret;
}

/* ---- mergeTiffBinalyToMultiPageTiffImple ---- */

/* One JPEG page, thresholded at half grey, as a G4 page of the TIFF. */
static int jpeg_to_tiff_page(TIFF *tif, const char *path, int dpi, int page, int pages)
{
    struct jpeg_decompress_struct cinfo;
    struct jpeg_err jerr;
    unsigned char *volatile gray = NULL;
    unsigned char *volatile packed = NULL;
    FILE *fp = fopen(path, "rb");
    int w, x;

    if (fp == NULL) {
        return RET_NOFILE;
    }
    cinfo.err = jpeg_std_error(&jerr.pub);
    jerr.pub.error_exit = jpeg_err_exit;
    if (setjmp(jerr.jb)) {
        jpeg_destroy_decompress(&cinfo);
        fclose(fp);
        free(gray);
        free(packed);
        return RET_IO;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_stdio_src(&cinfo, fp);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_GRAYSCALE;
    jpeg_start_decompress(&cinfo);
    w = cinfo.output_width;
    gray = malloc(w);
    packed = malloc((w + 7) / 8);
    if (gray == NULL || packed == NULL) {
        jpeg_destroy_decompress(&cinfo);
        fclose(fp);
        free(gray);
        free(packed);
        return RET_NOMEM;
    }

    TIFFSetField(tif, TIFFTAG_SUBFILETYPE, FILETYPE_PAGE);
    TIFFSetField(tif, TIFFTAG_IMAGEWIDTH, w);
    TIFFSetField(tif, TIFFTAG_IMAGELENGTH, cinfo.output_height);
    TIFFSetField(tif, TIFFTAG_BITSPERSAMPLE, 1);
    TIFFSetField(tif, TIFFTAG_SAMPLESPERPIXEL, 1);
    TIFFSetField(tif, TIFFTAG_COMPRESSION, COMPRESSION_CCITTFAX4);
    TIFFSetField(tif, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_MINISWHITE);
    TIFFSetField(tif, TIFFTAG_FILLORDER, FILLORDER_MSB2LSB);
    TIFFSetField(tif, TIFFTAG_ROWSPERSTRIP, cinfo.output_height);
    TIFFSetField(tif, TIFFTAG_PAGENUMBER, page, pages);
    if (dpi > 0) {
        TIFFSetField(tif, TIFFTAG_XRESOLUTION, (float) dpi);
        TIFFSetField(tif, TIFFTAG_YRESOLUTION, (float) dpi);
        TIFFSetField(tif, TIFFTAG_RESOLUTIONUNIT, RESUNIT_INCH);
    }
    while (cinfo.output_scanline < cinfo.output_height) {
        JSAMPROW rp = gray;
        int y = cinfo.output_scanline;
        jpeg_read_scanlines(&cinfo, &rp, 1);
        memset(packed, 0, (w + 7) / 8);
        for (x = 0; x < w; x++) {
            if (gray[x] < 128) {
                packed[x >> 3] |= 0x80 >> (x & 7);
            }
        }
        if (TIFFWriteScanline(tif, packed, y, 0) < 0) {
            longjmp(jerr.jb, 1);
        }
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);
    fclose(fp);
    free(gray);
    free(packed);
    return TIFFWriteDirectory(tif) ? RET_OK : RET_IO;
}

/*
 * The JPEG pages as one multi-page bilevel TIFF, one G4 page each. The only caller
 * (SplitBasePrintPreviewActivity.startPrintTask) passes, in declared order: ifjpe = 7 (the
 * inputs are JPEG, TIFF's code for JPEG), the dpi of each page, then each page's width, height,
 * binarisation flag and file length. The dpi goes into both resolution tags; width and height
 * are taken from the JPEG itself; every page is binarised, as the file is bilevel; the lengths
 * are not needed.
 */
JNIEXPORT jint JNICALL
Java_jp_co_welrirel_printsystem_sharpdeskmobile_imageprocessing_ImageProcessing_mergeTiffBinalyToMultiPageTiffImple(
    JNIEnv *env, jobject self, jobjectArray inputPaths, jint ifjpe, jintArray dpi,
    jintArray widths, jintArray heights, jintArray binarize, jintArray lengths,
    jstring outputPath)
{
    int n = inputPaths != NULL ? (*env)->GetArrayLength(env, inputPaths) : 0;
    char *out = java_string(env, outputPath);
    TIFF *tif;
    int i;
    int ret = RET_OK;

    if (out == NULL || n == 0) {
        free(out);
        return RET_OTHER;
    }
    for (i = 0; i < n && ret == RET_OK; i++) {
        char *path = array_string(env, inputPaths, i);
        if (!file_exists(path)) {
            ret = RET_NOFILE;
        }
        free(path);
    }
    if (ret != RET_OK) {
        free(out);
        return ret;
    }
    tif = TIFFOpen(out, "w");
    if (tif == NULL) {
        free(out);
        return RET_IO;
    }
    for (i = 0; i < n && ret == RET_OK; i++) {
        char *path = array_string(env, inputPaths, i);
        ret = jpeg_to_tiff_page(tif, path, array_int(env, dpi, i, 0), i, n);
        free(path);
    }
    TIFFClose(tif);
    if (ret != RET_OK) {
        unlink(out);
    }
    free(out);
    return ret;
}
