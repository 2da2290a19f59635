/*
 * Edits one custom paper size (name, unit, and horizontal and vertical size in millimetres or
 * whole inches plus an eighth-inch fraction) and stores it through CustomSizeDataManager in the
 * "SharpdeskM" preferences. onCreate reads the "PROPERTY" intent extra to choose between a blank
 * entry and a stored one, fills the form and both fraction buttons, and wires the unit radio group
 * to swap which field groups are visible. Every click goes through onClick, which makes the four
 * buttons unclickable around onClickDetail and then re-enables them. Finishing validates only the
 * chosen unit's fields and shows the first error in an alert; otherwise it copies the fields into
 * customSizeData, adds or updates it, and finishes with RESULT_OK.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * The form's state lives in fields shared by onCreate, the fraction dialogs and the finish
 * handler, so onCreate must run (and build both fraction tables) before any click is handled.
 */
public class CustomSizeListPropertyActivity extends Activity implements View.OnClickListener {

    /**
     * NEW_ADD is used when a fresh CustomSizeData was built and MANUAL_ADD when a stored entry was
     * loaded; only onCreate reads it, to choose the title and the initial field values.
     */
    private enum EDIT_MODE {
        NEW_ADD,       // 新規登録
        MANUAL_ADD     // 既存上書き
    }

