/*
 * Shows the saved custom scan sizes as a checkable, drag-sortable list and lets the user add,
 * edit, delete and reorder them. Each reload rebuilds parallel arrays from CustomSizeDataManager
 * over the "SharpdeskM" preferences: titles, stored indexes, and per-row checked and enabled
 * flags. The adapter and the drag listener both read and rewrite these arrays by row position, so
 * they must keep the same length and order. Tapping a row or the add button opens
 * CustomSizeListPropertyActivity for a result, and the list is reloaded when it returns. Deletion
 * goes through a confirmation dialog and then repairs original-size settings that pointed at
 * removed entries, while finishing returns RESULT_OK with the launching intent.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.SortableListView;

public class CustomSizeListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private SortableListView mListView;
	/**
	 * Static, so the arrays outlive this instance; rows are addressed by position and reordered in
	 * place during a drag.
	 */
	private static String[] mCustomSizeTitle;
	/**
	 * Stored index per row as returned by getIndexList; the data manager calls are given this
	 * value plus one.
	 */
	private static int[] mCustomSizeIndex;
	/**
	 * Checkbox state per row, set to all false by each reload and read by the delete button.
	 */
	private boolean[] mChecked;
	/**
	 * Per-row checkbox enablement; false for a row whose key equals the session's original size,
	 * so the user can't tick that row.
	 */
	private boolean[] mEnabled;
	
	/* カスタムサイズ登録activityを表示する際に使用するリクエスト*/
	private static final int CUSTOMSIZEMOD_RETURN = 7001;
	private static final int CUSTOMSIZEADD_RETURN = 7000;

	/**
	 * Row currently being dragged, or -1 when no drag is in progress; getView hides that row's
	 * contents.
	 */
	private int mDraggingPosition = -1;
	/**
	 * Row where the current drag began, kept so onStopDrag can look up the moved entry's stored
	 * index.
	 */
	private int mFromDragPosition = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.customsize_select);
		//タイトルをセット
		setTitle(getString(R.string.customsize_regist));
		
		//ボタンにリスナーをセット
		findViewById(R.id.remotescanstart_customsizeregistnew).setOnClickListener(this);
		findViewById(R.id.remotescanstart_customsizedelete).setOnClickListener(this);
		findViewById(R.id.remotescanstart_customsizefinish).setOnClickListener(this);
		
		//ボタン名を設定
		SharedPreferences pref = this.getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
		// Button captions depend on the profile's show-button-name flag; when it is off the labels
		// are blanked and each button gets a fixed height of 50 pixels instead.
		ProfileData searchProfileData = new ProfileData(pref
                , this.getString(R.string.profilesearch1st));
        boolean showFlg = searchProfileData.getshowButtonName();
		if(showFlg){
			((Button)findViewById(R.id.remotescanstart_customsizeregistnew)).setText(R.string.customsize_registnew);
			((Button)findViewById(R.id.remotescanstart_customsizedelete)).setText(R.string.customsize_delete);
			((Button)findViewById(R.id.remotescanstart_customsizefinish)).setText(R.string.remotescanstart_finish);
		}else{
			((Button)findViewById(R.id.remotescanstart_customsizeregistnew)).setText("");
			((Button)findViewById(R.id.remotescanstart_customsizedelete)).setText("");
			((Button)findViewById(R.id.remotescanstart_customsizefinish)).setText("");
			((Button)findViewById(R.id.remotescanstart_customsizeregistnew)).setHeight(50);
			((Button)findViewById(R.id.remotescanstart_customsizedelete)).setHeight(50);
			((Button)findViewById(R.id.remotescanstart_customsizefinish)).setHeight(50);
		}
		this.reloadCustomSizeList(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// オプションメニューは使用しない
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// オプションメニューは使用しない
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id ){
		//プロパティ画面に遷移
		Intent intent = new Intent(this, CustomSizeListPropertyActivity.class);
		// The tapped row position is passed as PROPERTY; the property screen's return is handled
		// in onActivityResult.
		intent.putExtra("PROPERTY",position);
		this.startActivityForResult(intent,CUSTOMSIZEMOD_RETURN);		
	}
        
	/**
	 * カスタムサイズリスト更新。
	 * @param scroll trueの場合、リストの末尾へ移動する。
	 */
	private void reloadCustomSizeList(boolean scroll) {
		SharedPreferences pref = this.getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
		CustomSizeDataManager csdm = new CustomSizeDataManager(pref);
		//カスタムサイズ名リストの取得
		mCustomSizeTitle = csdm.getFormatNameList(pref,this);
		if (mCustomSizeTitle.length <= 0) {
			mCustomSizeTitle=new String[0];
		}
		//インデックス取得
		mCustomSizeIndex = csdm.getIndexList();
		if (mCustomSizeIndex.length <= 0) {
			mCustomSizeIndex=new int[0];
		}
		
		//カスタムサイズ追加可否更新
		if (mCustomSizeTitle.length < 5) {
			// Adding is possible only below five entries: with 4 titles the button is enabled,
			// with 5 it is disabled.
			findViewById(R.id.remotescanstart_customsizeregistnew).setEnabled(true);
		} else {
			findViewById(R.id.remotescanstart_customsizeregistnew).setEnabled(false);
		}
		
		//カスタムサイズリスト更新
		mListView = (SortableListView)findViewById(R.id.CustomSizelistView);
		CustomSizeListAdapter adapter  = new CustomSizeListAdapter(this);
		// Fresh arrays start all false, so every reload clears the checkboxes, including the
		// reload after a delete.
		mChecked = new boolean[mCustomSizeTitle.length];
		mEnabled = new boolean[mCustomSizeTitle.length];
		String[] keyList = csdm.getKeyList(pref);
		RemoteScanSession rss = RemoteScanSession.getInstance();
		for (int i = 0; i < keyList.length; i++) {
			// Compares each preference key with the session's current original size; a match
			// disables that row's checkbox, and all other rows stay enabled.
			mEnabled[i] = !(keyList[i].equals(rss.getOriginalSize()));
		}
	    
		mListView.setDragListener(new DragListener());
		mListView.setSortable(true);
		mListView.setAdapter(adapter);
		
		mListView.setOnItemClickListener(this);
		// With scroll true the list jumps to its end; every call in this class passes false.
		if (scroll) {
			onContentChanged();
			mListView.setSelection(mCustomSizeTitle.length);			
		}
	}
	
	 @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

			// Both request codes reload the list whatever resultCode is, so a cancelled edit also
			// refreshes it.
			if(requestCode == CUSTOMSIZEADD_RETURN){
				//カスタムサイズリストの更新
				this.reloadCustomSizeList(false);
			}else if(requestCode == CUSTOMSIZEMOD_RETURN){
				//カスタムサイズリストの更新
				this.reloadCustomSizeList(false);
			}
	 }
	 
	 /**ボタン押下時処理
	  */
	@Override
	public void onClick(View v) {
		// 押下不可の設定
		List<View> listviewDisableList = Common.getViewsAndSetClickableFalse(this, new Integer[] {
				R.id.remotescanstart_customsizedelete, 
                R.id.remotescanstart_customsizefinish, 
                R.id.remotescanstart_customsizeregistnew
		});
		
		// 共通処理 
		onClickDetail(v);
		
		// 押下可の設定
		Common.setClickableTrueDelay(listviewDisableList);
		
	}
	
	 /**
	  * ボタン押下時処理
	  */
	private void onClickDetail(View v){
		// ボタンはそれぞれ必ず違うIDが振られているためswitch-caseで分岐する
		switch(v.getId()){
		case R.id.remotescanstart_customsizefinish:
			
			// Hands back the intent that started this screen with RESULT_OK.
			this.setResult(Activity.RESULT_OK, this.getIntent());
			this.finish();
			
			break;

		case R.id.remotescanstart_customsizedelete:
			{
				// 何も選択されていないときはエラーダイアログを表示して処理を終了。
				boolean isCheckedAny = false;
				// A null or all-false mChecked means nothing is selected; the user gets an alert
				// and the confirmation dialog is not shown.
				if (mChecked != null) {
					for (boolean cr : mChecked) {
						if (cr) {
							isCheckedAny = true;
							break;
						}
					}
				}
				if (!isCheckedAny) {
					Common.showSimpleAlertDialog(R.string.MSG_SETTING_DEL_CUSTOMSIZE_REQUIRED, CustomSizeListActivity.this);
					return;
				}
		    	// 削除確認
        		AlertDialog.Builder builder;
	            builder=new AlertDialog.Builder(this);
                builder.setMessage(this.getString(R.string.MSG_DEL_CUSTOMSIZE_CONFIRM));
                // The dialog can be closed only through its two buttons: back is disabled here and
                // outside touches further down.
                builder.setCancelable(false);
                builder.setPositiveButton(this.getString(R.string.ok_msg), new DialogInterface.OnClickListener(){
                    @Override
	   				public void onClick(DialogInterface dialog, int which) {
                    	String newCustomSize = null;
                    	String oriSize = null;
                    	SharedPreferences pref = CustomSizeListActivity.this.getSharedPreferences("SharpdeskM", MODE_PRIVATE);
            			CustomSizeDataManager csdm = new CustomSizeDataManager(pref);
            			// Each checked row deletes stored entry mCustomSizeIndex[i]+1, walking
            			// from the last row to the first; for example row 0 with stored index 0
            			// deletes entry 1.
            			for (int i = mChecked.length - 1; i >= 0; i--) {
            				// チェックされたものを削除
            				if (mChecked[i]) {
            					csdm.delete(pref,mCustomSizeIndex[i]+1);
            				}
            			}
            			// キー移動チェック
            			oriSize = pref.getString("remotescan_originalSize", "");
            			// If the saved original size names one of the five custom-size keys and
            			// that key no longer resolves (-1), the saved value is removed from the
            			// preferences.
            			if ("CustomSize1".equals(oriSize) || "CustomSize2".equals(oriSize)
            					|| "CustomSize3".equals(oriSize) || "CustomSize4".equals(oriSize)
            					|| "CustomSize5".equals(oriSize)) {
            				// 元原稿サイズがカスタムサイズなら取得してみる
            				if (csdm.getCustomSizeIndexForKey(oriSize) == -1) {
            					// 無くなっていた場合、対象プロファイルより元原稿サイズ設定を除去。
            					SharedPreferences.Editor edt = pref.edit();
                    			edt.remove("remotescan_originalSize");
                    			edt.commit();
            				}
            			}
            			RemoteScanSession rss = RemoteScanSession.getInstance();
            			newCustomSize = rss.getOriginalSize();
            			// The session's original size gets the same check; if its custom size is
            			// gone it falls back to the first key from getOriginalSizeCapableOptions,
            			// and stays unchanged when that map is empty.
            			if ("CustomSize1".equals(newCustomSize) || "CustomSize2".equals(newCustomSize)
            					|| "CustomSize3".equals(newCustomSize) || "CustomSize4".equals(newCustomSize)
            					|| "CustomSize5".equals(newCustomSize)) {
            				// 元原稿サイズがカスタムサイズなら取得
            				if (csdm.getCustomSizeIndexForKey(newCustomSize) == -1) {
            					// 無くなっていた場合、選択可能な原稿サイズの先頭を使う。
            			        Iterator<String> it = rss.getOriginalSizeCapableOptions(CustomSizeListActivity.this).keySet().iterator();
            			        if (it.hasNext()) {
            			        	rss.setOriginalSize(it.next());
            			        }
            				}
            			}
            			
            			// Reloading rebuilds every array from storage, clearing the checkboxes
            			// before the completion alert appears.
            			reloadCustomSizeList(false);
            			
            			Common.showSimpleAlertDialog(R.string.MSG_DEL_COMPLETE, CustomSizeListActivity.this);
	   				}
                });
                builder.setNegativeButton(this.getString(R.string.cancel_msg), new DialogInterface.OnClickListener(){
                    @Override
	   				public void onClick(DialogInterface dialog, int which) {}
                });
                // ﾀﾞｲｱﾛｸﾞを表示する.
                AlertDialog a=builder.create();
                // show() creates and displays a dialog that replaces the one from create();
                // outside-touch cancel is turned off on this shown one.
                a=builder.show();
                a.setCanceledOnTouchOutside(false);
				break;
			}
		// Last case, so no break is needed; adding uses its own request code, but onActivityResult
		// handles both codes the same way.
		case R.id.remotescanstart_customsizeregistnew:
			// カスタムサイズ登録画面に遷移
			Intent intent = new Intent(CustomSizeListActivity.this,CustomSizeListPropertyActivity.class);
			CustomSizeListActivity.this.startActivityForResult(intent,CUSTOMSIZEADD_RETURN);

		}
	}
	 
	 
	/**
	 * Draws rows straight from the activity's arrays, so changes to them appear after
	 * invalidateViews or when a new adapter is set.
	 */
	private class CustomSizeListAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		public CustomSizeListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mCustomSizeTitle.length;
		}

		@Override
		public String getItem(int position) {
			return mCustomSizeTitle[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.i("LISTVIEW", "getView : " + Integer.toString(position));
			CustomSizeViewHolder holder;
			View view;
			String str;
			// Recycled rows keep their view holder in the tag, so the two child lookups happen
			// only when a row is inflated.
			if (convertView == null) {
				holder = new CustomSizeViewHolder();
				view = mInflater.inflate(R.layout.customsizeitem_list, null);
				holder.textView = (TextView)view.findViewById(R.id.text1);
				holder.checkBox = (CheckBox)view.findViewById(R.id.sortcheckbox);
				view.setTag(holder);
			} else {
			    holder = (CustomSizeViewHolder)convertView.getTag();
			    view = convertView;
			}
			str = mCustomSizeTitle[position];
			holder.textView.setText(str);
			// The new listener is set before setChecked so that the recycled checkbox's old
			// listener, bound to another position, isn't fired and doesn't write into that row's
			// slot.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){ 
                 @Override 
                 public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked){
                	 // チェックが変更された
                	 mChecked[position] = isChecked;
                 }
              }); 
			// The dragged row's slot is drawn blank, leaving a gap where the row will drop; its
			// checkbox state isn't refreshed while hidden.
			if (position == mDraggingPosition) {
				holder.textView.setVisibility(View.INVISIBLE);
				holder.checkBox.setVisibility(View.INVISIBLE);
			} else {
				holder.textView.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(mChecked[position]);
				holder.checkBox.setEnabled(mEnabled[position]);
			}
			return view;
		}
	}
	
	private class CustomSizeViewHolder {
		TextView textView;
		CheckBox checkBox;
	}
	
	/**
	 * Keeps the arrays in step with the visible drag; the stored order is written only when the
	 * drag ends.
	 */
	private class DragListener extends SortableListView.DeviceDragListener {
		@Override
		public int onStartDrag(int pos) {
			Log.i("LISTVIEW", "onStartDrag : " + Integer.toString(pos));
			mFromDragPosition = pos;
			mDraggingPosition = pos;
			mListView.invalidateViews();
			return pos;
		}
		@Override
		public int onDuringDrag(int from, int to) {
			// Negative or unchanged positions leave the arrays alone and keep the current row.
			if ((from < 0) || (to < 0) || (from == to)) {
				return from;
			} else if (from < to) {
				String tempTitle = mCustomSizeTitle[from];
				boolean tempChecked = mChecked[from];
				boolean tempEnabled = mEnabled[from];
				while (from < to) {
					mChecked[from] = mChecked[from + 1];
					mEnabled[from] = mEnabled[from + 1];
					mCustomSizeTitle[from] = mCustomSizeTitle[from + 1];
					from++;
				}
				mCustomSizeTitle[to] = tempTitle;
				mChecked[to] = tempChecked;
				mEnabled[to] = tempEnabled;
			} else if (from > to) {
				// Moving up rotates right by one: A,B,C,D with from 3 and to 1 becomes A,D,B,C.
				String tempTitle = mCustomSizeTitle[from];
				boolean tempChecked = mChecked[from];
				boolean tempEnabled = mEnabled[from];
				while (from > to) {
					mChecked[from] = mChecked[from - 1];
					mEnabled[from] = mEnabled[from - 1];
					mCustomSizeTitle[from] = mCustomSizeTitle[from - 1];
					from--;
				}
				mCustomSizeTitle[to] = tempTitle;
				mChecked[to] = tempChecked;
				mEnabled[to] = tempEnabled;
			}
			// The row's new position becomes the hidden one and is returned as the current drag
			// position.
			mDraggingPosition = to;
			mListView.invalidateViews();
			return to;
		}
		@Override
		public boolean onStopDrag(int from, int to) {
			mDraggingPosition = -1;
			mListView.invalidateViews();
			SharedPreferences pref = CustomSizeListActivity.this.getSharedPreferences("SharpdeskM", MODE_PRIVATE);
			CustomSizeDataManager csdm = new CustomSizeDataManager(pref);
			// Persists the move from the stored index at the drag's start row to the one at the
			// drop row, both plus one, then rereads the index list from storage.
			csdm.update(pref,mCustomSizeIndex[mFromDragPosition]+1,mCustomSizeIndex[to]+1);
			mCustomSizeIndex = csdm.getIndexList();
			if (mCustomSizeIndex.length <= 0) {
				mCustomSizeIndex=new int[0];
			}
			return super.onStopDrag(from, to);
		}
	}

}
