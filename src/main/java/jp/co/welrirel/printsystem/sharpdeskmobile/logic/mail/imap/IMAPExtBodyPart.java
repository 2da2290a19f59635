package jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap;

import com.sun.mail.imap.IMAPBodyPart;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.protocol.BODYSTRUCTURE;

/**
 * BODYSTRUCTUREの1パートを、パート番号でサーバから取得するボディパート。<br>
 * IMAPBodyPartのコンストラクタを公開する。
 */
public class IMAPExtBodyPart extends IMAPBodyPart {

    /**
     * @param bs パートのBODYSTRUCTURE
     * @param sectionId パート番号("1", "2.1"など)
     * @param msg 親メッセージ
     */
    public IMAPExtBodyPart(BODYSTRUCTURE bs, String sectionId, IMAPMessage msg) {
        super(bs, sectionId, msg);
    }
}
