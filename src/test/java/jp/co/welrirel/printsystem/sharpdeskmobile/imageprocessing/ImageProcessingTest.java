/*
 * Exercises the ImageProcessing wrappers on real files in a temporary folder. page() draws a test
 * JPEG. pdf() merges pages into a PDF and returns its bytes as text, so regexes can inspect the
 * PDF syntax. g4Strip() makes a raw CCITT T.6 strip by writing a TIFF with javax.imageio and
 * cutting out its only strip. Each test passes these inputs to one native conversion, then checks
 * the return code and the output file's structure or pixels.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The native conversions, called through the Java wrappers with the arguments the app passes. */
public class ImageProcessingTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so file names such as
     * preview_001.jpg can repeat across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ImageProcessing imgPro = new ImageProcessing();

    /** A portrait JPEG page, black on its left half. */
    private String page(String name) throws Exception {
        // A size of 100 by 141 keeps the 1 to 1.41 ratio of A4 portrait. Because the left half is
        // black, the TIFF test can expect black at x=10 and white at x=90.
        BufferedImage img = new BufferedImage(100, 141, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 141);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 50, 141);
        g.dispose();
        // newFile throws if the name already exists in this test's folder, so every page within
        // one test needs its own name.
        File f = tmp.newFile(name);
        ImageIO.write(img, "jpeg", f);
        return f.getPath();
    }

    private String pdf(List<String> pages, int nup, ImageProcessing.nupOrder order) throws Exception {
        // After the call the output path is read back from the builder, not taken from a copy made
        // before the call.
        StringBuilder out = new StringBuilder(new File(tmp.getRoot(), "PrintData" + nup + ".pdf").getPath());
        // as SplitBasePrintPreviewActivity.startPrintTask calls it
        assertEquals(1, imgPro.mergeJpegToPdf(pages, out, nup, order.ordinal(), false,
                ImageProcessing.paperSize.A4.ordinal(), new int[pages.size()]));
        // ISO-8859-1 maps each byte to exactly one char. Embedded binary JPEG data therefore
        // survives, and string offsets equal byte offsets, which the startxref check relies on.
        return new String(Files.readAllBytes(new File(out.toString()).toPath()), StandardCharsets.ISO_8859_1);
    }

    /**
     * Counts the matches that do not overlap, because find resumes searching after the end of each
     * match.
     */
    private static int count(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    @Test
    public void jpegPagesMergeIntoPdfOfPaperSize() throws Exception {
        List<String> pages = Arrays.asList(page("preview_001.jpg"), page("preview_002.jpg"));

        String one = pdf(pages, 1, ImageProcessing.nupOrder.LEFT_TO_RIGHT);
        // The \b after Page stops the page-tree node "/Type /Pages" from being counted. Two pages
        // must appear, each A4 portrait at 595 by 842 points, each holding its JPEG as DCTDecode.
        assertEquals(2, count(one, "/Type /Page\\b"));
        assertEquals(2, count(one, "/MediaBox \\[0 0 595 842\\]"));
        assertEquals(2, count(one, "/Filter /DCTDecode"));
        // Captures the number on the line after startxref at the very end of the file. If the file
        // did not end with "%%EOF\n", replaceAll would leave the whole text and parseInt would
        // throw. That offset must land exactly on the "xref" keyword.
        int xref = Integer.parseInt(one.replaceAll("(?s).*startxref\n(\\d+)\n%%EOF\n$", "$1"));
        assertTrue(one.startsWith("xref", xref));

        // 2-up: both portrait pages on one landscape A4 sheet, page 1 on the right
        String two = pdf(pages, 2, ImageProcessing.nupOrder.RIGHT_TO_LEFT);
        // In 2-up mode the two pages share one sheet, which is A4 turned landscape, 842 by 595.
        assertEquals(1, count(two, "/Type /Page\\b"));
        assertEquals(1, count(two, "/MediaBox \\[0 0 842 595\\]"));
        // Group 1 is the horizontal translation of the matrix applied before Im1 is drawn. A value
        // of at least 421, half of 842, puts page 1 on the right half, as RIGHT_TO_LEFT requires.
        Matcher x = Pattern.compile("q \\S+ 0 0 \\S+ (\\S+) \\S+ cm /Im1 Do").matcher(two);
        assertTrue(x.find());
        assertTrue(Double.parseDouble(x.group(1)) >= 421);
        assertTrue(two.contains("/Im2 Do"));
    }

    @Test
    public void g4StripDecodesToSamePixels() throws Exception {
        // A width of 61 is not a multiple of 8, so every row ends in a partly used byte, and the
        // decoder's handling of row padding gets tested.
        int w = 61, h = 40;
        // Palette index 0 is white (byte -1 is 0xFF) and index 1 is black, so a sample of 1 means
        // a black pixel.
        IndexColorModel whiteIsZero = new IndexColorModel(1, 2, new byte[] {-1, 0}, new byte[] {-1, 0},
                new byte[] {-1, 0});
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, whiteIsZero);
        // The fixed seed makes the noise repeatable. nextInt(3)==0 blackens about one pixel in
        // three, which gives many short runs.
        Random r = new Random(6);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.getRaster().setSample(x, y, 0, r.nextInt(3) == 0 ? 1 : 0);
            }
        }
        byte[] strip = g4Strip(img);

        File bmp = new File(tmp.getRoot(), "page_001.bmp");
        // The conversion receives only the raw strip plus the width and height; there is no TIFF
        // header.
        assertEquals(1, imgPro.convertTiffG4BinalyToBmp(strip, w, h, bmp.getPath()));
        BufferedImage back = ImageIO.read(bmp);
        assertEquals(w, back.getWidth());
        assertEquals(h, back.getHeight());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean black = img.getRaster().getSample(x, y, 0) == 1;
                // The mask drops alpha. Black must be exactly 0 and white exactly 0xffffff, and
                // the message names the failing pixel.
                assertEquals("pixel " + x + "," + y, black ? 0 : 0xffffff, back.getRGB(x, y) & 0xffffff);
            }
        }

        // PDF preview path: the strip drawn twice as wide (split width 2) as a JPEG, no BMP left
        File jpeg = new File(tmp.getRoot(), "page_002.jpeg");
        // The test passes a .jpeg path but reads the result from page_002.jpg. It then expects no
        // page_002.bmp to remain.
        assertEquals(1, imgPro.convertTiffG4BinalyToJpeg(strip, w, h, jpeg.getPath(), 2, 1));
        BufferedImage wide = ImageIO.read(new File(tmp.getRoot(), "page_002.jpg"));
        // A split width of 2 doubles the width (61 becomes 122) and leaves the height of 40
        // unchanged.
        assertEquals(2 * w, wide.getWidth());
        assertEquals(h, wide.getHeight());
        assertFalse(new File(tmp.getRoot(), "page_002.bmp").exists());
    }

    /** The single CCITT T.6 strip of a TIFF written by javax.imageio. */
    private static byte[] g4Strip(BufferedImage img) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType("CCITT T.6");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        byte[] tiff = bytes.toByteArray();
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff)));
        // TIFF tag 273 is StripOffsets and tag 279 is StripByteCounts. Asserting that there is one
        // strip guarantees that a single byte range holds the whole image.
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
        assertEquals(1, dir.getTIFFField(273).getCount());
        int offset = (int) dir.getTIFFField(273).getAsLong(0);
        int length = (int) dir.getTIFFField(279).getAsLong(0);
        return Arrays.copyOfRange(tiff, offset, offset + length);
    }

    @Test
    public void jpegPagesMergeIntoMultiPageBilevelTiff() throws Exception {
        // Five parallel arrays follow, indexed by page: dpi, width, height, a flag and the file
        // length in bytes.
        List<String> pages = Arrays.asList(page("preview_001.jpg"), page("preview_002.jpg"), page("preview_003.jpg"));
        int[] dpi = {200, 200, 200};
        int[] widths = {100, 100, 100};
        int[] heights = {141, 141, 141};
        int[] flags = {1, 1, 1};
        int[] lengths = new int[3];
        for (int i = 0; i < 3; i++) {
            // Each length is the size in bytes of that page's JPEG file.
            lengths[i] = (int) new File(pages.get(i)).length();
        }
        File out = new File(tmp.getRoot(), "PrintData.tiff");
        // as SplitBasePrintPreviewActivity.startPrintTask calls it
        assertEquals(1, imgPro.mergeTiffBinalyToMultiPageTiff(pages, 7, dpi, widths, heights, flags, lengths,
                out.getPath()));

        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(ImageIO.createImageInputStream(out));
        // With true, getNumImages scans the whole file to count its pages.
        assertEquals(3, reader.getNumImages(true));
        BufferedImage last = reader.read(2);
        // A pixel size of 1 means a bilevel page. On row 70 of the third page the black left half
        // and the white right half must survive.
        assertEquals(1, last.getColorModel().getPixelSize());
        assertEquals(0, last.getRGB(10, 70) & 0xffffff);
        assertEquals(0xffffff, last.getRGB(90, 70) & 0xffffff);
    }

    @Test
    public void missingInputGivesMissingFileCode() throws Exception {
        // The second path names a file that was never created.
        List<String> pages = Arrays.asList(page("preview_001.jpg"), new File(tmp.getRoot(), "none.jpg").getPath());
        StringBuilder out = new StringBuilder(new File(tmp.getRoot(), "PrintData.pdf").getPath());
        // A missing input gives -4, and no partial PDF may be left behind.
        assertEquals(-4, imgPro.mergeJpegToPdf(pages, out, 1, 0, false, 2, new int[2]));
        assertFalse(new File(out.toString()).exists());
    }
}
