/*
 * Runs as the entry screen. It shows a logo, records the display size, prepares the app folders
 * and removes old temp folders. It then shows an EULA dialog and an optional login prompt before
 * opening TopMenueActivity. Progress is kept in private preferences under isAgreeEULA, isLogin and
 * isConvertedTo1_1. CloseHandler delays the move to the next screen by DELEYTIME ms. Subclasses
 * such as UrlReceiveAction set DELEYTIME to 0 and override startActivityNext.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;

/**
 * Sharpdesk Mobile
 * LogoActivity
 */
public class LogoActivity extends Activity {

	/**
	 * Lets the EULA and login flow in onResume run only once; it is set back to true only to show
	 * the login dialog again after a wrong entry.
	 */
	protected boolean mRunResume = true;
	/**
	 * Delay in ms before moving on. A value of 0 skips the logo layout and the temp cleanup, and
	 * CloseHandler.sleep then moves on at once. Subclasses must set it before calling
	 * super.onCreate.
	 */
	int DELEYTIME = 1000;
	private EditText mTxtPass;
	/**
	 * The login dialog currently shown, if any; it is dismissed in onDestroy.
	 */
	private Dialog mDialog = null;
	Intent mIntent;
	private SharedPreferences mPref;
	/**
	 * Handler for the pending screen change; it is replaced each time a change is scheduled, and
	 * set to null on pause and on Back.
	 */
	private CloseHandler mHandler;
	/**
	 * Title of the login dialog; it becomes the error message after a rejected entry.
	 */
	private String mLoginMessage;
	/**
	 * Asset path template filled in with the lang string resource; for example, "ja" gives
	 * EULA/EULA-ja.txt.
	 */
	private static final String EULA_FILEPATH = "EULA/EULA-%s.txt";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // With a zero delay the content view is never set, so the findViewById below returns null
	    // and the logo branch is skipped.
	    if(DELEYTIME != 0) {
		    // 待機時間0の場合は画面表示を行わない
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    setContentView(R.layout.logo);
	    }

		setTitle(getString(R.string.topmenue_title));

