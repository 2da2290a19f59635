/*
 * Feeds the preview ViewPager one image fragment per item in the preview session. Count and items
 * are read from V2PrintPreviewSession under the stored key each time, so setPrintPreviewSessionKey
 * must be called before the pager queries the adapter.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * プリントプレビュー画面のViewPagerに表示するFragmentを提供するAdapter
 */
class V2PrintPreviewFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The key of the preview session whose items this adapter pages through.
     */
    private String mPrintPreviewSessionKey;

    /**
     * コンストラクタ
     * @param fm FragmentManager
     */
    public V2PrintPreviewFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * プリントプレビュー一時保存用のセッションキー設定
     * @param printPreviewSessionKey プリントプレビュー一時保存用のセッションキー
     */
    public void setPrintPreviewSessionKey(String printPreviewSessionKey) {
        this.mPrintPreviewSessionKey = printPreviewSessionKey;
    }

    @Override
    public Fragment getItem(int position) {
        List<V2PrintPreviewItem> list = V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).getItems();
        // An empty list or a position beyond its size yields no fragment; otherwise the fragment
        // gets the position and key and looks up its own item.
        if(list.size() == 0 || (list.size() < position)) {

            return null;
        }

        return V2PrintPreviewImageFragment.newInstance(position, mPrintPreviewSessionKey);
    }

    @Override
    public int getCount() {
        // The count follows the session's current item list; with 3 items it returns 3, and the
        // pages are positions 0 to 2.
        return V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).getItems().size();
    }

}