    private SharedPreferences pref = null;
    private CustomSizeDataManager customSizeDataManager = null;
    private CustomSizeData customSizeData = null;
    /**
     * -1 means the entry is new; at save time -1 selects add, and any other value selects update.
     */
    private int index = 0;
    /**
     * The display names and values are parallel eight-entry arrays filled by
     * buildHorizontalInchFraction; the index is -1 only until that runs, then 0 to 7, and it is
     * what onClickDetailFinish reads the stored value by.
     */
    private String[] horizontalInchFractionDisplayNames = null;
    private String[] horizontalInchFractionValues = null;
    private int idxHorizontalInchFraction = -1;
    /**
     * Vertical counterpart of the horizontal fraction arrays and index, filled by
     * buildVerticalInchFraction.
     */
    private String[] verticalInchFractionDisplayNames = null;
    private String[] verticalInchFractionValues = null;
    private int idxVerticalInchFraction = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customsizelistproperty);

        Intent intent = getIntent();
        // プロパティの取得
        index = intent.getIntExtra("PROPERTY", -1);

        // The same preferences object is handed to the manager, to ProfileData, and to add and
        // update at save time.
        pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        customSizeDataManager = new CustomSizeDataManager(pref);
        EDIT_MODE editMode = EDIT_MODE.NEW_ADD;
        // An index of -1, which is also the default when the extra is missing, means a new entry.
        // Any other value loads the stored entry at that index for editing; if none is stored
        // there, the screen registers a new entry instead.
        if (index == -1) {
            // 新規登録
            customSizeData = new CustomSizeData();
            editMode = EDIT_MODE.NEW_ADD;
        } else {
            // 既存データの編集
            customSizeData = customSizeDataManager.getCustomSizeForIndex(index);
            if (customSizeData == null) {
                customSizeData = new CustomSizeData();
                // Resetting index here is what sends onClickDetailFinish down the add branch
                // rather than update.
                index = -1;
            } else {
                editMode = EDIT_MODE.MANUAL_ADD;
            }
        }

        // 単位の設定
        if ("0".equals(customSizeData.getunit())) {
            ((RadioGroup)findViewById(R.id.remotescanstart_unitgroup)).check(R.id.remotescanstart_unitmillimeter);	// ミリ
            // Unit "0" shows only the millimetre groups; any other stored unit, including null,
            // falls to the inch branch, because equals is called on the literal.
            findViewById(R.id.remotescanstart_horizontalmillimetergroup).setVisibility(View.VISIBLE);
            findViewById(R.id.remotescanstart_horizontalinchgroup).setVisibility(View.GONE);
            findViewById(R.id.remotescanstart_verticalmillimetergroup).setVisibility(View.VISIBLE);
            findViewById(R.id.remotescanstart_verticalinchgroup).setVisibility(View.GONE);
        } else {
            ((RadioGroup)findViewById(R.id.remotescanstart_unitgroup)).check(R.id.remotescanstart_unitinch);		// インチ
            findViewById(R.id.remotescanstart_horizontalmillimetergroup).setVisibility(View.GONE);
            findViewById(R.id.remotescanstart_horizontalinchgroup).setVisibility(View.VISIBLE);
            findViewById(R.id.remotescanstart_verticalmillimetergroup).setVisibility(View.GONE);
            findViewById(R.id.remotescanstart_verticalinchgroup).setVisibility(View.VISIBLE);
        }

        // New entries start at 25 mm and 1 inch, the lowest values the check methods accept, with
        // fraction "0", shown as "-".
        if (editMode == EDIT_MODE.NEW_ADD || customSizeData == null) {
            setTitle(R.string.customsize_regist);
            ((TextView)findViewById(R.id.remotescanstart_horizontalmillimeter)).setText("25");
            ((TextView)findViewById(R.id.remotescanstart_horizontalinch)).setText("1");
            ((TextView)findViewById(R.id.remotescanstart_verticalmillimeter)).setText("25");
            ((TextView)findViewById(R.id.remotescanstart_verticalinch)).setText("1");
            buildHorizontalInchFraction("0");
            buildVerticalInchFraction("0");
        } else {
            // A stored fraction outside "0" to "7" is not found by the builders and falls back to
            // position 0.
            String name = customSizeData.getName();

            setTitle(name);
            ((TextView)findViewById(R.id.remotescanstart_customsizename)).setText(name);
            ((TextView)findViewById(R.id.remotescanstart_horizontalmillimeter)).setText(customSizeData.gethorizontalMillimeter());
            ((TextView)findViewById(R.id.remotescanstart_horizontalinch)).setText(customSizeData.gethorizontalInch());
            ((TextView)findViewById(R.id.remotescanstart_verticalmillimeter)).setText(customSizeData.getverticalMillimeter());
            ((TextView)findViewById(R.id.remotescanstart_verticalinch)).setText(customSizeData.getverticalInch());
            buildHorizontalInchFraction(customSizeData.gethorizontalInchFraction());
            buildVerticalInchFraction(customSizeData.getverticalInchFraction());
        }

        // Preference から表示設定を取得します
        ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

        findViewById(R.id.remotescanstart_customsizecancel).setOnClickListener(this);
        findViewById(R.id.remotescanstart_customsizefinish).setOnClickListener(this);
        // Without button captions the text is cleared and the height is set to 50 pixels, since
        // TextView.setHeight takes pixels.
        if(profileData.getshowButtonName() == true){
            ((Button)findViewById(R.id.remotescanstart_customsizecancel)).setText(R.string.remotescanstart_cancel);
            ((Button)findViewById(R.id.remotescanstart_customsizefinish)).setText(R.string.remotescanstart_finish);
        } else{
            ((Button)findViewById(R.id.remotescanstart_customsizecancel)).setText("");
            ((Button)findViewById(R.id.remotescanstart_customsizefinish)).setText("");
            ((Button)findViewById(R.id.remotescanstart_customsizecancel)).setHeight(50);
            ((Button)findViewById(R.id.remotescanstart_customsizefinish)).setHeight(50);
        }

        findViewById(R.id.remotescanstart_horizontalinchfraction).setOnClickListener(this);
        findViewById(R.id.remotescanstart_verticalinchfraction).setOnClickListener(this);

        ((RadioGroup)findViewById(R.id.remotescanstart_unitgroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Only visibility changes; the hidden unit's fields keep their text and are still read
            // when finishing.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.remotescanstart_unitmillimeter) {
                    findViewById(R.id.remotescanstart_horizontalmillimetergroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.remotescanstart_horizontalinchgroup).setVisibility(View.GONE);
                    findViewById(R.id.remotescanstart_verticalmillimetergroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.remotescanstart_verticalinchgroup).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.remotescanstart_horizontalmillimetergroup).setVisibility(View.GONE);
                    findViewById(R.id.remotescanstart_horizontalinchgroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.remotescanstart_verticalmillimetergroup).setVisibility(View.GONE);
                    findViewById(R.id.remotescanstart_verticalinchgroup).setVisibility(View.VISIBLE);
                }
            }
        } );
    }

    /**
     * Builds the eight choices and selects the one whose value equals selectedValue, falling back
     * to 0 when none match (a null selectedValue never matches). Traced names: 0 "-", 1 "1/8", 2
     * "1/4" (2/2=1), 3 "3/8", 4 "1/2" (4/4=1), 5 "5/8", 6 "3/4" (6/2=3), 7 "7/8".
     */
    private void buildHorizontalInchFraction(String selectedValue) {
        horizontalInchFractionDisplayNames = new String[8];
        horizontalInchFractionValues = new String[8];
        idxHorizontalInchFraction = -1;
        for (int i = 0; i < horizontalInchFractionValues.length; i++) {
            horizontalInchFractionValues[i] = Integer.toString(i);
            if(i == 0) {
                horizontalInchFractionDisplayNames[i] = "-";
            } else if(i == 2 || i == 6) {
                horizontalInchFractionDisplayNames[i] = String.format("%s/4", Integer.valueOf(i / 2));
            } else if(i == 4) {
                horizontalInchFractionDisplayNames[i] = String.format("%s/2", Integer.valueOf(i / 4));
            } else {
                horizontalInchFractionDisplayNames[i] = String.format("%s/8", Integer.valueOf(i));
            }
            if (horizontalInchFractionValues[i].equals(selectedValue)) {
                idxHorizontalInchFraction = i;
            }
        }
        if (idxHorizontalInchFraction == -1) {
            idxHorizontalInchFraction = 0;
        }
        ((Button)findViewById(R.id.remotescanstart_horizontalinchfraction)).setText(horizontalInchFractionDisplayNames[idxHorizontalInchFraction]);
    }

    /**
     * Same table and fallback as buildHorizontalInchFraction, kept in separate vertical fields and
     * written to the vertical button.
     */
    private void buildVerticalInchFraction(String selectedValue) {
        verticalInchFractionDisplayNames = new String[8];
        verticalInchFractionValues = new String[8];
        idxVerticalInchFraction = -1;
        for (int i = 0; i < verticalInchFractionValues.length; i++) {
            verticalInchFractionValues[i] = Integer.toString(i);
            if(i == 0) {
                verticalInchFractionDisplayNames[i] = "-";
            } else if(i == 2 || i == 6) {
                verticalInchFractionDisplayNames[i] = String.format("%s/4", Integer.valueOf(i / 2));
            } else if(i == 4) {
                verticalInchFractionDisplayNames[i] = String.format("%s/2", Integer.valueOf(i / 4));
            } else {
                verticalInchFractionDisplayNames[i] = String.format("%s/8", Integer.valueOf(i));
            }
            if (verticalInchFractionValues[i].equals(selectedValue)) {
                idxVerticalInchFraction = i;
            }
        }
        if (idxVerticalInchFraction == -1) {
            idxVerticalInchFraction = 0;
        }
        ((Button)findViewById(R.id.remotescanstart_verticalinchfraction)).setText(verticalInchFractionDisplayNames[idxVerticalInchFraction]);
    }

    /**
     * The four buttons are made unclickable before dispatch and handed back to
     * Common.setClickableTrueDelay afterwards, so a second tap during handling is not acted on.
     */
    public void onClick(View v) {

        List<View> summary = Common.getViewsAndSetClickableFalse(this, new Integer[]{
            R.id.remotescanstart_customsizecancel,
            R.id.remotescanstart_customsizefinish,
            R.id.remotescanstart_horizontalinchfraction,
            R.id.remotescanstart_verticalinchfraction });

        onClickDetail(v);

        Common.setClickableTrueDelay(summary);
    }

    /**
     * Dispatches by view id; a view with any other id is ignored.
     */
    private void onClickDetail(View v) {

        int id = v.getId();

        if (id == R.id.remotescanstart_customsizecancel) {
            onClickDetailCancel();
            return;
        }
        if (id == R.id.remotescanstart_customsizefinish) {
            onClickDetailFinish();
            return;
        }
        if (id == R.id.remotescanstart_horizontalinchfraction) {
            onClickDetailHorizontalInchFraction();
            return;
        }
        if (id == R.id.remotescanstart_verticalinchfraction) {
            onClickDetailVerticalInchFraction();
            return;
        }
    }

    /**
     * Nothing is stored; the launching intent is returned unchanged with RESULT_CANCELED.
     */
    private void onClickDetailCancel() {
        Intent intent = getIntent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void onClickDetailFinish() {
        // 登録
        String unit;
        // Any checked state other than the millimetre button, including no selection, is treated
        // as inch.
        if (((RadioGroup)findViewById(R.id.remotescanstart_unitgroup)).getCheckedRadioButtonId() == R.id.remotescanstart_unitmillimeter) {
            unit = "0";	// ミリ
        } else {
            unit = "1";	// インチ
        }
        String name = ((EditText)findViewById(R.id.remotescanstart_customsizename)).getText().toString().trim();
        String horizontalMillimeter = ((EditText)findViewById(R.id.remotescanstart_horizontalmillimeter)).getText().toString().trim();
        String verticalMillimeter = ((EditText)findViewById(R.id.remotescanstart_verticalmillimeter)).getText().toString().trim();
        String horizontalInch = ((EditText)findViewById(R.id.remotescanstart_horizontalinch)).getText().toString().trim();
        String verticalInch = ((EditText)findViewById(R.id.remotescanstart_verticalinch)).getText().toString().trim();
        // Reads the value at the current index, which relies on the builders having set both
        // indexes to 0 to 7 in onCreate.
        String horizontalInchFraction = horizontalInchFractionValues[idxHorizontalInchFraction];
        String verticalInchFraction = verticalInchFractionValues[idxVerticalInchFraction];

        // ret stays 0 until a check fails, and each later check is guarded by ret == 0, so title
        // keeps the label of the first failing field. Example: millimetre unit, valid name,
        // horizontal "20": checkHorizontalMillimeter returns 4, title becomes the
        // horizontal-millimetre label, and the remaining checks are skipped.
        int ret = checkName(name);
        String title = getString(R.string.SUBMSG_CUSTOMSIZE_NAME_ERR);
        if (ret == 0 && "0".equals(unit)) {
            ret = checkHorizontalMillimeter(horizontalMillimeter);
            title = getString(R.string.SUBMSG_HORIZONTALMILLIMETER_ERR);

        }
        if (ret == 0 && "0".equals(unit)) {
            ret = checkVerticalMillimeter(verticalMillimeter);
            title = getString(R.string.SUBMSG_VERTICALMILLIMETER_ERR);
        }
        if (ret == 0 && "1".equals(unit)) {
            ret = checkHorizontalInch(horizontalInch);
            title = getString(R.string.SUBMSG_HORIZONTALINCH_ERR);
        }
        if (ret == 0 && "1".equals(unit)) {
            // This runs only after checkHorizontalInch passed, so parseInt sees digits only; it
            // shares the inch title so a failure reports the horizontal inch range.
            ret = checkHorizontalInchFraction(horizontalInch, horizontalInchFraction);
            title = getString(R.string.SUBMSG_HORIZONTALINCH_ERR);
        }
        if (ret == 0 && "1".equals(unit)) {
            ret = checkVerticalInch(verticalInch);
            title = getString(R.string.SUBMSG_VERTICALINCH_ERR);
        }
        if (ret == 0 && "1".equals(unit)) {
            ret = checkVerticalInchFraction(verticalInch, verticalInchFraction);
            title = getString(R.string.SUBMSG_VERTICALINCH_ERR);
        }
        String message = "";
        // Codes: 1 empty, 2 not made only of the digits 0 to 9, 4 out of range (also a leading
        // zero or a number too large for int), 5 name too long, 103 emoji in the name.
        switch (ret) {
            case 1:
                message = String.format(getString(R.string.MSG_REQUIRED_ERR), title);
                break;
            case 2:
                message = String.format(getString(R.string.MSG_FORMAT_ERR), title, getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER));
                break;
            case 4:
                // checkName never returns 4, so the range text is chosen only among the four size
                // labels by comparing the title.
                if (title.equals(getString(R.string.SUBMSG_HORIZONTALMILLIMETER_ERR)) && "0".equals(unit)) {
                    message = String.format(getString(R.string.MSG_NUM_RANGE_ERR), title, getString(R.string.SUBMSG_HORIZONTALMILLIMETER_RANGE));
                } else if (title.equals(getString(R.string.SUBMSG_VERTICALMILLIMETER_ERR)) && "0".equals(unit)) {
                    message = String.format(getString(R.string.MSG_NUM_RANGE_ERR), title, getString(R.string.SUBMSG_VERTICALMILLIMETER_RANGE));
                } else if (title.equals(getString(R.string.SUBMSG_HORIZONTALINCH_ERR)) && "1".equals(unit)) {
                    message = String.format(getString(R.string.MSG_NUM_RANGE_ERR), title, getString(R.string.SUBMSG_HORIZONTALINCH_RANGE));
                } else if (title.equals(getString(R.string.SUBMSG_VERTICALINCH_ERR)) && "1".equals(unit)) {
                    message = String.format(getString(R.string.MSG_NUM_RANGE_ERR), title, getString(R.string.SUBMSG_VERTICALINCH_RANGE));
                }
                break;
            case 5:
                message = String.format(getString(R.string.MSG_LENGTH_ERR), title, getString(R.string.SUBMSG_CUSTOMSIZE_NAME_LEN_ERR));
                break;
            case 103:
                message = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), title, getString(R.string.SUBMSG_EMOJI));
                break;
            }
        if (ret != 0) {
            Common.showSimpleAlertDialog(message,this);
            return;
        }

        // Writes into the same object built or loaded in onCreate, so an existing entry keeps its
        // key for the update lookup.
        customSizeData.setunit(unit);
        customSizeData.setName(name);
        if ("0".equals(unit)) {
            customSizeData.sethorizontalMillimeter(horizontalMillimeter);
            customSizeData.setverticalMillimeter(verticalMillimeter);
            // For the millimetre unit the hidden inch fields are stored only if they pass their
            // checks, otherwise reset to "1" and "0"; the && stops checkHorizontalInchFraction
            // from parsing text that checkHorizontalInch rejected.
            if ((checkHorizontalInch(horizontalInch) == 0) && (checkHorizontalInchFraction(horizontalInch, horizontalInchFraction) == 0)) {
                customSizeData.sethorizontalInch(horizontalInch);
                customSizeData.sethorizontalInchFraction(horizontalInchFraction);
            } else {
                customSizeData.sethorizontalInch("1");
                customSizeData.sethorizontalInchFraction("0");
            }
            if ((checkVerticalInch(verticalInch) == 0) && (checkVerticalInchFraction(verticalInch, verticalInchFraction) == 0)) {
                customSizeData.setverticalInch(verticalInch);
                customSizeData.setverticalInchFraction(verticalInchFraction);
            } else {
                customSizeData.setverticalInch("1");
                customSizeData.setverticalInchFraction("0");
            }
        } else {
            // For the inch unit the hidden millimetre fields are kept only when valid, otherwise
            // reset to "25".
            if (checkHorizontalMillimeter(horizontalMillimeter) == 0) {
                customSizeData.sethorizontalMillimeter(horizontalMillimeter);
            } else {
                customSizeData.sethorizontalMillimeter("25");
            }
            if (checkVerticalMillimeter(verticalMillimeter) == 0) {
                customSizeData.setverticalMillimeter(verticalMillimeter);
            } else {
                customSizeData.setverticalMillimeter("25");
            }
            // These inch values and fractions already passed validation above.
            customSizeData.sethorizontalInch(horizontalInch);
            customSizeData.setverticalInch(verticalInch);
            customSizeData.sethorizontalInchFraction(horizontalInchFraction);
            customSizeData.setverticalInchFraction(verticalInchFraction);
        }

        // A new entry takes the first key from CustomSize1 to CustomSize5 for which the manager
        // reports -1; the loop stops at the first such key.
        if (index == -1) {
            for (int i=1; i<=5; i++) {
                String key = "CustomSize" + i;
                if (customSizeDataManager.getCustomSizeIndexForKey(key) == -1) {
                    customSizeData.setkey(key);
                    break;
                }
            }
            customSizeDataManager.add(pref, customSizeData);
        } else {
            // The position passed is the one found for the entry's key plus one, not the index
            // received in the intent.
            customSizeDataManager.update(pref, customSizeDataManager.getCustomSizeIndexForKey(customSizeData.getkey())+1, customSizeData);
        }
        // Returns the launching intent with RESULT_OK so the caller can refresh.
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Checked in order: empty gives 1, emoji gives 103, and a length above 50 as measured by
     * Common.lenB gives 5; trimming happens in the caller, so a name of spaces only counts as
     * empty.
     */
    private int checkName(String name) {
        if (name.length() <= 0) {
            return 1;
        }
        if (Common.isUsedEmoji(name)) {
            return 103;
        }
        if (50 < Common.lenB(name)) {
            return 5;
        }
        return 0;
    }
    /**
     * Accepts 25 to 432. Traced: "" gives 1, "2a" gives 2, "025" gives 4 through the leading-zero
     * pattern, "0" gives 4 from the range test, "433" gives 4, "99999999999" overflows parseInt
     * and gives 4 in the catch, and "432" gives 0.
     */
    private int checkHorizontalMillimeter(String value) {
        if (value.length() <= 0) {
            return 1;
        }
        if (!value.matches("^[0-9]+$")) {
            return 2;
        }
        if (value.matches("[0][0-9]+$")) {
            return 4;
        }
        try {
            if (25 > Integer.parseInt(value) || 432 < Integer.parseInt(value)) {
                return 4;
            }
        } catch (Exception e) {
            return 4;
        }
        return 0;
    }

    /**
     * Same steps as checkHorizontalMillimeter with the accepted range 25 to 297.
     */
    private int checkVerticalMillimeter(String value) {
        if (value.length() <= 0) {
            return 1;
        }
        if (!value.matches("^[0-9]+$")) {
            return 2;
        }
        if (value.matches("[0][0-9]+$")) {
            return 4;
        }
        try {
            if (25 > Integer.parseInt(value) || 297 < Integer.parseInt(value)) {
                return 4;
            }
        } catch (Exception e) {
            return 4;
        }
        return 0;
    }

    /**
     * Same steps with whole inches 1 to 17; the eighth-inch fraction is checked separately.
     */
    private int checkHorizontalInch(String value) {
        if (value.length() <= 0) {
            return 1;
        }
        if (!value.matches("^[0-9]+$")) {
            return 2;
        }
        if (value.matches("[0][0-9]+$")) {
            return 4;
        }
        try {
            if (1 > Integer.parseInt(value) || 17 < Integer.parseInt(value)) {
                return 4;
            }
        } catch (Exception e) {
            return 4;
        }
        return 0;
    }

    /**
     * Same steps with whole inches 1 to 11.
     */
    private int checkVerticalInch(String value) {
        if (value.length() <= 0) {
            return 1;
        }
        if (!value.matches("^[0-9]+$")) {
            return 2;
        }
        if (value.matches("[0][0-9]+$")) {
            return 4;
        }
        try {
            if (1 > Integer.parseInt(value) || 11 < Integer.parseInt(value)) {
                return 4;
            }
        } catch (Exception e) {
            return 4;
        }
        return 0;
    }

    /**
     * At exactly 17 inches only fraction "0" passes, so 17 is the largest horizontal size; below
     * 17 any fraction passes. value1 must already hold digits that fit in int or parseInt throws,
     * which the callers ensure by running checkHorizontalInch first.
     */
    private int checkHorizontalInchFraction(String value1, String value2) {
        if (Integer.parseInt(value1) == 17) {
            if (Integer.parseInt(value2) > 0) {
                return 4;
            }
        }

        return 0;
    }

    /**
     * At exactly 11 inches fractions up to 5 (5/8) pass; 11 with 6 (3/4) or 7 (7/8) gives 4. The
     * same digits-only precondition on value1 as the horizontal check applies.
     */
    private int checkVerticalInchFraction(String value1, String value2) {
        if (Integer.parseInt(value1) == 11) {
            if (Integer.parseInt(value2) > 5) {
                return 4;
            }
        }

        return 0;
    }

    /**
     * The list preselects the current index; picking an item stores it, updates the button text
     * and closes the dialog, while the cancel button leaves the index as it was.
     */
    private void onClickDetailHorizontalInchFraction() {
        AlertDialog dialog;
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    idxHorizontalInchFraction = which;
                    ((Button)findViewById(R.id.remotescanstart_horizontalinchfraction)).setText(horizontalInchFractionDisplayNames[idxHorizontalInchFraction]);
                    dialog.dismiss();
                    return;
                }
            };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_menu_more).
            setTitle(getText(R.string.remotescanstart_horizontalstring)).
            setSingleChoiceItems(horizontalInchFractionDisplayNames, idxHorizontalInchFraction, listener).
            setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    return;
                }
            });

        dialog = builder.show();
        // Touching outside the dialog does not close it, so only a pick or the cancel button ends
        // it.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Vertical counterpart of onClickDetailHorizontalInchFraction, writing idxVerticalInchFraction
     * and the vertical button.
     */
    private void onClickDetailVerticalInchFraction() {
        AlertDialog dialog;
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    idxVerticalInchFraction = which;
                    ((Button)findViewById(R.id.remotescanstart_verticalinchfraction)).setText(verticalInchFractionDisplayNames[idxVerticalInchFraction]);
                    dialog.dismiss();
                    return;
                }
            };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_menu_more).
            setTitle(getText(R.string.remotescanstart_virticalstring)).
            setSingleChoiceItems(verticalInchFractionDisplayNames, idxVerticalInchFraction, listener).
            setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    return;
                }
            });

        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false here and from onCreateOptionsMenu keeps the options menu from being
        // shown on this screen.
        return false;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
