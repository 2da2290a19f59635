/*
 * Adapter that lists an NFC choice at row 0, followed by printers, and lets the user mark one of
 * them as the default. Titles and addresses are read from the caller's arrays by position, so
 * those arrays must hold the NFC entry first; printer rows are looked up in PrinterDataManager at
 * position minus one. The selected printer and the NFC flag are read at construction for the given
 * SSID. A tap on the mark button updates them, saves the choice under the current SSID and redraws
 * the list. When the profile turns on automatic MFP selection, the radio buttons are disabled and
 * the button does nothing.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.SDMApplication;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

class DeviceSelectListView extends BaseAdapter {
	private final String[] title;
	private final String[] ipaddress;
	private final LayoutInflater inflater;
	private final PrinterDataManager printerDataManager;

	/**
	 * True when printing over NFC is the selected choice; in that case no printer row is marked,
	 * even one whose id matches selectedPrinter.
	 */
	private boolean selectedNfc;
	private PrinterData selectedPrinter;

	public static class ViewHolder {
		TextView deviceTitle;
		TextView deviceIPAddress;
		ImageView deviceIcon;
		Button deviceDefaultMarkBtn;
		RadioButton deviceDefaultMarkRadioBtn;
	}

	public DeviceSelectListView(Activity context, String[] title,
			String[] ipaddress, SharedPreferences pref, String nowssid) {
		this.title = title;
		this.ipaddress = ipaddress;
		this.inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		printerDataManager = new PrinterDataManager(pref);
		selectedPrinter = printerDataManager.getSelectedPrinter(pref, nowssid);
		selectedNfc = printerDataManager.getSelectedPrinterIsPrintByNfc(pref,
				nowssid);
	}

	@Override
	public int getCount() {
		return title.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
			{
		ViewHolder viewHolder = null;

		// New rows are inflated and their views cached in a holder; recycled rows reuse the holder
		// stored in their tag.
		if (convertView == null) {
			Log.i("LISTVIEW", "@getView() ******************************");
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.deviceselect_item_row,
					null);
			viewHolder.deviceTitle = (TextView) convertView
					.findViewById(R.id.DeviceTitle);
			viewHolder.deviceIPAddress = (TextView) convertView
					.findViewById(R.id.DeviceIPAddress);
			viewHolder.deviceIcon = (ImageView) convertView
					.findViewById(R.id.DeviceIcon);
			viewHolder.deviceDefaultMarkBtn = (Button) convertView
					.findViewById(R.id.DeviceDefaultMarkButton);
			viewHolder.deviceDefaultMarkRadioBtn = (RadioButton) convertView
					.findViewById(R.id.DeviceDefaultMarkRadioButton);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.deviceTitle.setText(title[position]);
		viewHolder.deviceIPAddress.setText(ipaddress[position]);

		// The preferences and profile are read on every bind, so a change to automatic selection
		// shows on the next redraw.
		final SharedPreferences pref = SDMApplication.getContext()
				.getSharedPreferences("SharpdeskM", 0);
		ProfileData data = new ProfileData(pref, SDMApplication.getContext()
				.getString(R.string.profilesearch1st));

		// Row 0 is the NFC choice: it shows no icon or address, and its title may wrap onto
		// several lines.
		if (position == 0) {
			// NFCの場合
			if (selectedNfc) {
				viewHolder.deviceDefaultMarkRadioBtn.setChecked(true);
			} else {
				viewHolder.deviceDefaultMarkRadioBtn.setChecked(false);
			}
			viewHolder.deviceIcon.setVisibility(View.GONE);
			viewHolder.deviceIPAddress.setVisibility(View.GONE);
			viewHolder.deviceTitle.setSingleLine(false);

		} else {
			// Example: display row 3 shows the printer at stored index 2.
			PrinterData printerData = printerDataManager
					.getPrinterForIndexInclude(position - 1);
			if (!printerData.isAutoAddPrinter()) {
				// A printer row is marked only when NFC is not chosen and its id equals the
				// selected printer's id; manually added and auto-added printers use different icon
				// sets.
				if (!selectedNfc
						&& selectedPrinter.getId().equals(printerData.getId())) {
					viewHolder.deviceIcon
							.setImageResource(R.drawable.printer_scanner_manually_selected);
					viewHolder.deviceDefaultMarkRadioBtn.setChecked(true);
				} else {
					viewHolder.deviceIcon
							.setImageResource(R.drawable.printer_scanner_manually);
					viewHolder.deviceDefaultMarkRadioBtn.setChecked(false);
				}
			} else {
				if (!selectedNfc
						&& selectedPrinter.getId().equals(printerData.getId())) {
					viewHolder.deviceIcon
							.setImageResource(R.drawable.printer_scanner_selected);
					viewHolder.deviceDefaultMarkRadioBtn.setChecked(true);
				} else {
					viewHolder.deviceIcon
							.setImageResource(R.drawable.printer_scanner);
					viewHolder.deviceDefaultMarkRadioBtn.setChecked(false);
				}
			}
			// Visibility and single-line mode are set in both branches because a recycled view may
			// have shown the NFC row.
			viewHolder.deviceIcon.setVisibility(View.VISIBLE);
			viewHolder.deviceIPAddress.setVisibility(View.VISIBLE);
			viewHolder.deviceTitle.setSingleLine(true);
		}

		// Removing the listener stops the mark button from changing the selection while automatic
		// selection is on.
		if (data.getisMfpAutoSelect()) {
			viewHolder.deviceDefaultMarkRadioBtn.setEnabled(false);
			viewHolder.deviceDefaultMarkBtn.setOnClickListener(null);
		} else {
			viewHolder.deviceDefaultMarkRadioBtn.setEnabled(true);
			viewHolder.deviceDefaultMarkBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is the value captured when this listener was set; each bind
					// installs a new listener.
					if (position == 0) {
						// NFCの場合
						selectedNfc = true;
						WifiManager manager = (WifiManager) SDMApplication
								.getContext().getApplicationContext()
								.getSystemService(Activity.WIFI_SERVICE);
						printerDataManager.setSelectedPrinterByOverNfc(pref,
								Common.getSsid(manager));

					} else {
						selectedNfc = false;
						selectedPrinter = printerDataManager
								.getPrinterForIndexInclude(position - 1);
						WifiManager manager = (WifiManager) SDMApplication
								.getContext().getApplicationContext()
								.getSystemService(Activity.WIFI_SERVICE);
						printerDataManager.setSelectedPrinter(pref,
								selectedPrinter.getId(),
								Common.getSsid(manager));
					}
					// Redraws all rows so the radio buttons and icons follow the new selection.
					notifyDataSetChanged();
				}
			});
		}

		return convertView;
	}
}
