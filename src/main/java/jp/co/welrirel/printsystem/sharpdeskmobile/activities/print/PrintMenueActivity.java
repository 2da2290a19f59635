/*
 * Shows a menu of four print sources (file, gallery photo, web page, email), and each button opens
 * a print preview screen for results. Each click first disables all four buttons, runs the chosen
 * action, then hands the buttons to Common for re-enabling after a delay. The file and photo
 * actions check storage permission on API 23 and later. If permission is missing they request it,
 * and onRequestPermissionsResult starts the same preview once it is granted; for photos it reuses
 * the folder field prepared before the request. When the file or gallery preview returns RESULT_OK
 * the menu closes itself.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;

/**
 * Acts as the click listener for its own buttons, so every button funnels into onClick.
 */
public class PrintMenueActivity extends Activity implements View.OnClickListener{

	/** 印刷プレビュー */
	private static final int PRINT_PREVIEW = 8083;
	
	/** 請求コード:ギャラリー選択からのプリントプレビューの呼び出し */
	private static final int REQUEST_GALLERYPRINT = 9995;
	/** 請求コード:ファイル選択からのプリントプレビューの呼び出し */
	private static final int REQUEST_FILEPRINT = 9994;
	
	/** ギャラリー機能の読み込み権限要求製コード */
	private static final int REQUEST_READ_STORAGE = 0;
	/** スキャン／ファイル機能の書き込み権限要求製コード */
	private static final int REQUEST_WRITE_STORAGE = 1;
	
	/** フォルダ */
	private File folder;
	
    /**
     * Registers this activity as listener for all four buttons; the same ids are listed again in
     * onClick and must stay in step with this list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printmenue);      
        // タイトル表示
        setTitle(getString(R.string.printmenue_title));
        
        // ファイル選択
        findViewById(R.id.FileSelectButton).setOnClickListener(this);
        
        // 写真選択
        findViewById(R.id.PictureSelectButton).setOnClickListener(this);
        
        // Webページ選択
        findViewById(R.id.WebPageSelectButton).setOnClickListener(this);
        
        // メール選択
        findViewById(R.id.EmailSelectButton).setOnClickListener(this);
    }

    /**
     * All four buttons are made unclickable before dispatch so a fast second tap cannot launch a
     * second preview while the first is starting.
     */
    @Override
    public void onClick(View view){
    	
    	// 全てのビュー取得とクリック不許可
    	List<View> viewList = Common.getViewsAndSetClickableFalse(this, new Integer[]{
    			R.id.FileSelectButton
    		  , R.id.PictureSelectButton
    		  , R.id.WebPageSelectButton
    		  , R.id.EmailSelectButton});
    	
		// クリック処理の内容
    	onClickDetail(view);
    	
        // 遅延後に引数のViewをクリック許可とする
    	Common.setClickableTrueDelay(viewList);
    }
    
    /**
     * クリック処理内容
     * @param view　Viewオブジェクト
     */
    private void onClickDetail(View view){
    	// An id not matched here does nothing, but the buttons are still re-enabled by the caller.
    	switch (view.getId()) {
	    	case R.id.FileSelectButton:
	    		// ファイル選択
	    		onClickDetailFileSelect();
	    		break;
	    	case R.id.PictureSelectButton:
	    		// 写真選択
	    		onClickDetailPictureSelect();
	    		break;
	    	case R.id.WebPageSelectButton:
	    		// Webページ選択
				onClickDetailWebPageSelect();
	    		break;
	    	case R.id.EmailSelectButton:
	    		// メール選択
	    		onClickDetailEmailSelect();
	    		break;
    	}
    }
    
	/** ファイル選択 */
    private void onClickDetailFileSelect(){
    	// スキャン／ファイル機能利用時に書き込み権限が必要
    	if(Build.VERSION.SDK_INT >= 23) {
 		  // Without write permission the preview is not started here; it is launched from
 		  // onRequestPermissionsResult under REQUEST_WRITE_STORAGE once the user grants it.
 		  if(getApplicationContext().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") !=
                    PackageManager.PERMISSION_GRANTED) {
 			  // 書き込み権限付与されていなければパーミッション要求
 			  requestStoragePermission();
 		  }else {
     		// ファイル選択(プリントプレビュー呼び出し)
     		Intent intent = new Intent(this, V2FilePrintPreviewActivity.class);
     		startActivityForResult(intent, REQUEST_FILEPRINT);
 		  }
    	}else {
    		// ファイル選択(プリントプレビュー呼び出し)
    		Intent intent = new Intent(this, V2FilePrintPreviewActivity.class);
    		// Below API 23 storage permission is granted at install time, so the preview starts
    		// directly.
    		startActivityForResult(intent, REQUEST_FILEPRINT);
    	}
    }
    