		ImageView v = (ImageView) findViewById(R.id.logo_image);
		if (v != null) {
			if ("ja".equals(getString(R.string.lang))) {
				v.setImageResource(R.drawable.logo_jp);
			} else {
				v.setImageResource(R.drawable.logo);
			}
		}

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The screen size is stored in static fields of Common.
        Common.widthDisp = display.getWidth();
        Common.heightDisp = display.getHeight();
        mLoginMessage = getString(R.string.MSG_LOGIN);
		mIntent = getIntent();
		// 初期化
		try {
			// An IOException from folder setup or from the cleanup is swallowed, and onCreate
			// simply ends.
			Common.initialFolder();

			if(DELEYTIME != 0) {
			    // 一時フォルダのお掃除(1週間以上前のもの)
				cleanupTempFolder();
			}
		} catch (IOException e) {
		    //ここでもエラー発生させても仕方無いので何もせず終了
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the first resume, or a resume set up again after a wrong password, goes on; every
		// other resume does nothing.
		if (mRunResume == false) {
			return;
		}
		mRunResume = false;
        mPref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// If the EULA has not been accepted, the EULA dialog is shown; if it has been accepted and
		// isLogin is true (the default), the screen change is scheduled. The login check below
		// runs apart from this branch.
		if(!mPref.getBoolean("isAgreeEULA",false)){
			BufferedReader reader = null;
			String line;
			StringBuilder eulaStr = new StringBuilder();

			try {
	            AssetManager assetManager = getResources().getAssets();
	            // The EULA asset is read line by line, with a newline added after each line. If
	            // opening or reading fails, the catch leaves no dialog shown and nothing scheduled
	            // from this branch.
	            reader = new BufferedReader(new InputStreamReader(assetManager.open(String.format(EULA_FILEPATH, getString(R.string.lang)))));
				while( (line = reader.readLine()) != null ){
					eulaStr.append(line);
					eulaStr.append("\n");
				}
				// ダイアログビルダー
				android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this,R.style.LogoActivityDialogTheme));
				// タイトル設定
				alertDialogBuilder.setTitle(getString(R.string.eula_title));
				// NGボタン設定
				alertDialogBuilder.setNegativeButton(R.string.eula_disagree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 終了
						finish();
					}
				});
				// OKボタン設定
				alertDialogBuilder.setPositiveButton(R.string.eula_agree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 同意、初回変換フラグをtrueとする
						SharedPreferences.Editor prefEditor = mPref.edit();
						// Accepting stores both the agreement and isConvertedTo1_1, then schedules
						// the screen change.
						prefEditor.putBoolean("isAgreeEULA", true);
						prefEditor.putBoolean("isConvertedTo1_1", true);
						prefEditor.commit();
						mHandler = new CloseHandler();
						// 一定時間置いてCallback
						mHandler.sleep(DELEYTIME);
					}
				});
				// キャンセルリスナーの設定
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog, for example with Back, closes the activity the
						// same way as disagreeing.
						finish();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				// EULAのレイアウトを設定
				LayoutInflater inflater = alertDialog.getLayoutInflater();
				View view = inflater.inflate(R.layout.eula, null);
				TextView textView = (TextView) view.findViewById(R.id.eulatextview);
				textView.setText(eulaStr.toString());
				// A custom view is used in place of a plain message so the long EULA text sits in
				// the eula layout's text view.
				alertDialog.setView(view);
				// 枠外タッチでキャンセルしない
				alertDialog.setCanceledOnTouchOutside(false);
				// ダイアログを表示
				alertDialog.show();
				// EULAの幅を設定
				WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
				// The dialog is widened to full screen width on its window after show().
				layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				alertDialog.getWindow().setAttributes(layoutParams);
			} catch (IOException e) {
			} finally{
				// The reader is closed whether reading succeeded or failed.
				if(reader != null){
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}	
		}else if (mPref.getBoolean("isLogin", true)) {
			mHandler = new CloseHandler();
			// 一定時間置いてCallback
			mHandler.sleep(DELEYTIME);
		}
		// ログイン画面表示を行うか否か？
		if (mPref.getBoolean("isLogin", true) == false) {
			// Mode 設定
			mTxtPass = new EditText(this);
			// Back on the password field is consumed on key-down and closes the activity on
			// key-up, the same as dispatchKeyEvent.
			mTxtPass.setOnKeyListener(new View.OnKeyListener() {
	            @Override
	            public boolean onKey(View v, int keyCode, KeyEvent event) {
	            	if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	        if (event.getAction() == KeyEvent.ACTION_UP) {
	        	        	mHandler = null;
	        	        	// 終了
	        	    		finish();
	        	    		return true;
	        	        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        	            return true;
	        	        }
	            	}
	            	return false;
	            }
	        });  
		    // 完了キーでログイン判定を行う
			mTxtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					//改行キー押下時
					if(actionId == EditorInfo.IME_ACTION_DONE){
						//入力文字列を取得
						String text = mTxtPass.getText().toString();
						if (!text.equals("")) {
							// An entry is accepted if it is not empty and starts with "mx-" or
							// "dx-" in any case. For example, "MX-2640" passes and "abc" fails; an
							// empty entry does nothing.
							if ((text.toLowerCase().startsWith("mx-") == true) || (text.toLowerCase().startsWith("dx-") == true)) {
								// Login Check ok
								SharedPreferences.Editor prefEditor = mPref.edit();
								prefEditor.putBoolean("isLogin", true);
								prefEditor.commit();
								mHandler = new CloseHandler();
								// 一定時間置いてCallback
								mHandler.sleep(DELEYTIME);
							} else {
								// password error
								mLoginMessage = getString(R.string.MSG_LOGIN_ERR);
								// On rejection the dialog is dismissed and onResume is set up
								// again and called directly, which builds a new dialog with the
								// error title and a new field.
								mDialog.dismiss();
								mDialog = null;
								mRunResume = true;
								onResume();
							}
						}
	
					}
					// The editor action is always consumed, so the IME does not run its default
					// handling.
					return true;
				}
			});
			// Password入力処理
			if ((mDialog == null) || (!mDialog.isShowing())) {
				mDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.LogoActivityDialogTheme))
		        .setTitle(mLoginMessage)
		        .setView(mTxtPass)
		        .setCancelable(false)
		        .setPositiveButton(
		            "OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                    // Uses the same prefix rule as the Done key, but an empty entry is
		                    // rejected here. On success, folder setup is also tried again and any
		                    // error is ignored.
		                    if ((mTxtPass.getText().toString().toLowerCase().startsWith("mx-") == true) || (mTxtPass.getText().toString().toLowerCase().startsWith("dx-") == true)) {
		                    	// Login Check ok
	                    		SharedPreferences.Editor prefEditor = mPref.edit();
		                    	prefEditor.putBoolean("isLogin", true);
		                    	prefEditor.commit();
	        					mHandler = new CloseHandler();
	        					// 一定時間置いてCallback
	        					mHandler.sleep(DELEYTIME);
	        					try {
	        						Common.initialFolder();
	        					} catch (IOException e) {

	        					}
		                    } else {
		                    	// password error
		                    	mLoginMessage = getString(R.string.MSG_LOGIN_ERR);
		                    	dialog.dismiss();
		                    	mDialog = null;
		                    	mRunResume = true;
		                    	onResume();
		                    }
		                }
		        }).show();
				mDialog.setCanceledOnTouchOutside(false);
			}
		} else {
		    // 強制上書きしておく
			SharedPreferences.Editor prefEditor = mPref.edit();
			prefEditor.putBoolean("isLogin", true);
			prefEditor.commit();
		}
	}

	/**
	 * Asks whether to clear the scan cache. Each outcome ends in startActivityNext: cancel, dialog
	 * cancel, OK, and acknowledging the folder error.
	 */
	private void showCreateFolderConfirmDialog() {
		// ダイアログビルダー
		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this,R.style.LogoActivityDialogTheme));
		alertDialogBuilder.setMessage(R.string.MSG_CACHE_CLEAR_CONFIRM);
		alertDialogBuilder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
			//キャンセル
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivityNext();
			}
		});

		alertDialogBuilder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
			//OK
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					//キャッシュフォルダ削除
					clearCacheDirectory();
					// The home folder is created again after clearCacheDirectory has tried; unlike
					// there, a failure here is reported to the user.
					File homeDir = new File(PathConstants.DIR_SDCARD_HOME);
					FileControl.makeDir(homeDir);

				} catch (IOException e) {
				    //自アプリフォルダ作成失敗
	                //エラーメッセージを表示
	                // ダイアログビルダー
	                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(LogoActivity.this,R.style.LogoActivityDialogTheme));
	                alertDialogBuilder.setMessage(R.string.MSG_SDROOTDIR_ERR);
	                alertDialogBuilder.setCancelable(false);
	                // Positiveボタン設定
	                alertDialogBuilder.setPositiveButton(	R.string.ok_msg,
	                                                        new DialogInterface.OnClickListener() {
	                                                            // OK
	                                                            @Override
	                                                            public void onClick(DialogInterface dialog, int id) {
                                                                    startActivityNext();
	                                                            }
	                                                        });
	                // ダイアログの生成
	                alertDialogBuilder.create();
	                // ダイアログの表示
	                AlertDialog alertDialog = alertDialogBuilder.show();
	                alertDialog.setCanceledOnTouchOutside(false);
	                // The return leaves the screen change to the OK button of the error dialog.
	                return;
				}
				startActivityNext();
			}
		});

	    // キャンセルリスナーの設定
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                startActivityNext();
            }
        });

		Dialog dialogObj = alertDialogBuilder.show();
		dialogObj.setCanceledOnTouchOutside(false);
	}

	/**
	 * Deletes each entry in the scan data folder, skipping entries that fail, then makes sure the
	 * home folder exists; errors in either step are swallowed.
	 */
	private void clearCacheDirectory(){
		File cacheDir = new File(PathConstants.DIR_SCANDATA);
		File[] fileList = cacheDir.listFiles();
		if (fileList != null) {
			for (File itemFile : fileList) {
				try {
					FileControl.delete(itemFile);
				} catch (Exception e) {
					continue;
				}
			}
		}
		try {
			File homeDir = new File(PathConstants.DIR_SDCARD_HOME);
			FileControl.makeDir(homeDir);
		} catch (IOException e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the handler field; startActivityNextWrap still checks isFinishing before moving
		// on.
		mHandler = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The login dialog is dismissed so it is not left attached to the window of a destroyed
		// activity.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
    // 戻るボタン時にCallback処理をCancelする
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
    	// Back is consumed on key-down and finishes on key-up. After finish(), isFinishing is
    	// true, so a pending CloseHandler message no longer starts the next screen.
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	        if (event.getAction() == KeyEvent.ACTION_UP) {
	        	mHandler = null;
	        	// 終了
	    		finish();
	    		return true;
	        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
	            return true;
	        }
    	}
    	return super.dispatchKeyEvent(event);
    }

	/* (非 Javadoc)
	 * 画面遷移する
	 */
	private void startActivityNextWrap(){
		// Does not move on once the activity is finishing, for example after Back or after
		// disagreeing.
		if (!isFinishing()) {
			// The create-folder check applies only to subclasses; LogoActivity itself goes
			// straight to the next screen.
			if(this.getClass() != LogoActivity.class) {
    			if(Common.checkConvertStatus(mPref) == Common.CONVERT_STATUS.NEEDCREATEFOLDER) {
    				showCreateFolderConfirmDialog();
    				return;
    			}
			}
			startActivityNext();
		}
	}

    /**
     * 画面遷移処理
     */
    void startActivityNext()
    {
        // Opens the top menu and finishes this screen, so Back does not return to the logo.
        Intent intent = new Intent(this, TopMenueActivity.class);
        // 全機能版
        startActivity(intent);

        finish();
    }

	/**
	 * Callbackクラス
	 *
	 */
	public class CloseHandler extends Handler {
		public void handleMessage(Message msg) {
			startActivityNextWrap();
		}
		
		public void sleep(long delayMillis) {
			if (delayMillis != 0) {
				// Pending messages with what 0 are removed first, so repeated scheduling gives one
				// screen change timed from the latest call.
				removeMessages(0);
				sendMessageDelayed(obtainMessage(0), delayMillis);
			} else {
				// 待機時間0時は即時遷移
				startActivityNextWrap();
			}
		}
	};

	/**
	 * 一時フォルダのお掃除を行う
	 */
	private void cleanupTempFolder() {
	    // Subfolders of the temp folder are named in epoch milliseconds; a folder is deleted once
	    // its age in whole days exceeds 7.
	    long now = Calendar.getInstance().getTimeInMillis();
	    long period_msec = 1000*60*60*24; // 24h * 60min * 60sec * 1000msec
	    int tempFoldersTerm = 7;

	    long ms;
	    File temp = new File(PathConstants.DIR_SCANDATA_TEMP);
	    for(File dir : FileSortUtil.listSortedFiles(temp) ) {
	        // とりあえず、アプリ別とかは考えない
	        if(dir.isDirectory()) {
	            try {
	                // A folder name that is not numeric throws NumberFormatException, and that
	                // folder is left alone.
	                ms = Long.parseLong(dir.getName());
    	            // Integer division counts whole days. A folder 8.5 days old gives 8, which is
    	            // more than 7, so it is deleted; a folder 7.9 days old gives 7 and is kept.
    	            if(((now - ms) / period_msec) > tempFoldersTerm ) {
       	                // フォルダ内の全データを削除する
    	                try {
                            FileControl.delete(dir);
                        } catch (Exception e) {
                            Log.i("FILE", "Tempolary Folder Erase Error !");
                        }
    	            }
	            } catch(NumberFormatException e) {
	                // long型に変換できなければ何もしない
	            }
	        }

	    }
	}
}
