/*
 * Shows one file of a print preview session as one page of a pager. The fragment finds the item at
 * its position in the session named by its arguments and labels it "position of count" with the
 * file name. It then stacks one scaled image per page listed in the file's cached HTML, or shows a
 * file-type icon when no page is found. getPageFilepaths reads that HTML and turns each matching
 * IMG source into an absolute path under the cache directory, in document order. The session has
 * to be filled under the same key before the view is created.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;

/**
 * プリントプレビュー画面のViewPagerに表示する、1ファイル分のページ画像
 */
public class V2PrintPreviewImageFragment extends Fragment {

    /**
     * Bundle keys for the arguments, which the framework keeps when it re-creates the fragment,
     * unlike plain fields.
     */
    private static final String ARG_POSITION = "position";
    private static final String ARG_SESSION_KEY = "printPreviewSessionKey";

    /** ページ画像の参照 (CreateHtml の IMG タグ) */
    private static final Pattern IMG_SRC = Pattern.compile("<IMG [^>]*src=\"\\./([^\"]+)\"");

    /** ページ画像の表示サイズ */
    private static final int PAGE_SIZE = 800;

    /**
     * インスタンス生成
     * @param position セッション内のファイルの位置
     * @param printPreviewSessionKey プリントプレビュー一時保存用のセッションキー
     */
    public static V2PrintPreviewImageFragment newInstance(int position, String printPreviewSessionKey) {
        // Values go through setArguments rather than a constructor so onCreateView can still read
        // them after the fragment is restored.
        V2PrintPreviewImageFragment fragment = new V2PrintPreviewImageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_SESSION_KEY, printPreviewSessionKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2previewimage, container, false);
        // Zero-based index into the session list; it is shown to the user as position + 1.
        int position = getArguments().getInt(ARG_POSITION);
        // getInstance creates an empty session for an unknown key, so a released or never-filled
        // session yields an empty list and the early return below.
        List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(getArguments().getString(ARG_SESSION_KEY)).getItems();
        // A position at or past the end, an empty list included, gets the bare inflated layout
        // with no file name and no pages.
        if (position >= items.size()) {
            return view;
        }
        V2PrintPreviewItem item = items.get(position);
        // Only the last path segment is used, both for the label and for the file-type check in
        // the icon fallback.
        String name = new File(item.getScandataFilepath()).getName();
        ((TextView) view.findViewById(R.id.v2preview_filename)).setText(
                getString(R.string.v2preview_file_position, position + 1, items.size(), name));

        LinearLayout pagesLayout = (LinearLayout) view.findViewById(R.id.v2preview_pages);
        List<String> pages = getPageFilepaths(item);
        if (pages.isEmpty()) {
            // 表示できるページがないファイルはアイコンを表示する
            ImageView icon = new ImageView(getActivity());
            // The icon is picked from the type that Common.checkFiletype derives from the file
            // name.
            Common.setFileIcon(icon, Common.checkFiletype(name));
            pagesLayout.addView(icon);
        }
        for (String page : pages) {
            ImageView image = new ImageView(getActivity());
            // Keeps the aspect ratio, so each page's height follows its scaled width inside the
            // vertical layout.
            image.setAdjustViewBounds(true);
            // 8 px of bottom padding separates consecutive page images.
            image.setPadding(0, 0, 0, 8);
            // PAGE_SIZE is passed for both bounds, so width and height share one limit.
            image.setImageBitmap(ConvertJpeg.getSampleSizeBitmap(page, PAGE_SIZE, PAGE_SIZE));
            pagesLayout.addView(image);
        }
        return view;
    }

    /**
     * ファイルのキャッシュのHTMLが並べるページ画像のパスを、ページ順に取得する。
     *
     * @param item ファイル
     * @return ページ画像のパス (ページのないファイルは空)
     */
    static List<String> getPageFilepaths(V2PrintPreviewItem item) {
        // Returns an empty list when the HTML cannot be opened or read, so the caller treats a
        // missing cache the same as a file with no pages.
        List<String> pages = new ArrayList<String>();
        File cacheDir = new File(item.getCacheDirectory());
        // Lines are joined with their breaks dropped, giving a single string for the matcher to
        // scan.
        StringBuilder html = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(ScanFileUtil.getHtmlFilepathFromCacheDirectory(cacheDir)));
            String line;
            while ((line = reader.readLine()) != null) {
                html.append(line);
            }
        } catch (IOException e) {
            // The return still runs the finally block below, so an opened reader is closed.
            return pages;
        } finally {
            // A failure while closing is ignored and the text already read is used.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // 処理なし
            }
        }
        // Matches only an uppercase "<IMG " tag whose src is double-quoted and starts with "./".
        // For example, src="./page%201.jpg" gives group 1 "page%201.jpg", which Uri.decode turns
        // into "page 1.jpg" under cacheDir.
        Matcher matcher = IMG_SRC.matcher(html);
        while (matcher.find()) {
            // find() walks forward through the text, so the list keeps the order of the IMG tags,
            // which is the page order.
            pages.add(new File(cacheDir, Uri.decode(matcher.group(1))).getAbsolutePath());
        }
        return pages;
    }
}
