package com.gallelor.qwicknote.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.RollNoteActivity;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.OSUtils;

/**
 * Two-choice dialog. On a positive click, mBackupButton checked writes a backup of all notes;
 * mRestoreButton checked sets the restore flag and finishes the hosting activity; neither checked
 * does nothing.
 */
public class RadioButtonPreference extends DialogPreference implements DialogInterface.OnClickListener {

    private RadioGroup mChoiseGroup;
    private TextView mInfo;

    private RadioButton mBackupButton, mRestoreButton;
    private Context mContext;

    private int mWhichButtonClicked;

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    /*
     * Create dialog view.
     */
    @Override
    protected View onCreateDialogView() {
        PreferenceManager.getDefaultSharedPreferences(mContext);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 10, 10, 10);
        layout.setBackgroundColor(Color.BLACK);

        mInfo = new TextView(mContext);
        mInfo.setText("Username:");
        mInfo.setTextColor(Color.WHITE);
        mInfo.setPadding(0, 8, 0, 3);

        mChoiseGroup = new RadioGroup(mContext);

        mBackupButton = new RadioButton(mContext);
        mBackupButton.setSingleLine(true);
        mBackupButton.setText(mContext.getResources().getString(R.string.SETTINGS_RADIO_BACKUP));
        mBackupButton.setSelectAllOnFocus(true);

        mRestoreButton = new RadioButton(mContext);
        mRestoreButton.setText(mContext.getResources().getString(R.string.SETTINGS_RADIO_LOCAL_RESTORE));
        mRestoreButton.setTextColor(Color.WHITE);



        // The explicit indexes keep mBackupButton first and mRestoreButton second in the group.
        mChoiseGroup.addView(mBackupButton, 0);
        mChoiseGroup.addView(mRestoreButton, 1);

        // A default button is checked only when the title is empty. Otherwise both start
        // unchecked, and a positive click with nothing chosen does nothing.
        if (getTitle().equals("")) {
            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("AtgIntSettings", false)) {
                mBackupButton.setChecked(true);
            } else {
                mRestoreButton.setChecked(true);
            }

        }

        layout.addView(mChoiseGroup);

        return layout;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mWhichButtonClicked = which;

        if (mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE) {
            // With no selection at all neither branch runs.
            if (mBackupButton.isChecked()) {
                OSUtils.backupTxtToSDCard(NoteEntry.getAllSavedNoteEntries(mContext), mContext);
            } else if (mRestoreButton.isChecked()) {
                // The cast below requires this preference to be created with an Activity context.
                // Any other context throws ClassCastException.
                RollNoteActivity.itemsHaveBeenRestored = true;
                ((Activity) mContext).finish();
            }
        }
    }

}
