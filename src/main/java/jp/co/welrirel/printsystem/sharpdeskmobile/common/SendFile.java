/*
 * Lets the user pick another app and hands it a set of files with ACTION_SEND_MULTIPLE. The public
 * entry point first checks that the storage in use is available and that every file exists. It
 * then queries the package manager for activities that accept the files' MIME type and fills three
 * parallel lists: display rows, package names and class names. These lists back a list dialog.
 * Tapping a row repeats both checks and starts the chosen activity with URIs for the files.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.FileReceiveAction;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.BindData;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.ItemListAdapter;

/**
 * ファイル選択(共有)に用いるクラス
 *
 */
public class SendFile {

    /**
     * ファイル選択(共有)ダイアログを開く
     * @param from Context
     * @param title ダイアログタイトル
     * @param msgErr エラーメッセージ
     * @param mPathVec 共有するファイルパス
     */
    public void openMultipleShareDialog(Activity from, String title, String msgErr, String[] mPathVec) {
        // A null array throws NullPointerException in the loop below. An empty one yields an empty
        // list, which later passes the existence check.
        List<File> fileList = new ArrayList<File>();

        for(String path :mPathVec){
            fileList.add(new File(path));
        }

        openMultipleShareDialog(from, title, msgErr, fileList);
    }

    /**
     * ファイル選択(共有)ダイアログを開く
     * @param from Context
     * @param title ダイアログタイトル
     * @param msgErr エラーメッセージ
     * @param fileList 共有するファイルリスト
     */
    public void openMultipleShareDialog(Activity from, String title, String msgErr, List<File> fileList) {

        // When storage is unavailable, the calling activity is closed with RESULT_CANCELED and its
        // own launch intent as result data, and no dialog appears.
        if(!isExistsMountStorage(from)){
            from.setResult(Activity.RESULT_CANCELED, from.getIntent());
            from.finish();
            return;
        }

        if(isExistsSendFiles(fileList)){
            showDialog(from, title, msgErr, fileList);
        }
        else{
            showNofileDialog(from);
        }
    }

    private void showDialog(Activity from, String title, String msgErr, List<File> fileList) {

        // Filled in step with the adapter rows by getTargetAppliList, so index k of each list
        // describes row k of the dialog.
        ArrayList<String> pakageNameList = new ArrayList<String>();
        ArrayList<String> classNameList = new ArrayList<String>();

        List<BindData> targetlist = getTargetAppliList(from, pakageNameList, classNameList, fileList);

        if (targetlist.size() > 0) {
            AlertDialog dialog = createDialog(from, title, targetlist, fileList, pakageNameList, classNameList);
            dialog.show();
        } else {
            // No usable app was found, so the message supplied by the caller is shown instead of
            // the list.
            Common.showSimpleAlertDialog(msgErr, from);
        }
    }

    private void showNofileDialog(Activity from) {
        Common.showSimpleAlertDialog(R.string.MSG_RECIEVE_ERR, from);
    }

