/*
 * A preference dialog that lets the user pick a display language from a spinner and, on the
 * positive button, saves the matching language code through PreferenceUtils. onCreateDialogView
 * builds the layout and keeps spinnerSelection in step with the spinner. onClick then uses that
 * index into langMapping, so both arrays must stay the same length and in the same order.
 */
package com.gallelor.qwicknote.customviews;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallelor.qwicknote.utils.PreferenceUtils;

public class CustomSpinnerDialog extends DialogPreference implements DialogInterface.OnClickListener {

    private Context mContext;
    /**
     * Index into langMapping. It starts at 0, so if no selection event arrives the first code,
     * "en", is the one saved.
     */
    private int spinnerSelection = 0;
    /**
     * Parallel to the items array in onCreateDialogView: position 1, "Deutsch", maps to "de".
     */
    String[] langMapping = {"en", "de", "es"};
    private int mWhichButtonClicked;

    public CustomSpinnerDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    /*
     * Create dialog view.
     */
    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 10, 10, 10);
        layout.setBackgroundColor(Color.BLACK);

        // Order must match langMapping, because the spinner position is used directly as the index
        // into it.
        String[] items = {"English", "Deutsch", "Español"};

        final TextView tv = new TextView(mContext);
        tv.setText("Choose language");

        final Spinner spinner = new Spinner(mContext);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                // Only records the position; nothing is saved until the positive button is
                // pressed.
                spinnerSelection = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        layout.addView(tv);
        layout.addView(spinner);
        return layout;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mWhichButtonClicked = which;

        // Any other button leaves the stored language unchanged.
        if (mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE) {
            PreferenceUtils.saveLanguagePreference(mContext, langMapping[spinnerSelection]);
        }
    }



}
