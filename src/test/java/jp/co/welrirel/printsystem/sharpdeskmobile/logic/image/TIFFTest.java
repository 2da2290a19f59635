/*
 * Builds a two-page TIFF with javax.imageio: an uncompressed 40x30 gray page and a 64x48 bilevel
 * Group 4 page. It checks that TIFF.splitToJpeg writes one JPEG per page into the given folder,
 * adds each path to the list and returns the page count. Input that is not a TIFF must give -10.
 * Robolectric's native graphics mode makes BitmapFactory decode real files, so the JPEG widths can
 * be measured.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TIFFTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachPageBecomesOneJpeg() throws Exception {
        File tiff = new File(tmp.getRoot(), "scan.tiff");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
            writer.setOutput(out);
            // The write-sequence calls put several images into one TIFF, and each image gets its
            // own parameters, so the two pages use different compression.
            writer.prepareWriteSequence(null);
            ImageWriteParam gray = writer.getDefaultWriteParam();
            gray.setCompressionMode(ImageWriteParam.MODE_DISABLED);
            writer.writeToSequence(new IIOImage(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY), null, null), gray);
            ImageWriteParam g4 = writer.getDefaultWriteParam();
            g4.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            g4.setCompressionType("CCITT T.6");
            BufferedImage bilevel = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_BINARY);
            // Filling a square gives the Group 4 page more than one uniform run.
            bilevel.getGraphics().fillRect(8, 8, 20, 20);
            writer.writeToSequence(new IIOImage(bilevel, null, null), g4);
            writer.endWriteSequence();
        }

        ArrayList<String> pages = new ArrayList<>();
        // Output names are the input's base name plus a three-digit page number, so page 2 becomes
        // scan_002.jpg.
        assertEquals(2, new TIFF(tiff.getPath(), tmp.getRoot().getPath()).splitToJpeg(pages));
        assertEquals(new File(tmp.getRoot(), "scan_002.jpg").getPath(), pages.get(1));
        // Widths of 40 and 64 show that the pages kept both their order and their size.
        assertEquals(40, BitmapFactory.decodeFile(pages.get(0)).getWidth());
        assertEquals(64, BitmapFactory.decodeFile(pages.get(1)).getWidth());
    }

    @Test
    public void aFileThatIsNoTiffIsRefused() throws Exception {
        File notTiff = new File(tmp.getRoot(), "x.tiff");
        try (FileOutputStream out = new FileOutputStream(notTiff)) {
            out.write("%PDF-1.4".getBytes());
        }
        // The name ends in .tiff but the content begins with a PDF header, so the refusal must
        // rest on the bytes, not the extension.
        assertEquals(-10, new TIFF(notTiff.getPath(), null).splitToJpeg(new ArrayList<String>()));
    }
}
