package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * モノクロ(2値)画像データをJPEGに変換するクラスの基底
 */
public abstract class ConvertMonochrome {

    /** 入力データの種類(PDFとTIFFで白黒の意味が逆になる) */
    protected Common.FILE_TYPE file_type;

    public void setFileType(Common.FILE_TYPE fileType) {
        this.file_type = fileType;
    }

    /**
     * The scale that fits the longer side of width x height into maxDisplaySize; 1 when it fits.
     */
    public float getScale(int width, int height, int maxDisplaySize) {
        int longer = Math.max(width, height);
        return longer > maxDisplaySize ? (float) maxDisplaySize / longer : 1f;
    }

    /**
     * Converts the monochrome data in path to a JPEG file at targetPath.
     */
    public abstract boolean convertToJpeg(String path, String targetPath, int width, int height, float scale);
}
