/*
 * Lets the user check printers in a sortable list and delete them, or drag rows to reorder them,
 * with both changes saved through PrinterDataManager in the "SharpdeskM" preferences.
 * reloadDeviceList fills the shared static arrays of titles, addresses, selected-icon flags and
 * stored indices, then builds a new DeviceListAdapter and a new check array; the adapter draws
 * each row from those arrays by position. While a row is dragged, DragListener shifts the display
 * arrays and mChecked but leaves mDeviceIndex in its pre-drag order. On drop it saves the move and
 * reloads the index list. The delete button asks for confirmation, deletes every checked row's
 * stored entry, then reloads the list.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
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
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.SortableListView;

public class DeleteDeviceActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/** デバイスのタイトル */
	private static String[] mDeviceTitle;

	/** デバイスのIPアドレス */
	private static String[] mDeviceIpaddress;

	/** 選択中のデバイスかどうか */
	private static boolean[] mDeviceIcon;
	
	/** デバイスのIndex */
	private static int[] mDeviceIndex;
	
	private SortableListView mListView; // Sortable List view
	
	/**
	 * Display row currently being dragged, or -1 when no drag is in progress; getView hides this
	 * row's contents and toListPosition uses it to undo the drag offset.
	 */
	private int mDraggingPosition = -1; // Dragging Position
	
	/**
	 * Row where the current drag began; it stays fixed until the next onStartDrag, so onStopDrag
	 * can find the moved entry's stored index in the pre-drag order.
	 */
	private int mFromDragPosition = 0;

    /**
     * Check state per display row, sized to the title list and recreated all false on every
     * reload; onDuringDrag moves each entry along with its row.
     */
    private boolean[] mChecked;// チェックの状態を獲得したい配列

	

	/**
	 * 初期化
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deletedevice_select);

		setTitle(getString(R.string.settingmenue_devicesetting));

		findViewById(R.id.Device_MULTI1).setOnClickListener(this);
		findViewById(R.id.Device_MULTI2).setOnClickListener(this);
		
		SharedPreferences pref = getSharedPreferences("SharpdeskM", 0);
		ProfileData data = new ProfileData(pref, getString (R.string.profilesearch1st));
		// Button labels are shown only when the profile read under profilesearch1st enables them;
		// otherwise the buttons get empty text and a fixed height of 50.
		if(data.getshowButtonName()){
			((Button) findViewById(R.id.Device_MULTI1)).setText(R.string.multi_deviceselect_item1);
			((Button) findViewById(R.id.Device_MULTI2)).setText(R.string.multi_deviceselect_item2);
		}else{
			((Button) findViewById(R.id.Device_MULTI1)).setText("");
			((Button) findViewById(R.id.Device_MULTI2)).setText("");
			((Button) findViewById(R.id.Device_MULTI1)).setHeight(50);
			((Button) findViewById(R.id.Device_MULTI2)).setHeight(50);
		}

		reloadDeviceList(false);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        
        // Toggles the row's checkbox rather than mChecked directly; the change listener installed
        // in getView then stores the new state at this position.
        CheckBox checkBox = (CheckBox)v.findViewById(R.id.sortcheckbox); //CheckBoxを取得
        if (mChecked[position]) {
            checkBox.setChecked(false);
        } else {
            checkBox.setChecked(true);
        }
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * デバイス一覧を再読み込み
	 */
	private void reloadDeviceList(boolean isMovedLastIndex) {

		SharedPreferences pref = getSharedPreferences("SharpdeskM", 0);
		PrinterDataManager printerDataManager = new PrinterDataManager(pref);
		
		// デバイスのタイトルを取得
		mDeviceTitle = printerDataManager.getNameListInclude();
		if (mDeviceTitle.length <= 0) {
			mDeviceTitle = new String[0];
		}
		
		// デバイスのIPアドレスを獲得リストを取得
		mDeviceIpaddress = printerDataManager.getIpaddressListInclude();
		if (mDeviceIpaddress.length <= 0) {
			mDeviceIpaddress = new String[0];
		}

        // デバイスのアイコンリストを取得
		WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);

		// The selected-icon flags depend on the current Wi-Fi SSID, which is passed to
		// getIconListInclude together with the preferences.
		String nowssid = Common.getSsid(manager);
		mDeviceIcon = printerDataManager.getIconListInclude(pref, nowssid);
		if (mDeviceIcon.length <= 0) {
			mDeviceIcon = new boolean[0];
		}
		
		// Indexリストを取得
		mDeviceIndex = printerDataManager.getIndexListInclude();
		if (mDeviceIndex.length <= 0) {
			mDeviceIndex = new int[0];
		}
		
		
		

		mListView = (SortableListView) findViewById(R.id.DeleteDevicelistView); // Sortable List View
		// A new adapter, and below it a new all-false check array, is made on every reload, so
		// checks do not survive a delete.
		DeviceListAdapter adapter = new DeviceListAdapter(this);

		mChecked = new boolean[mDeviceTitle.length];
		
		mListView.setDragListener(new DragListener());
		
		mListView.setSortable(true);

		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

        // With isMovedLastIndex set, the content is refreshed and the list is scrolled to its end.
        if (isMovedLastIndex) {
        	onContentChanged();
        	mListView.setSelection(mDeviceTitle.length);
        }
	}

	/**
	 * Maps a display position to the position the row held before the current drag.
	 */
	private int toListPosition(int position) {
		if (mDraggingPosition < 0) {
			return position;
		}
		if (position == mDraggingPosition) {
			return mFromDragPosition;
		}
		// Example: a drag that started at row 1 and is now at row 3 maps display rows 1 and 2 to 2
		// and 3, maps display row 3 to 1, and leaves row 0 and rows 4 onward unchanged. This
		// matches the stored printer order, which does not change until the drop.
		if (mFromDragPosition < mDraggingPosition && position >= mFromDragPosition && position < mDraggingPosition) {
			return position + 1;
		}
		if (mFromDragPosition > mDraggingPosition && position > mDraggingPosition && position <= mFromDragPosition) {
			return position - 1;
		}
		return position;
	}

	/**
	 * デバイス一覧情報を格納するクラス
	 *
	 */
	private class DeviceViewHolder {
		ImageView imageView;
		TextView textView;
		TextView ipAddress;
		CheckBox checkBox;
	}

	/**
	 * デバイスアイテム用アダプター
	 */
	private class DeviceListAdapter extends BaseAdapter {
		/** LayoutInflater */
		private final LayoutInflater mInflater;

		/**
		 * onStopDrag replaces this with a manager read after the reorder, so printer lookups
		 * follow the saved order.
		 */
		private PrinterDataManager printerDataManager;

		/**
		 * コンストラクタ
		 *
		 * @param context
		 */
		public DeviceListAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SharedPreferences pref = getSharedPreferences("SharpdeskM", 0);
			printerDataManager = new PrinterDataManager(pref);
		}

		/**
		 * アイテム数を取得する
		 *
		 * {@inheritDoc}
		 */
		@Override
		public int getCount() {
			return mDeviceTitle.length;
		}

		/**
		 * 指定IDのアイテムを取得する
		 *
		 * {@inheritDoc}
		 */
		@Override
		public String getItem(int position) {
			return mDeviceTitle[position];
		}

		/**
		 * アイテムIDを取得する
		 *
		 * {@inheritDoc}
		 */
		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		/**
		 * ビューを取得する
		 *
		 * {@inheritDoc}
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			Log.i("LISTVIEW", "getView : " + Integer.toString(position));
			View view = null;
			DeviceViewHolder holder = null;
			// A recycled row reuses the holder kept in its tag; the layout is inflated only for
			// new rows.
			if (convertView == null) {
				holder = new DeviceViewHolder();

				view = mInflater.inflate(R.layout.deviceitem_list, null);
				holder.imageView = (ImageView) view.findViewById(R.id.icon);
				holder.textView = (TextView) view.findViewById(R.id.text1);
				holder.ipAddress = (TextView) view.findViewById(R.id.text2);
				holder.checkBox = (CheckBox) view.findViewById(R.id.sortcheckbox);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (DeviceViewHolder) convertView.getTag();
			}

			// The rows read the title, address and icon arrays by display position, which
			// onDuringDrag reorders. The printer used to pick the icon set is looked up by the
			// position the row held before the drag.
			holder.textView.setText(mDeviceTitle[position]);
			holder.ipAddress.setText(mDeviceIpaddress[position]);
			PrinterData printerData = printerDataManager.getPrinterForIndexInclude(toListPosition(position));
			// Manually added and auto-added printers use different icon sets, and the selected
			// flag picks the highlighted variant within each set.
			if(!printerData.isAutoAddPrinter()){
				if (mDeviceIcon[position]) {
					holder.imageView.setImageResource(R.drawable.printer_scanner_manually_selected);
				} else {
					holder.imageView.setImageResource(R.drawable.printer_scanner_manually);
				}
			}else{
				if (mDeviceIcon[position]) {
					holder.imageView.setImageResource(R.drawable.printer_scanner_selected);
				} else {
					holder.imageView.setImageResource(R.drawable.printer_scanner);
				}
			}
			
			//CheckBoxのチェック状態が変更された時の処理
			holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				                    public void onCheckedChanged(CompoundButton buttonView,
				                        boolean isChecked) {
				                        mChecked[position] = isChecked;
				                    }
				                }
				                );

			// The dragged row keeps its space but shows nothing, leaving a gap where it will drop;
			// its checkbox state is not reapplied.
			if (position == mDraggingPosition) {
				holder.imageView.setVisibility(View.INVISIBLE);
				holder.textView.setVisibility(View.INVISIBLE);
				holder.ipAddress.setVisibility(View.INVISIBLE);
				holder.checkBox.setVisibility(View.INVISIBLE);
			} else {
				holder.imageView.setVisibility(View.VISIBLE);
				holder.textView.setVisibility(View.VISIBLE);
				holder.ipAddress.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				// The listener was already rebound above, so this setChecked writes the same value
				// back into mChecked[position] and not into the slot of the row this view showed
				// before.
				holder.checkBox.setChecked(mChecked[position]);
			}

			return view;
		}
	}

	@Override
	public void onClick(View v) {
		// ボタンdisableへ変更
		List<View> btnViewLists = Common.getViewsAndSetClickableFalse(this, new Integer[]{
				/* 0 */R.id.Device_MULTI1,
				/* 1 */R.id.Device_MULTI2
		});

		// Both buttons are made unclickable before handling and made clickable again later through
		// Common, which keeps a quick second tap from repeating the action.
		onClickDetail(v);

		// 指定時間経過後にボタンenable
		Common.setClickableTrueDelay(btnViewLists);
	}

	private void onClickDetail(View v)
	{
		final int id = v.getId();
		switch (id) {

		case R.id.Device_MULTI1: {
				boolean isSelected = false;
		
				if (mChecked != null) {
					for (boolean b : mChecked) {
						if (b) {
							isSelected = true;
							break;
						}
					}
				}
		
				// Deleting needs at least one checked row; otherwise an alert is shown and no
				// confirmation dialog opens.
				if (!isSelected) {
					Common.showSimpleAlertDialog(
					    R.string.MSG_SETTING_DEL_REQUIRED,
					    DeleteDeviceActivity.this);
					break;
				}
	
	            // 確認ダイアログを表示する
				AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
				// メッセージ
				builder.setMessage(getString(R.string.MSG_DEL_MFP_CONFIRM));
				// Together with setCanceledOnTouchOutside below, this means only OK or cancel can
				// close the dialog.
				builder.setCancelable(false);
				builder.setPositiveButton(getString(R.string.ok_msg),
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					
						SharedPreferences pref = getSharedPreferences("SharpdeskM", 0);
						PrinterDataManager printerDataManage = new PrinterDataManager(pref);
						// Walks the rows from last to first and passes each checked row's stored
						// index plus one to delete; mDeviceIndex is realigned with the display
						// rows at each drop.
						for (int i = mChecked.length - 1; i >= 0; --i) {
							if (mChecked[i]) {
								printerDataManage.delete(pref, mDeviceIndex[i] + 1);
					        }
							
						}
						// Reloading rebuilds the arrays and clears all checks before the
						// completion message is shown.
						reloadDeviceList(false);
						Common.showSimpleAlertDialog(R.string.MSG_DEL_COMPLETE, DeleteDeviceActivity.this);
	
					}
				});

				// 「いいえ」ボタン設定
				builder.setNegativeButton(getString(R.string.cancel_msg),
					new DialogInterface.OnClickListener() {
						/** 「いいえ」ボタンを押した場合 */
						public void onClick(DialogInterface dialog, int which) {
						// 何もしない
						}
					});

				builder.create();
				AlertDialog d = builder.show();
				d.setCanceledOnTouchOutside(false);

			break;
         }

		case R.id.Device_MULTI2:
			// Returns RESULT_OK with the launching intent and closes the screen.
			setResult(Activity.RESULT_OK, getIntent());

			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * DragListener for being notified about drag operations.
	 */
	private class DragListener extends SortableListView.DeviceDragListener {

		public DragListener() {
		}

		@Override
		public int onStartDrag(int position)
		{
			Log.i("LISTVIEW", "onStartDrag : " + Integer.toString(position));

			// Both the start row and the current row begin at the touched position, so that row is
			// drawn empty on the redraw below.
			mFromDragPosition = position;  // ドラッグ開始の位置
			mDraggingPosition = position;
			
			// ListView のアイテム全体を再描画する。
			mListView.invalidateViews();
			
			return position;
		}

		@Override
		public int onDuringDrag(int fromPosition, int toPosition)
		{
			String strFromTitle;
			String strFromAddress;
			boolean isFromIcon;
			boolean isFromChecked;  // チェックされているか


			String strShiftTitle;
			String strShiftAddress;
			boolean isShiftIcon;
			boolean bShiftChecked;

			if ( fromPosition < 0 || toPosition < 0 )
			{   // どちらかのポジションが無効の場合何もせず戻る。
				return fromPosition;
			}
			else if ( fromPosition == toPosition )
			{   // どちらのポジションも同じ場合何もせず戻る。
				return fromPosition;
			}
			
			// Example: moving from 1 to 3 saves row 1, copies rows 2 and 3 up to 1 and 2, then
			// puts the saved row at 3; the backward branch mirrors this. Only the four display
			// arrays move, and mDeviceIndex keeps the pre-drag order.
			if ( fromPosition < toPosition )
			{   // 移動先のポジションが移動元のポジションより後ろの場合
				
				// 移動元ポジションのバックアップ
				strFromTitle = mDeviceTitle[fromPosition];
				strFromAddress = mDeviceIpaddress[fromPosition];
				isFromIcon = mDeviceIcon[fromPosition];
				isFromChecked = mChecked[fromPosition];

				while ( fromPosition < toPosition )
				{   // 移動元ポジションから移動先ポジションまで一つずつ取得して位置を繰り上げる。
					strShiftTitle = mDeviceTitle[fromPosition+1];
					strShiftAddress = mDeviceIpaddress[fromPosition+1];
					isShiftIcon = mDeviceIcon[fromPosition+1];
					bShiftChecked = mChecked[fromPosition+1];
					
					mDeviceTitle[fromPosition] = strShiftTitle; 
					mDeviceIpaddress[fromPosition] = strShiftAddress;
					mDeviceIcon[fromPosition] = isShiftIcon;
					mChecked[fromPosition] = bShiftChecked;

					fromPosition++;
				}

				mDeviceTitle[toPosition] = strFromTitle;
				mDeviceIpaddress[toPosition] = strFromAddress;
				mDeviceIcon[toPosition] = isFromIcon;
				mChecked[toPosition] = isFromChecked;
			}
			else if ( fromPosition > toPosition )
			{   // 移動先のポジションが移動元のポジションより前の場合
				// 移動元ポジションのバックアップ
				strFromTitle = mDeviceTitle[fromPosition];
				strFromAddress = mDeviceIpaddress[fromPosition];
				isFromIcon = mDeviceIcon[fromPosition];
				isFromChecked = mChecked[fromPosition];

				while ( fromPosition > toPosition )
				{   // 移動元ポジションから移動先ポジションまで一つずつ取得して位置を繰り下げる。
					strShiftTitle = mDeviceTitle[fromPosition-1];
					strShiftAddress = mDeviceIpaddress[fromPosition-1];
					isShiftIcon = mDeviceIcon[fromPosition-1];
					bShiftChecked = mChecked[fromPosition-1];
					
					mDeviceTitle[fromPosition] = strShiftTitle; 
					mDeviceIpaddress[fromPosition] = strShiftAddress;
					mDeviceIcon[fromPosition] = isShiftIcon;
					mChecked[fromPosition] = bShiftChecked;

					fromPosition--;
				}
				
				mDeviceTitle[toPosition] = strFromTitle;
				mDeviceIpaddress[toPosition] = strFromAddress;
				mDeviceIcon[toPosition] = isFromIcon;
				mChecked[toPosition] = isFromChecked;
			}

			// The dragged row now sits at toPosition, so that row is the one getView draws empty.
			mDraggingPosition = toPosition;
			// ListView のアイテム全体を再描画する。
			mListView.invalidateViews();
			
			return toPosition;
		}

		@Override
		public boolean onStopDrag(int position, int dropPosition)
		{
			// Clearing the drag makes toListPosition return positions unchanged again.
			mDraggingPosition = -1;
			
			// ListView のアイテム全体を再描画する。
			mListView.invalidateViews();

			SharedPreferences pref = getSharedPreferences("SharpdeskM", 0);
			PrinterDataManager PrinterDataManage = new PrinterDataManager(pref);
			// Saves the move using stored indices in the pre-drag order: the entry at the start
			// row and the entry at position, each plus one.
			PrinterDataManage.update(pref, mDeviceIndex[mFromDragPosition] + 1, mDeviceIndex[position] + 1);
			// A fresh manager is read after the update so the index list and the adapter's printer
			// lookups follow the saved order; the display arrays already match it from the drag.
			PrinterDataManage = new PrinterDataManager(pref);
			mDeviceIndex = PrinterDataManage.getIndexListInclude();
			((DeviceListAdapter) mListView.getAdapter()).printerDataManager = PrinterDataManage;
			if (mDeviceIndex.length <= 0) {
				mDeviceIndex = new int[0];
			}
			
			return super.onStopDrag(position, dropPosition);
		}
	}
}
