package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity;

/**
 * wifi np連携のプロパティ情報（現在読み出す項目はない）
 */
public final class PropertyParameter {
}
