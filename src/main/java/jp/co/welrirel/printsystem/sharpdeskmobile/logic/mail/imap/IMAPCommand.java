package jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap;

/**
 * 受信ボックスのメールフィルタ。<br>
 * メール設定のラジオボタン・オプションメニューの並び(0:すべて 1:未読 2:今日 3:指定日数以内)に対応する。
 */
public enum IMAPCommand {
    /** すべて */
    ALL(0),
    /** 未読 */
    UNSEEN(0),
    /** 今日 */
    TODAY(0),
    /** 指定日数以内(値は遡る日数) */
    DAY_FOR_SINCE(7);

    private final int value;

    IMAPCommand(int value) {
        this.value = value;
    }

    /**
     * フィルタの値を取得する。
     * @return DAY_FOR_SINCEでは遡る日数
     */
    public int getValue() {
        return this.value;
    }

    /**
     * 設定の並び番号からフィルタを取得する。
     * @param index 0..3
     * @return フィルタ(範囲外はALL)
     */
    public static IMAPCommand getEnum(int index) {
        IMAPCommand[] values = IMAPCommand.values();
        if (index < 0 || index >= values.length) {
            return ALL;
        }
        return values[index];
    }
}
