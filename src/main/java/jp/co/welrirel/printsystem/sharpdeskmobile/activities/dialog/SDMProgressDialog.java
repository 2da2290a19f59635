/*
 * Shows a non-cancelable spinner dialog while a caller's Process runs doTask on an AsyncTask
 * background thread, then calls taskFinished once the dialog is dismissed. openDialog builds the
 * instance, shows the dialog and only then starts the task, because startTask does nothing unless
 * a dialog is held. When the task completes or is cancelled, it dismisses the dialog. The dismiss
 * listener then passes taskFinished a Tool whose messageDialog raises an OK-only alert with the
 * same theme resource.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

public class SDMProgressDialog {

    private String mProgressMessage;

    private WeakReference<Activity> mActivity;
    /**
     * Theme resource used for both the progress dialog and Tool alerts; zero or negative falls
     * back to the activity's own theme.
     */
    private int mDialogResId;
    /**
     * Null until shown and reset to null when the task finishes; it guards against showing twice
     * and tells startTask that a dialog exists.
     */
    private WeakReference<ProgressDialog> mDialogRef;
    private Process mProcess;
    private WeakReference<AsyncTask> mAsyncTaskRef;

    public static SDMProgressDialog openDialog(Activity activity, HashMap<String, String> params, Process process){
        return openDialog(activity, params, process, 0);
    }

    public static SDMProgressDialog openDialog(Activity activity, HashMap<String, String> params, Process process, int resId){
        SDMProgressDialog dialog = new SDMProgressDialog(activity, params, process, resId);
        dialog.show();
        return dialog;
    }

    private SDMProgressDialog(Activity activity, HashMap<String, String> params, Process process, int resId){
        mActivity = new WeakReference<Activity>(activity);
        mProcess = process;
        mDialogResId = resId;

        // Taken from the "message" key of params, with the waiting string used when params is null
        // or lacks the key; a key mapped to null yields null.
        mProgressMessage =  readInfoWithDefault(params, "message", activity.getString(R.string.MSG_WAITING));
    }

    private String readInfoWithDefault(HashMap<String, String> param, String key, String __default){
        if(param != null && param.containsKey(key)){
            return param.get(key);
        }
        return __default;
    }

    private ProgressDialog showDialog() {
        if(mDialogRef == null) {
            ProgressDialog pd;

            if(mDialogResId <= 0) {
                pd = new ProgressDialog(mActivity.get());
            }else{
                ContextThemeWrapper c = new ContextThemeWrapper(mActivity.get(), mDialogResId);
                pd = new ProgressDialog(c);
            }

            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(mProgressMessage);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);

            pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Fires on every dismissal, including one caused by cancellation, so callers
                    // see the end of the work in one place.
                    mProcess.taskFinished(new Tool(mActivity.get(), mDialogResId));
                }
            });

            pd.show();
            mDialogRef = new WeakReference<ProgressDialog>(pd);
        }

        // The reference is weak, so this can return null once the dialog has been collected.
        return mDialogRef.get();
    }

    /**
     * Requests cancellation with interruption; onCancelled then dismisses the dialog, which still
     * triggers taskFinished.
     */
    public void cancel(){
        if(mAsyncTaskRef != null && mAsyncTaskRef.get() != null){
            mAsyncTaskRef.get().cancel(true);
        }
    }

    private void startTask(){
        if(mDialogRef != null && mDialogRef.get() != null) {
            AsyncTask<Void, String, Boolean> task = new AsyncTask<Void, String, Boolean>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Runs off the UI thread; the Tool carries whatever activity the weak
                    // reference holds at that moment.
                    return mProcess.doTask(new SDMProgressDialog.Tool(mActivity.get(), mDialogResId));
                }

                // Clearing mDialogRef makes a second call from another completion path a no-op.
                private void finished() {
                    if(mDialogRef != null && mDialogRef.get() != null) {
                        mDialogRef.get().dismiss();
                        mDialogRef = null;
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // ダイアログを閉じる
                    finished();
                }

                @Override
                protected void onCancelled(Boolean aBoolean) {
                    super.onCancelled(aBoolean);
                    finished();
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    finished();
                }
            };
            task.execute();
            // Held weakly, so cancel does nothing once the task object has been collected.
            mAsyncTaskRef = new WeakReference<AsyncTask>(task);
        }
    }

    private void show(){
        // Order matters: startTask needs the mDialogRef that showDialog sets.
        showDialog();
        startTask();
    }

    public class Tool{
        private int mDialogResId;
        private WeakReference<Context> mContext;

        public Tool(Context context, int dialogResId){
            mContext = new WeakReference<Context>(context);
            mDialogResId = dialogResId;
        }

        public void debugSleep(long msec){
            try {
                //デバグ用に擬似的にダイアログを開いた状態にする
                Thread.sleep(msec);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that an interruption from cancel is not lost.
                Thread.currentThread().interrupt();
            } catch (Exception e) {}
        }

        /**
         * Returns silently when the context is gone, and in that case the listener is never
         * called.
         */
        public void messageDialog(String message, DialogInterface.OnClickListener listener){
            if(mContext == null || mContext.get() == null) {
                return;
            }

            AlertDialog.Builder ab;

            if(mDialogResId <= 0) {
                ab = new AlertDialog.Builder(mContext.get());
            }else{
                ContextThemeWrapper c = new ContextThemeWrapper(mContext.get(), mDialogResId);
                ab = new AlertDialog.Builder(c);
            }

            ab.setMessage(message);
            ab.setCancelable(false);
            ab.setPositiveButton(android.R.string.ok, listener);
            ab.create();
            AlertDialog alertDialog = ab.show();
            alertDialog.setCanceledOnTouchOutside(false);
        }
    }

    public interface Process{
        abstract boolean doTask(Tool tool);
        void taskFinished(Tool tool);
    }
}
