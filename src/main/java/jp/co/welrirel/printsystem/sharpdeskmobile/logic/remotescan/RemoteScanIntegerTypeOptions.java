/*
 * Holds a minimum, a maximum and a default for a numeric scan option. Subclasses add nothing and
 * only name the option. Setters store each value as given, without checking them against each
 * other.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

/**
 * 数値で指定するオプション(最小値・最大値・デフォルト値)を保持する基底クラス。
 */
public abstract class RemoteScanIntegerTypeOptions {
    // MFPが値を返さなかった場合は 0 のまま
    private int minimumValue = 0;
    private int maximumValue = 0;
    private int defaultValue = 0;

    public int getMinimumValue() {
        return minimumValue;
    }

    public void setMinimumValue(int minimumValue) {
        this.minimumValue = minimumValue;
    }

    public int getMaximumValue() {
        return maximumValue;
    }

    public void setMaximumValue(int maximumValue) {
        this.maximumValue = maximumValue;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }
}
