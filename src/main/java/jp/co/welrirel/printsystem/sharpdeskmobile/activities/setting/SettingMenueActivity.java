/*
 * Settings menu that routes four buttons to the device, profile, application and mail setting
 * screens. The device route is gated. On API 23+ without coarse location permission it requests
 * the permission first. On API 28+ with the GPS provider off it offers the system location
 * settings. Otherwise it opens DeviceSelectActivity. Both the permission callback and the return
 * from location settings continue on to DeviceSelectActivity.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.View;

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/***********************************************************************
 * <pre>
 * 設定メニュー画面   
 * </pre>
 **********************************************************************/
public class SettingMenueActivity extends Activity implements View.OnClickListener {
	/** 位置情報(ロケィション NW )のパーミションリクエストコード  */
	private static final int REQUEST_LOCATION = 0;

	/** 位置情報(ロケィションGPS )のパーミションリクエストコード  */
	private static final int REQUEST_GPS_LOCATION = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingmenue);
		setTitle(this.getString(R.string.settingmenue_title));

		findViewById(R.id.DeviceSettingButton).setOnClickListener(this);
		findViewById(R.id.ProfileSettingButton).setOnClickListener(this);
		findViewById(R.id.ApplicatonSettingButton).setOnClickListener(this);
		findViewById(R.id.EmailSettingButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// All four buttons are made unclickable while the tapped one is handled, then handed to
		// Common.setClickableTrueDelay.
		List<View> viewList = Common.getViewsAndSetClickableFalse(this, 
				new Integer[]{
					R.id.DeviceSettingButton,
					R.id.ProfileSettingButton,
					R.id.ApplicatonSettingButton,
					R.id.EmailSettingButton
		});

		onClickDetail(view);

		Common.setClickableTrueDelay(viewList);
	}
	
	/**
	 * クリックイベント
	 * @param view クリックされたViewクラス
	 */
	private void onClickDetail(View view) {
		// Views with any other id are ignored.
		switch (view.getId()) {
		case R.id.DeviceSettingButton: // デバイス設定メニュー
			onClickDetailDeviceSetting();
			break;
		case R.id.ProfileSettingButton: // プロファイル設定メニュー
			onClickDetailProfileSetting();
			break;
		case R.id.ApplicatonSettingButton: // アプリケーション設定メニュー
			onClickDetailApplicationSetting();
			break;
		case R.id.EmailSettingButton: // メール設定メニュー
			onClickDetailEmailSetting();
			break;
		default:
			break;
		}
	}

	/**
	 * デビース設定画面移動工程
	 */
	private void onClickDetailDeviceSetting() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Permission is checked before GPS, so a missing permission defers the GPS prompt to
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// 位置情報のパーミッションの状態を取得してパーミッションが許可されていない場合、パーミッションの許可を求める
			requestLocationPermission();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// GPSが設定されていない場合、位置情報設定ON/OFF画面を表示する
			requestLocation();
		} else {
			Intent devicentent = new Intent(SettingMenueActivity.this, DeviceSelectActivity.class);
			startActivity(devicentent);
		}
	}

	/**
	 * プロファイル設定画面移動工程
	 */
	private void onClickDetailProfileSetting() {
		Intent prientent = new Intent(SettingMenueActivity.this,
				ProfileInfomationActivity.class);
		startActivity(prientent);
	}

	/**
	 * アプリケーション設定画面移動工程
	 */
	private void onClickDetailApplicationSetting() {
		Intent prientent = new Intent(SettingMenueActivity.this,
				ApplicationInformationActivity.class);
		startActivity(prientent);
	}

	/**
	 * メール設定画面移動工程
	 */
	private void onClickDetailEmailSetting() {
		Intent prientent = new Intent(SettingMenueActivity.this,
				MailSettingActivity.class);
		startActivity(prientent);
	}

	
	// ----------------------------------------------------------------------
	// デバイス設定遷移制御
	// ----------------------------------------------------------------------
	/**
	 * 位置情報のパーミッションの許可を求める
	 */
	public void requestLocationPermission() {
		// requestPermissions exists only from API 23, so this public method does nothing on older
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION);
		}
	}

	/**
	 * GPSの設定画面へ遷移する
	 * 
	 */
	private void requestLocation() {
		// The dialog cannot be cancelled by back or by touching outside it. OK opens the system
		// location settings with REQUEST_GPS_LOCATION; Cancel goes straight to device selection
		// with GPS still off.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.MSG_SETTING_LOCATION)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 位置情報設定ON/OFF画面へ遷移
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS_LOCATION);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// キャンセルボタンをクリックされた場合の処理
						dialog.cancel();
						
						// 遷移
						Intent devicentent = new Intent(SettingMenueActivity.this, DeviceSelectActivity.class);
						startActivity(devicentent);
					}
				});
		builder.create().show();
	}

	/**
	 * アクティビティが終了したときに呼ばれる
	 * 
	 * @param requestCode
	 *            リクエストコード
	 * @param resultCode
	 *            "位置情報設定ON/OFF"画面からの戻り値
	 * @param data
	 *            位置情報設定ON/OFF"画面からの受け取り値
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code leads to device selection; GPS is not checked again after the settings
		// screen closes.
		if (requestCode == REQUEST_GPS_LOCATION) {
			// 遷移
			Intent devicentent = new Intent(SettingMenueActivity.this, DeviceSelectActivity.class);
			startActivity(devicentent);
		}
	}

	/**
	 * ロケーションのパーミッションリクエストの結果による遷移を行う
	 * 
	 * @param requestCode
	 *            リクエストコード
	 * @param permission
	 *            パーミッション
	 * @param grantResult
	 *            結果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResult) {
		// grantResult is not read, so a denied request takes the same path as a granted one.
		switch (requestCode) {
		case REQUEST_LOCATION: {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Mirrors the GPS branch of onClickDetailDeviceSetting, so once the permission step is
			// done the GPS prompt still appears when needed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// GPS位置情報の設定
				requestLocation();
			} else {
				// プリンター・デバイス選択画面へ
				Intent devicentent = new Intent(SettingMenueActivity.this, DeviceSelectActivity.class);
				startActivity(devicentent);
			}
			break;
		}
		default:
			break;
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
}
