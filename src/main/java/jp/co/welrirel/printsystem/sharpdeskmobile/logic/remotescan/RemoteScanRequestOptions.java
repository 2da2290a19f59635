package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.util.Map;

/**
 * EOSA要求のGETパラメータを保持するクラスの基底クラス。
 * AbstractEosa.setGetParameter が各エントリを "&キー=値" として要求URLへ付加する。
 */
public abstract class RemoteScanRequestOptions {

    /**
     * 要求パラメータを返す。
     * @return パラメータ名と値のMap
     */
    public abstract Map<String, String> getRequestParameter();
}
