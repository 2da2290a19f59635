package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

/**
 * PDFオブジェクトの値(文字列、参照、配列、辞書)
 */
public interface IPdfValue {
}