    /** 写真選択 */
    private void onClickDetailPictureSelect(){
    	// 作業用フォルダを作成する
		folder = new File(PathConstants.DIR_SCANDATA_TEMP);
		// The shared temp directory is created only when absent; if creating it fails the whole
		// photo action stops silently, while a failed chmod is ignored.
		if (folder.exists() == false) {

			try {
				FileControl.makeDir(folder);
			} catch (IOException e) {
				return;
			}
	
			try {
				Common.execRuntime(Common.getChmodString(PathConstants.DIR_SCANDATA_TEMP));
			} catch (IOException e) {
			}
		}

		Calendar calendar = Calendar.getInstance();
		// Each tap gets its own subfolder named by the current time in milliseconds, e.g. the temp
		// path followed by "1234567890123/".
		String strDir = PathConstants.DIR_SCANDATA_TEMP + Long.toString(calendar.getTimeInMillis()) + "/";
		// Overwrites the field so the permission callback later passes this per-tap subfolder, not
		// the shared parent.
		folder = new File(strDir);

		// If the subfolder cannot be made, no preview is opened and no permission is requested.
		try {
			FileControl.makeDir(folder);
		} catch (Exception e) {
			return;
		}
    	// Android Ver 6.0以上の際のギャラリーの読み込み権限確認
    	if(Build.VERSION.SDK_INT >= 23) {
   		  if(getApplicationContext().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") !=
                         PackageManager.PERMISSION_GRANTED) {
   			  // 読み込み権限付与されていなければパーミッション要求
   			  requestGalleryPermission();
   		  }else {
   			  // ギャラリープレビュー
   			  Intent intent = new Intent(this, V2GalleryPrintPreviewActivity.class);
   			  // The working folder travels as the intent data so the gallery preview knows where
   			  // to place its pages.
   			  intent.setData(Uri.fromFile(folder));
   			  startActivityForResult(intent, REQUEST_GALLERYPRINT);
   		  }
    	}else {
    		// ギャラリーから写真を取得
    		Intent intent = new Intent(this, V2GalleryPrintPreviewActivity.class);
    		intent.setData(Uri.fromFile(folder));
           	startActivityForResult(intent, REQUEST_GALLERYPRINT); // プリントプレビューが終わったら終了する。
    	}
    }
    
    /** Webページ選択 */
    private void onClickDetailWebPageSelect(){
    	//Web印刷
    	Intent intent = new Intent(this, SplitPrintPreviewActivity.class);
		// Web printing opens the split preview with a fixed start address, sent both as intent
		// data and as the WEBURL extra, and the WEB ordinal as DISPLAYID.
		intent.setData(Uri.parse("http://www.google.com/"));
		intent.putExtra("DISPLAYID", Common.DISPLAYID_TYPE.WEB.ordinal());
		intent.putExtra("WEBURL","http://www.google.com/");
		startActivityForResult(intent, PRINT_PREVIEW);
    }
    
    /** メール選択 */
    private void onClickDetailEmailSelect(){
    	//Eメールプリント
    	Intent intent = new Intent(this, SplitPrintPreviewActivity.class);
		intent.setData(Uri.parse("http://www.google.com/"));
		// Email printing differs from web printing only in the EMAIL ordinal passed as DISPLAYID.
		intent.putExtra("DISPLAYID", Common.DISPLAYID_TYPE.EMAIL.ordinal());
		intent.putExtra("WEBURL","http://www.google.com/");
		startActivityForResult(intent, PRINT_PREVIEW);
    }
    
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// 印刷プレビュー
		if(requestCode == REQUEST_GALLERYPRINT) {
			if(resultCode == RESULT_OK) {
				this.finish();
			}
		} else if(requestCode == REQUEST_FILEPRINT) {
			if(resultCode == RESULT_OK) {
				this.finish();
			}
		}

	}
    
    /** 
     * ストレージの書き込みのパーミッション要求をする
     */
    private void requestStoragePermission() {
    	// requestPermissions exists only from API 23, so the version check is repeated here.
    	if(Build.VERSION.SDK_INT >= 23) {
    		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_WRITE_STORAGE);
    	}

    }
    
    /**
     * ギャラリーの読み取りのパーミッション要求をする
     */
    private void requestGalleryPermission() {
    	if(Build.VERSION.SDK_INT >= 23) {
    		requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_READ_STORAGE);
    	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
        	case REQUEST_READ_STORAGE:{
        		// The array must hold exactly one granted entry; an empty array, as from an
        		// interrupted request, is handled as a denial.
        		if(grantResults.length == 1 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
        			// ギャラリープレビュー
        			Intent intent = new Intent(this, V2GalleryPrintPreviewActivity.class);
                    // Relies on the folder set by onClickDetailPictureSelect before it asked for
                    // permission.
                    intent.setData(Uri.fromFile(folder));
                	startActivityForResult(intent, REQUEST_GALLERYPRINT);
        		}else {
        			// 不許可時(2回目以降不許可にチェック時の処理)
        			if(Build.VERSION.SDK_INT >= 23) {
        				// When the platform says no rationale should be shown after a denial, the
        				// app's details settings screen is opened so the user can grant access
        				// there; otherwise nothing happens.
        				if(shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) == false) {
        					Intent intent = new Intent();
        					intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        					intent.setData(Uri.fromParts("package", getPackageName(), null));
        					startActivity(intent);
        				}
        			}
        		}		
        		break;
        	}
        	case REQUEST_WRITE_STORAGE: {
        		if(grantResults.length ==1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        			// ファイル選択
        			Intent intent = new Intent(this, V2FilePrintPreviewActivity.class);
        			// ファイルプレビュー
        			startActivityForResult(intent, REQUEST_FILEPRINT);
        		}else {
        			// 不許可時(2回目以降不許可にチェック時の処理)
        			if(Build.VERSION.SDK_INT >= 23) {
        				// Same settings fallback as the read case, for write permission.
        				if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
        					Intent intent = new Intent();
        					intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        					intent.setData(Uri.fromParts("package", getPackageName(), null));
        					startActivity(intent);
        				}
        			}
        		}
        		break;
        	}
    	}
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false suppresses the options menu entirely.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

}
