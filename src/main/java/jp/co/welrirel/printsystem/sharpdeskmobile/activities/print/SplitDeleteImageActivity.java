/*
 * Lists the JPEG pages of a split print preview in a grid with checkboxes, deletes the checked
 * pages and renumbers the rest. The intent data names an HTML preview file, and the pages are the
 * JPEGs in that file's folder. onCreate starts a background load that fills mPath and the parallel
 * mChecked array, then posts grid setup to the UI thread. After confirmation a second background
 * thread deletes the checked files and moves the kept files to preview_001.jpg, preview_002.jpg
 * and so on. It then rebuilds the HTML, or removes the folder when nothing is left, and reports
 * through progressResult to the progress dialog's dismiss listener, which shows the outcome and
 * returns the file URI. Both background threads pause NFC acceptance while they run.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * Serves as checkbox listener for every grid cell and as click listener for the two buttons.
 */
public class SplitDeleteImageActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	private GridView mGrid;
	/**
	 * Sorted absolute paths of the JPEG pages; an index here equals the grid position.
	 */
	private String mPath[] ;
	/**
	 * Parallel to mPath with the same length; all false after loading and updated only through
	 * onCheckedChanged.
	 */
	private boolean mChecked[];
	/**
	 * Set by the adapter's constructor; getView casts it to the checkbox listener, so it must be
	 * this activity.
	 */
	private Context mContext;
	
	/** プログレスダイアログ */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Created during field initialisation on the main thread, so posted runnables run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler();
	
	/** アダプタ */
	private GridAddImageAdapter adapter_g;
	
	/** 自身アクティビティ */
	private final Activity thisActivity = this;
	
	/** 処理結果 */
	private int progressResult = 0;

	/** 編集対象パス */
	private File mFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//レイアウト定義ファイル指定
		setContentView(R.layout.deletegridlayout);
		
		// 呼び出しインテント保持
		mFilePath = getFilePath(getIntent());
		// getFilePath has already called finish; returning stops the rest of setup.
		if(mFilePath == null) {
			finish();
			return;
		}
		// SharedPreferences
		SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		// The profile's setting decides below whether the two buttons show labels or are blank
		// with a fixed height of 50.
		ProfileData profileData = new ProfileData(preferences, getString(R.string.profilesearch1st));
		
		// ボタン定義
		findViewById(R.id.ARRANGE_MULTI1).setOnClickListener(this);
		findViewById(R.id.ARRANGE_MULTI2).setOnClickListener(this);
		
        // 削除
		// 完了
        if(profileData.getshowButtonName() == true){
        	// ボタン名を表示
        	((Button)findViewById(R.id.ARRANGE_MULTI1)).setText(R.string.multi_arrangefiler_item1);
        	((Button)findViewById(R.id.ARRANGE_MULTI2)).setText(R.string.multi_arrangefiler_item2);
        }else{
        	// 文言を消す
        	((Button)findViewById(R.id.ARRANGE_MULTI1)).setText("");
        	((Button)findViewById(R.id.ARRANGE_MULTI2)).setText("");
        	// ボタン大きさを書き換える
        	((Button)findViewById(R.id.ARRANGE_MULTI1)).setHeight(50);
        	((Button)findViewById(R.id.ARRANGE_MULTI2)).setHeight(50);
        }

		//初期情報取得処理呼び出し
        getFileInfoWait();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

	/**
	 * 初期情報取得処理呼び出し(非同期処理呼び出し)
	 */
	private void getFileInfoWait(){
		// プログレスダイアログ作成
		final ProgressDialog pDialog = new ProgressDialog(this);
		// The dialog cannot be cancelled by the user, so it stays up until the worker thread
		// dismisses it.
		pDialog.setMessage(getString(R.string.MSG_WAITING));
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
		
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
			
		});
		
		// Loading runs off the UI thread; getFileInfo posts its view work back through mHandler.
		new Thread(new Runnable() {
            public void run() {
            	
        		// FeliCa待ち受け状態フラグ
        		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
        		// 待ち受けされていない場合は一時的に待ち受け停止する
        		if (isDenyNfc == false) {
        			// FeliCa待ち受けを停止する
        			NFCAcceptedDialogActivity.setDenyNfc(true);
        		}
        		
        		try {

					try {
	            		// A short 500 ms pause before loading; an interruption just skips the rest
	            		// of the wait.
	            		Thread.sleep(500);
					} catch (InterruptedException e) {
					}
            		
                	// Kept inside try so the NFC flag is restored even if loading throws.
                	getFileInfo();
            	} finally {
            		
            		// Restores acceptance only when this thread was the one that turned it off.
            		if (isDenyNfc == false) {
            			// FeliCa待ち受け状態に戻す
            			NFCAcceptedDialogActivity.setDenyNfc(false);
            		}
            	}
        		
        		// プログレスダイアログ消去
            	pDialog.dismiss();
            }
        }).start();
	}
	
	/**
	 * 初期情報取得処理
	 */
	private void getFileInfo(){
		
		File selectedPath = mFilePath;
		// Page images are expected beside the HTML file, in its parent folder.
		File searchPath = selectedPath.getParentFile();		//親ファイルパスを取得
		
		// The title is set on the UI thread through the handler.
		setTitlePage(selectedPath);
		
        // 検索対象パスにある指定された拡張子のファイル一覧を取得
		List<String> list = new ArrayList<String>();
		FilenameFilter filter = new FilenameFilter(){
			@Override
			public boolean accept(File dir, String filename) {
				// Only names Common classifies as JPEG pass, so the HTML file and other files are
				// not listed.
				return (Common.checkFiletype(filename) == Common.FILE_TYPE.JPEG);
			}
		};
		
		File[] files = searchPath.listFiles(filter);
		for(File file: files){
			list.add(file.getAbsolutePath());
		}
		
		// 一覧をソートする
		Collections.sort(list);
		
		// 検索結果をStringArray形式にする
		mPath = new String[list.size()];
		// Sorting compares whole paths as strings, so zero-padded names keep page order, e.g.
		// preview_002.jpg before preview_010.jpg.
		mChecked = new boolean[list.size()];
		for(int i=0; i<list.size(); i++){
			mPath[i] = list.get(i);
		}

		
		// Views may only be touched on the UI thread, so the adapter and grid are created in a
		// posted runnable.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				
		        // アダプタ取得
		        adapter_g = new GridAddImageAdapter(thisActivity);
		
				// グリッドを定義
				mGrid = (GridView) findViewById(R.id.grid);
				mGrid.setAdapter(adapter_g);
				
				// Tapping a cell flips its checkbox; the checkbox listener then writes the new
				// state into mChecked.
				mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					// 選択項目用ボックスのチェック外し、入れ制御
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						CheckBox chkbox = ((CheckBox)view.findViewById(R.id.checkbox));
						// The current state is read from mChecked, not from the checkbox, so the
						// array is the single source of truth.
						if(mChecked[position]){
							chkbox.setChecked(false);
						}else{
							chkbox.setChecked(true);
						}
					}
				});
			}
		});
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag holds the position as a string set in getView; a checkbox without a tag is
		// ignored.
		String tag = (String)buttonView.getTag(R.id.checked);
		if(tag != null){
			mChecked[Integer.parseInt(tag)] = isChecked;
		}
	}
	
	@Override
	public void onClick(View view){
		
		// 全てのビュー取得とクリック不許可
		List<View> viewList = Common.getViewsAndSetClickableFalse(this, new Integer[]{
				R.id.ARRANGE_MULTI1
			  , R.id.ARRANGE_MULTI2});
		
		// クリック処理の内容
		onClickDetail(view);
		
		// 遅延後に引数のViewをクリック許可とする
		Common.setClickableTrueDelay(viewList);
	}
	
	/**
	 * クリック処理内容
	 * @param view Viewオブジェクト
	 */
	private void onClickDetail(View view){
		switch (view.getId()){
			// 削除
			case R.id.ARRANGE_MULTI1:
				onClickDelete();
				break;
				
			// 完了	
			case R.id.ARRANGE_MULTI2:
				onClickComplete();
				break;
		}
	}
	
	/** 削除押下 */
	private void onClickDelete(){
		
		// 指定がなければエラー
		boolean check = false;
		// At least one page must be checked; otherwise an alert is shown and nothing is deleted.
		if(mChecked != null){
			for(boolean f :mChecked){
				if(f){
					check=true;
					break;
				}
			}
		}
		if(check == false){
			Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
			return;
		}
		
		// 確認メッセージ
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.MSG_PREVIEW_DELETE_CONFIRM);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok_msg),
          new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
			//削除処理実行
        	onClickDeleteDetail();
          }
        });

		builder.setNegativeButton(getString(R.string.cancel_msg),
		  new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
		   }
		});

		// 表示
		builder.create();
        // Outside taps cannot dismiss the confirmation; only OK starts deletion.
        builder.show().setCanceledOnTouchOutside(false); // ダイアログ外の押下によるキャンセルを不許可とする
	}
	
	/** 削除処理詳細 */
	private void onClickDeleteDetail(){
		
		// プログレスダイアログ作成
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_DEL_DOING));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				
				// progressResult is the number of kept pages, or -1 after a failed delete; e.g. 5
				// pages with 2 checked gives 3 and existFile true, all checked gives 0 and
				// existFile false.
				if(progressResult >= 0){
					// メッセージ表示
					showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_COMPLETE), (progressResult>0));
				}else{
					// メッセージ表示
					showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_ERR), true);
				}
			}
			
		});
		mProgressDialog.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
        		// FeliCa待ち受け状態フラグ
        		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
        		// 待ち受けされていない場合は一時的に待ち受け停止する
        		if (isDenyNfc == false) {
        			// FeliCa待ち受けを停止する
        			NFCAcceptedDialogActivity.setDenyNfc(true);
        		}
        		
        		try {
					// 削除処理
					List<String> fileList = new ArrayList<String>();//削除リスト
					List<String> fromList = new ArrayList<String>();//移動元リスト
					// Splits pages into checked ones to delete and unchecked ones to keep, both in
					// sorted order; progressResult is set to the kept count before deletion.
					for(int i=0; i< mChecked.length; i++){
						if(mChecked[i]){
							fileList.add(mPath[i]);
						}else {
							fromList.add(mPath[i]);
						}
					}
					// 移動する件数
					progressResult = fromList.size();
					
					// ファイル削除
					for(int i=0; i< fileList.size(); i++){
						File file = new File(fileList.get(i));
						try {
							
							FileControl.delete(file);
						} catch (Exception e) {
							// The first failed delete sets -1 and stops, skipping renumbering;
							// files removed before it stay removed.
							progressResult = -1;
							break;
						}
					}
					
					if(progressResult >= 0) {
						// 残っているファイルを連番のファイル名に移動
						ArrayList<String> pathList = new ArrayList<String>();
		    			
		    			// 編集対象のHTMLと格納フォルダ
		    			File srcFile = mFilePath;
		    			File toFolder = srcFile.getParentFile();
						
		    			// Kept files are renumbered from 1 in their sorted order, so gaps left by
		    			// deletion close up.
		    			for(int i=0; fromList.size()>i; i++){
							// 移動元ファイル生成
	 		    			File scanfile = new File(fromList.get(i));
	 		    			
	 		    			// 連番のファイル名を生成
	 		    			String num = Integer.toString(i+1);
		    			
    		    			// Pads to three digits: i=0 gives "1" then "001", i=11 gives "12" then
    		    			// "012"; four-digit numbers stay unpadded.
    		    			if(num.length() == 1){
    		    				num = "00" + num;
		    				}else if(num.length() == 2){
		    					num = "0" + num;
		    				}
		    				File destfile = new File(toFolder, String.format("preview_%s.jpg", num));
		    				
		    				// 既に同名の場合は移動しない
		    				if(!scanfile.getName().equalsIgnoreCase(destfile.getName())) {
		    					// A file already carrying its target name is not moved; a failed
		    					// move is ignored and its new path is still added to the HTML
		    					// list.
		    					try {
		    						FileControl.move(scanfile, destfile.getAbsolutePath());
		    					} catch (IOException e) {
		    					}
		    				}
            			
            				// HTML用画像パスリスト
							pathList.add(destfile.getAbsolutePath());
		    			}
		    		
		    			// HTML再作成
		    			if(pathList.size() == 0) {
		    				// 残るファイルがなければフォルダごと削除
							try {
								// With no pages left the whole folder, including the HTML file, is
								// deleted, and progressResult is 0.
								FileControl.delete(toFolder);
							} catch (IOException e) {
							}
		    			}else {
		    				// Regenerates the preview HTML so it lists the renumbered images in
		    				// order.
		    				CreateHtml.createHtmlFileForSplit(srcFile.getAbsolutePath(), pathList);
		        		}
	    			}
                	
            	} finally {
            		
            		if (isDenyNfc == false) {
            			// FeliCa待ち受け状態に戻す
            			NFCAcceptedDialogActivity.setDenyNfc(false);
            		}
            	}
        		
        		// プログレスダイアログ消去
            	mProgressDialog.dismiss();
    		}
    		
    	}).start();
	}
	
	/** 完了押下 */
	private void onClickComplete(){
		Intent intent = getIntent();
		// Completes with RESULT_OK and the preview file's URI as data.
		setResult(Activity.RESULT_OK, intent);
		intent.setData(Uri.fromFile(mFilePath));
		SplitDeleteImageActivity.this.finish();
	}
	
	/**
	 * タイトルにページ数を設定する。
	 * 
	 * @param html プレビューファイルのパス
	 */
	private void setTitlePage(final File html){
		// Counts case-sensitive "<IMG " occurrences in the HTML as the page count, e.g. three tags
		// yield the title formatted with 3; a read error leaves the title unchanged.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(
								new InputStreamReader(
										new FileInputStream(html)));

					String line = "";
					StringBuilder builder = new StringBuilder();

					// Lines are joined without separators, which does not affect counting the tag.
					while((line = reader.readLine()) != null) {
						builder.append(line);
					}

					Matcher m = Pattern.compile("<IMG ").matcher(builder.toString());
					//検索文字列が見つからなくなるまで、検索を続ける
					int find = 0;
					int postion = 0;
					// Each search resumes at the end of the previous match, so matches never
					// overlap.
					while(m.find(postion)){
						find++;
						postion = m.end();
					}
					
					SplitDeleteImageActivity.this.setTitle(String.format(getString(R.string.title_page), find));
				} catch (IOException e) {
					return;
				} finally {
					if(reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}
		});
	}

	/**
	 * インテントからファイルパスを取得
	 * @param intent インテント
	 * @return ファイルパス
	 */
	private File getFilePath(Intent intent){

		// データ存在チェック
		if(intent.getData() == null) {
			// Without data the activity finishes and returns null, which onCreate checks.
			finish();
			return null;
		}

		// ファイルを取得
		Uri uri = intent.getData();
		URI uri2;
		try {
			// Converted to java.net.URI because File(URI) needs one; that constructor accepts only
			// an absolute file: URI.
			uri2 = new URI(uri.toString());
		} catch (URISyntaxException e) {
			finish();
			return null;
		}
		return new File(uri2);
	}
	
    /**
     * OK returns RESULT_OK with the preview file's URI when pages remain, otherwise with a fixed
     * web address instead, then finishes.
     */
    private void showSimpleAlertDialogFinish(String msg, final boolean existFile){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);

        builder.setCancelable(false); // ダイアログの外を押下 or 戻るキー押下で閉じない

        //OKボタンのイベント設定
        builder.setPositiveButton(getString(R.string.ok_msg),
          new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
	       		Intent intent = getIntent();
	       		setResult(Activity.RESULT_OK, intent);
	       		if(existFile) {
	       			intent.setData(Uri.fromFile(mFilePath));
	       		}else {
	       			intent.setData(Uri.parse("http://www.google.com/"));
	       		}
           		SplitDeleteImageActivity.this.finish();
          }
        });
        
		// 表示
		builder.create();
        builder.show().setCanceledOnTouchOutside(false); // ダイアログ外の押下によるキャンセルを不許可とする
    }
    
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event){

    	// Back is handled here: ACTION_DOWN is consumed, and ACTION_UP returns RESULT_CANCELED
    	// with the file URI and finishes, so deletions already done stay in place.
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		
    		if(event.getAction() == KeyEvent.ACTION_UP) {
    			
    			// バックキーが押下された場合に呼び出し元に結果をセットする
            	Intent intent = getIntent();
            	setResult(Activity.RESULT_CANCELED, intent);
            	intent.setData(Uri.fromFile(mFilePath));
            	finish();
            	return true;
    		}else if(event.getAction() == KeyEvent.ACTION_DOWN) {
    			return true;
    		}
    	}
    	return super.dispatchKeyEvent(event);
    }
	
	/**
	 * Reads the outer mPath and mChecked directly, so it must be created only after getFileInfo
	 * has filled them.
	 */
	public class GridAddImageAdapter extends BaseAdapter {

		/** コンストラクタ */
		public GridAddImageAdapter(Context context) {
            mContext = context;
        }

		/**
		 * 項目数の取得
		 * 
		 * @return 項目数
		 */
		@Override
		public int getCount() {
            return mPath.length;
        }

		/**
		 * アイテムの取得
		 * 
		 * @return アイテム
		 */
		@Override
		public Object getItem(int position) {
            // The item is just its position; callers index mPath themselves.
            return position;
        }

		/**
		 * アイテムIDの取得
		 * 
		 * @return アイテムID
		 */
		@Override
		public long getItemId(int position) {
            return position;
        }

		/**
		 * 新しいVIEWを生成して返す
		 * 
		 * @return 新しく作られたVIEW
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled cells are reused; only a missing view is inflated.
            if(v == null){
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.album_deletegrid, null);
            }
            
        	String filepath = mPath[position];
        	
        	CheckBox chkbox = ((CheckBox)v.findViewById(R.id.checkbox));
        	chkbox.setVisibility(View.VISIBLE);
        	chkbox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);
        	// The tag is updated before setChecked so the listener fired on a recycled checkbox
        	// writes into this position's mChecked slot, not the old one.
        	chkbox.setTag(R.id.checked, String.valueOf(position));
        	chkbox.setChecked(mChecked[position]);
        	
            ImageView imageview = (ImageView)v.findViewById(R.id.rowicon);
            imageview.setTag(filepath);
            
			// Each visible cell decodes a bitmap scaled for 200 by 200 on the UI thread.
			imageview.setImageBitmap(ConvertJpeg.getSampleSizeBitmap(filepath, 200, 200));
           
            return v;
        }
    }
}
