/*
 * Checks that ScanFileUtil maps in both directions between a scan's real location and its cache
 * folder. In the cache each directory level gets a "DIR-" prefix. A file becomes a folder named
 * with a leading number, a dash, and the file name with its dot turned into a dash.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import static org.junit.Assert.assertEquals;

import java.io.File;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanFileUtilTest {

    @Test
    public void cacheFolderNamesDecodeToTheRealFileAndBack() throws Exception {
        // Decoding drops the number and turns the last dash into the dot, so the dashes inside
        // "my-scan" survive.
        File cache = new File(PathConstants.DIR_SCANDATA_ + "/DIR-my-docs/1500000000000-my-scan-pdf");
        assertEquals("my-scan.pdf", ScanFileUtil.getScandataFilenameFromCacheDirectory(cache));
        assertEquals(PathConstants.DIR_SDCARD_HOME + "/my-docs/my-scan.pdf",
                ScanFileUtil.getScandataFilepathFromCacheDirectory(cache));
        assertEquals(cache.getPath() + "/thumbnail/my-scan.png",
                ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cache));

        File realDir = new File(PathConstants.DIR_INNER_HOME + "/a/b");
        String cacheDir = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(realDir);
        assertEquals(PathConstants.DIR_SCANDATA_INNER_ + "/DIR-a/DIR-b", cacheDir);
        assertEquals(realDir.getPath(), ScanFileUtil.getScandataDirectorypathFromCacheDirectory(new File(cacheDir)));

        File made = new File(cacheDir, "1600000000000-report-tiff");
        // The lookup finds a cache folder that exists on disk, so this folder is created first. A
        // name that matches no folder yields an empty string.
        made.mkdirs();
        assertEquals(made.getAbsolutePath(), ScanFileUtil.getCacheFileDirectoryFromScanData(new File(realDir, "report.tiff")));
        assertEquals("", ScanFileUtil.getCacheFileDirectoryFromScanData(new File(realDir, "other.tiff")));
    }
}