    private AlertDialog createDialog(final Activity from, String title, List<BindData> targetlist,
            final List<File> fileList, final List<String> pakageNameList, final List<String> classNameList) {

        final ListView listView = new ListView(from);
        // The only button has a null listener, so pressing it just dismisses the dialog. The next
        // line stops outside touches from closing it, so the user must pick an app or press the
        // button.
        AlertDialog dlg = new AlertDialog.Builder(from).setTitle(title)
                .setPositiveButton(from.getString(R.string.cancel_msg), null).setView(listView).create();
        dlg.setCanceledOnTouchOutside(false);
        final AlertDialog alertDialog = dlg;

        ItemListAdapter adapter = new ItemListAdapter(from, targetlist);
        listView.setAdapter(adapter);
        listView.setScrollingCacheEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the two name lists directly, which relies on all three lists
                // having been filled together.
                startApplication(from, fileList, pakageNameList.get(position), classNameList.get(position));
                alertDialog.dismiss();
            }
        });

        return alertDialog;
    }

    private List<BindData> getTargetAppliList(Activity from, List<String> pakageNameList, List<String> classNameList, List<File> fileList){

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // startApplication sets the same MIME type when sending, so the apps listed here are those
        // that accept the intent actually sent.
        sendIntent.setType(Common.checkPictureType(fileList));

        PackageManager pm = from.getPackageManager();
        List<ResolveInfo> ri = pm.queryIntentActivities(sendIntent, 0);
        int i = 0;
        // i counts only entries actually added, so it indexes the two name lists for the log line,
        // while j walks every resolved activity.
        Log.i("APPLI", "---- Size : " + String.valueOf(ri.size()));
        List<BindData> listBindData = new ArrayList<BindData>();

        int size = ri.size();
        for (int j = 0; j < size; j++) {
            ResolveInfo info =  ri.get(j);
            if (info == null) {
                continue;
            }

            String classname = info.activityInfo.name;

            // Skips this app's own receiving activity so the files are not offered back to it.
            if (!classname.equals(FileReceiveAction.class.getName())) {
                CharSequence label = info.loadLabel(pm);
                String strLabel = label.toString();

                // If the other package's context can't be created, nothing is added to any of the
                // three lists for that app, which keeps them aligned.
                try {
                    // A context for the other package is needed because the icon resource id
                    // belongs to that package's resources.
                    Context otherContext = from.createPackageContext(info.activityInfo.packageName,
                            Context.CONTEXT_RESTRICTED);
                    Drawable icon = otherContext.getResources().getDrawable(info.getIconResource());

                    BindData data = new BindData(strLabel, icon);

                    // リストに格納 (names only with their row, so row k names app k)
                    listBindData.add(data);
                    pakageNameList.add(info.activityInfo.packageName);
                    classNameList.add(classname);
                    Log.i("APPLI", "---- " + strLabel + " : "+ pakageNameList.get(i) + "/" + classNameList.get(i));
                    i++;
                } catch (PackageManager.NameNotFoundException e) {
                    // アイコンが取得できなくてもかまわない
                }

            }
        }

        return listBindData;
    }

    private void startApplication(Activity from, List<File> fileList, String pakageName, String className) {

        // Checked again because storage or files can change between building the list and the
        // user's tap.
        if(!isExistsMountStorage(from)){
            from.setResult(Activity.RESULT_CANCELED, from.getIntent());
            from.finish();
            return;
        }

        if(!isExistsSendFiles(fileList)){
            showNofileDialog(from);
            return;
        }

        Intent sendIntent = new Intent();
        // An explicit component, so only the chosen activity receives the files.
        sendIntent.setClassName(pakageName, className);
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType(Common.checkPictureType(fileList));

        // Grants the receiver read access to the URIs placed in EXTRA_STREAM.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ArrayList<Uri> uriList = new ArrayList<Uri>();

        for (File file : fileList) {
            Uri uri = Common.getUriFromFile(from, file);

            uriList.add(uri);
        }

        sendIntent.putExtra(Intent.EXTRA_STREAM, uriList);

        try {
            // Any exception while starting, for example when the chosen activity can no longer be
            // found, shows a send error instead of crashing.
            from.startActivity(sendIntent);
        } catch (Exception e) {
            Common.showSimpleAlertDialog(R.string.MSG_SEND_ERR, from);
        }
    }

    private boolean isExistsMountStorage(Context c){
        // Storage is checked only when the filer flag in the private SharpdeskM preferences is
        // set. The flag defaults to true, so an unset preference still requires an SD card.
        if(SaveDomainData.getIsFilerSdCardDirectory(c.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE))){
            return Common.isExistsSDCard();
        }
        else{
            return true;
        }
    }

    private boolean isExistsSendFiles(List<File> fileList){
        // Stops at the first missing file; an empty list returns true.
        for(File file :fileList){
            if(!file.exists()){
                return false;
            }
        }

        return true;
    }
}
