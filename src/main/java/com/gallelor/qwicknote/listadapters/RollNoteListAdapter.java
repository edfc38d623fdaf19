/*
 * Binds a list of NoteEntry objects to the rows of a SwipeListView and filters them by search
 * text. getView inflates a row or reuses a recycled one through a NoteEntryViewHolder, then fills
 * in the text (with search highlighting), up to three attachment slots, an optional image, the
 * alarm indicator, colours chosen by importance and row parity, and a completion checkbox. One
 * CustomTextWatcher and one focusListener are shared by all rows and are pointed at whichever
 * EditText is bound, touched or focused. The filter searches the full list in orig and swaps the
 * filtered result into entryList, which getCount and getView read. The static textSelection
 * carries a caret position between the touch and focus handlers.
 */
package com.gallelor.qwicknote.listadapters;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import animation.ObjectAnimator;

import com.gallelor.qwicknote.App;
import com.gallelor.qwicknote.ImageFullScreenActivity;
import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.RollNoteActivity;
import com.gallelor.qwicknote.TipsAndTricksActivity;
import com.gallelor.qwicknote.asynctasks.LoadImageAsync;
import com.gallelor.qwicknote.customviews.AlarmInfoDialog;
import com.gallelor.qwicknote.model.AttachedFile;
import com.gallelor.qwicknote.model.CustomTextWatcher;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.model.NoteEntryViewHolder;
import com.gallelor.qwicknote.utils.GUIUtils;
import com.gallelor.qwicknote.utils.OSUtils;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Row counts and row lookups go through entryList rather than the list handed to the superclass,
 * so a filter result can replace what is shown without changing that list.
 */
public class RollNoteListAdapter extends ArrayAdapter<NoteEntry> {

    /**
     * Rows currently displayed. After a filter runs it holds the filtered result; before that it
     * is the same list object as orig.
     */
    private List<NoteEntry> entryList = new ArrayList<NoteEntry>();
    /**
     * Full, unfiltered list. The filter searches it, and completing an entry sorts it in place. It
     * is public, so other code can replace it.
     */
    public List<NoteEntry> orig = null;
    /**
     * Drawables keyed by image path. getView shows a cached drawable directly and otherwise hands
     * this map to LoadImageAsync together with the target ImageView.
     */
    private HashMap<String, Drawable> imageMap = new HashMap<String, Drawable>();
    private SwipeListView swipeListView = null;
    /**
     * A single watcher serves every row. Each time it is attached it is first removed from that
     * EditText, then given the row's entry and EditText, so one field never holds it twice.
     */
    private final CustomTextWatcher watcher = new CustomTextWatcher();
    /**
     * A single focus listener shared by all rows. The touch handler re-targets it on ACTION_UP
     * before installing it on the touched field.
     */
    private final focusListener listener = new focusListener();
    /**
     * The search constraint from the last filter run, used to highlight matches. An empty string
     * means no highlighting.
     */
    private String searchText = "";
    /**
     * Lower-case copy of searchText, using the default locale.
     */
    private String searchTextLc = "";
    /**
     * Caret position shared across every row and every adapter instance. The touch and focus
     * handlers write it, and it is restored when a field gains focus, but only if it lies between
     * 1 and the text length.
     */
    public static int textSelection = 0;
    /**
     * While true, the row touch listener ignores every event. The constructor clears it; other
     * code may set it because it is public.
     */
    public boolean isAutoTouchEventFiring = false;
    /**
     * Raised while getView sets the checkbox from the entry, so the change listener can tell a
     * bind from a user tap.
     */
    private boolean isAutoCheckBoxChecking = false;
    /**
     * Last gradient built for a row front. The important and theme branches of getView replace it
     * on every bind on API levels above KitKat.
     */
    private GradientDrawable bgDr = null;

    /**
     * Host activity, used to inflate rows, read preferences, start activities, and find the drawer
     * layout when it is a RollNoteActivity or TipsAndTricksActivity.
     */
    private FragmentActivity ctx;

    /**
     * The same list is passed to the superclass and stored as both entryList and orig.
     */
    public RollNoteListAdapter(FragmentActivity ctx, List<NoteEntry> itemData,
                               SwipeListView swipeListView) {
        super(ctx, R.layout.note_entry_list_row, itemData);
        this.ctx = ctx;

        // entryList and orig start as the same object, so until a filter runs, sorting orig also
        // reorders the rows on screen.
        this.entryList = itemData;
        this.orig = itemData;
        this.swipeListView = swipeListView;
        this.isAutoTouchEventFiring = false;

        // Both stops are built from the theme colour string with its first three characters
        // replaced by "#99". For a #AARRGGBB value such as "#FF336699" this gives "#99336699": the
        // same RGB with a fixed alpha pair.
        int[] colors = {Color.parseColor("#99"
                + (App.get().prefsThemeColor.substring(3))),
                Color.parseColor("#99"
                        + (App.get().prefsThemeColor.substring(3))),};

        // With two identical stops the gradient draws a flat colour with rounded corners.
        bgDr = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        bgDr.setCornerRadius(18f);

    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Filled from the freshly inflated row or from the recycled row's tag.
        NoteEntryViewHolder holder;
        final NoteEntry entry = entryList.get(position);

        final ArrayList<AttachedFile> attachedFiles = (ArrayList<AttachedFile>) entry.getAttachedFiles();

        // re-use views
        if (convertView == null) {
            // A holder is built only when a row is inflated. Recycled rows reuse the holder stored
            // in their tag.
            holder = new NoteEntryViewHolder();

            // When the theme colour scores below 58 on isDarkBackground, the light row layout is
            // used with light grey text; otherwise the default layout with black text. The same
            // threshold decides the colours further down.
            if (GUIUtils.isDarkBackground(App.get().prefsThemeColor) < 58)
            {
                convertView = View.inflate(ctx, R.layout.note_entry_list_row_light, null);

                holder.edittext = (EditText) convertView.findViewById(R.id.edittext);
                holder.edittext.setTextColor(Color.parseColor("#dddddd"));
            } else {
                convertView = View.inflate(ctx, R.layout.note_entry_list_row, null);

                holder.edittext = (EditText) convertView.findViewById(R.id.edittext);
                holder.edittext.setTextColor(Color.BLACK);
            }

            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.alarmimage = (ImageView) convertView.findViewById(R.id.alarmindicator);
            holder.date = (TextView) convertView.findViewById(R.id.date);

            holder.attachment1rel = (RelativeLayout) convertView.findViewById(R.id.attachment1main);
            holder.attachment2rel = (RelativeLayout) convertView.findViewById(R.id.attachment2main);
            holder.attachment3rel = (RelativeLayout) convertView.findViewById(R.id.attachment3main);

            holder.edittext.setTypeface(App.get().fontCommon);

            // Initial text size comes from the "SEEKBAR_VALUE" preference, defaulting to 19. The
            // prefsTextSize check below may change it again on every bind.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            int value = sharedPrefs.getInt("SEEKBAR_VALUE", 19);

            holder.edittext.setTextSize(value);

            holder.date.setTypeface(App.get().fontCommon);

            holder.backeditimg = (ImageView) convertView
                    .findViewById(R.id.backViewEditImg);
            holder.backalarmimg = (ImageView) convertView
                    .findViewById(R.id.backViewAlarmImg);
            holder.backshareimg = (ImageView) convertView
                    .findViewById(R.id.backViewShareImg);
            holder.backattachimg = (ImageView) convertView
                    .findViewById(R.id.backViewAttachImg);
            holder.backcopyimg = (ImageView) convertView
                    .findViewById(R.id.backViewCopyImg);
            holder.backimportantimg = (ImageView) convertView
                    .findViewById(R.id.backViewImportantImg);

            holder.backedittext = (EditText) convertView
                    .findViewById(R.id.edittextopen);
            // This initial text is replaced later in the bind, with or without search
            // highlighting.
            holder.edittext.setText(entry.getItemText());

            // The holder is stored so a recycled row can skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            // A recycled row is made focusable again before it is rebound.
            holder = (NoteEntryViewHolder) convertView.getTag();

            convertView.setFocusable(true);
            convertView.setFocusableInTouchMode(true);
        }

        // All binding runs in this try block. If any step throws, the trace is printed and the
        // view is returned only partly bound.
        try {

            // Before binding on API 11 and up, whatever view currently holds focus in the activity
            // loses it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                View view = ctx.getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                }
                // Final copy of the holder so the anonymous listeners below can capture it.
                final NoteEntryViewHolder boundHolder = holder;

                boundHolder.edittext
                        .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(final View v,
                                                      final boolean hasFocus) {
                                // On gaining focus, the caret is moved to the shared
                                // textSelection, but only when that value is at least 1 and no
                                // longer than the text. For example, 12 on a 9-character note is
                                // ignored.
                                if (hasFocus) {
                                    if (textSelection <= boundHolder.edittext
                                            .getText().toString().length()
                                            && textSelection > 0) {
                                        if (boundHolder.edittext
                                                .getSelectionEnd() > 0) {

                                            boundHolder.edittext
                                                    .setSelection(textSelection);
                                        } else {
                                            boundHolder.edittext
                                                    .setSelection(textSelection);
                                        }
                                    }
                                }

                                // Whether focus is gained or lost, the shared watcher is
                                // re-pointed at this row's entry and field.
                                boundHolder.edittext.removeTextChangedListener(watcher);
                                watcher.setEntry(entry);
                                watcher.setEditText(boundHolder.edittext);
                                boundHolder.edittext.addTextChangedListener(watcher);
                            }
                        });
            }

            // Re-applies the size from prefsTextSize whenever the field's current text size
            // differs from it.
            if (App.get().prefsTextSize != holder.edittext.getTextSize()) {
                holder.edittext.setTextSize(App.get().prefsTextSize);
            }
            // The date is rewritten on every bind, so recycled rows never show a stale date.
            holder.date.setText(entry.getDateAsString());

            // Slots beyond the attachment count are hidden first. With 2 files only the third slot
            // is hidden; with 0 or 1, both the second and third. The loop below then shows the
            // slots it fills.
            ArrayList<AttachedFile> files = (ArrayList<AttachedFile>) entry.getAttachedFiles();
            if (files.size() == 2) {
                holder.attachment3rel.setVisibility(View.GONE);
            } else if (files.size() < 2) {
                holder.attachment2rel.setVisibility(View.GONE);
                holder.attachment3rel.setVisibility(View.GONE);
            }

            // Files at positions 0, 1 and 2 are mapped to slots one, two and three. Each slot is
            // made visible, given the file name, and wired for deleting and opening.
            if (files != null && files.size() > 0) {
                int idx = 0;
                ImageView delImg;
                RelativeLayout relAttachment;
                for (final AttachedFile attachedFile : files) {
                    TextView fileNameTxt = null;
                    if (idx == 0) {
                        relAttachment = holder.attachment1rel;
                        fileNameTxt = ((TextView) relAttachment
                                .findViewById(R.id.attach1Text));
                        delImg = ((ImageView) relAttachment
                                .findViewById(R.id.attach1Img));

                        relAttachment.setVisibility(View.VISIBLE);

                        // A new delete listener per bind remembers the slot's layout, the entry
                        // and the file's index within the entry's list.
                        attachmentDeleteListener listener = new attachmentDeleteListener();
                        listener.setAttachmentRelativeLayout(relAttachment);

                        listener.setEntry(entry);
                        listener.setIdxToDelete(0);

                        // The listener is attached only if the view found really has the first
                        // slot's delete id.
                        if (delImg.getId() == R.id.attach1Img) {
                            delImg.setOnClickListener(listener);
                        }
                    } else if (idx == 1) {
                        relAttachment = holder.attachment2rel;
                        fileNameTxt = ((TextView) relAttachment
                                .findViewById(R.id.attach2Text));
                        delImg = ((ImageView) relAttachment
                                .findViewById(R.id.attach2Img));

                        relAttachment.setVisibility(View.VISIBLE);

                        attachmentDeleteListener listener = new attachmentDeleteListener();
                        listener.setAttachmentRelativeLayout(relAttachment);

                        listener.setEntry(entry);
                        listener.setIdxToDelete(1);

                        if (delImg.getId() == R.id.attach2Img) {
                            delImg.setOnClickListener(listener);
                        }
                    } else if (idx == 2) {
                        relAttachment = holder.attachment3rel;
                        fileNameTxt = ((TextView) relAttachment
                                .findViewById(R.id.attach3Text));
                        delImg = ((ImageView) relAttachment
                                .findViewById(R.id.attach3Img));

                        relAttachment.setVisibility(View.VISIBLE);

                        attachmentDeleteListener listener = new attachmentDeleteListener();
                        listener.setAttachmentRelativeLayout(relAttachment);

                        listener.setEntry(entry);
                        listener.setIdxToDelete(2);

                        if (delImg.getId() == R.id.attach3Img) {
                            delImg.setOnClickListener(listener);
                        }
                    }

                    // The file name shown is derived from the content path by OSUtils.getFilename.
                    fileNameTxt.setText(OSUtils.getFilename(attachedFile
                            .getPathToContent(), ctx));
                    // Opens the attachment with an ACTION_VIEW intent carrying its URI and MIME
                    // type. Any exception from building or starting the intent, such as no
                    // activity to handle it, ends in a long toast instead.
                    fileNameTxt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);

                                intent.setDataAndType(Uri.parse(attachedFile
                                                .getPathToContent()),
                                        attachedFile.getMimeType());
                                ctx.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(ctx,
                                        "No App found that can open this file.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    // Advances to the next slot.
                    idx++;

                }

            } else {
                // An entry with no attachments hides all three slots.
                holder.attachment1rel.setVisibility(View.GONE);
                holder.attachment2rel.setVisibility(View.GONE);
                holder.attachment3rel.setVisibility(View.GONE);
            }

            // The shared watcher is flagged for auto-edit only around these programmatic setText
            // calls and unflagged right after.
            watcher.setAutoEdit(true);

            // With an active search the text is set with the constraint highlighted; otherwise the
            // plain text is shown.
            if (searchText.length() > 0) {
                if (searchTextLc.length() > 0) {
                    holder.edittext.setText(GUIUtils.highlight(searchTextLc, entry.getItemText()));
                }
                holder.edittext.setText(GUIUtils.highlight(searchText, entry.getItemText()));
            } else {
                holder.edittext.setText(entry.getItemText());
            }

            watcher.setAutoEdit(false);

            // The watcher is attached to this row only after its text has been set.
            holder.edittext.removeTextChangedListener(watcher);
            watcher.setEditText(holder.edittext);
            watcher.setEntry(entry);
            holder.edittext.addTextChangedListener(watcher);

            // These layout params are changed by the image branch below and applied to the field
            // further down.
            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) holder.edittext
                    .getLayoutParams());

            // A path longer than 10 characters counts as having an image. An empty or short path
            // hides the image view and clears its drawable.
            if (entry.getPathToImageFile().length() > 10) {
                // A cached drawable is shown at once; otherwise an asynchronous load is started
                // with the row position and holder.
                if (imageMap.get(entry.getPathToImageFile()) != null) {
                    holder.image.setImageDrawable(imageMap
                            .get(entry.getPathToImageFile()));
                } else {
                    new LoadImageAsync(this.ctx, holder.image, entry
                            .getPathToImageFile(), imageMap, position, holder);
                }

                holder.image.setVisibility(View.VISIBLE);
                // The text sits to the right of the image. Adding RIGHT_OF with anchor 0 in the
                // other branch removes that anchor.
                params.addRule(RelativeLayout.RIGHT_OF, holder.image.getId());
            } else {

                holder.image.setVisibility(View.GONE);
                holder.image.setImageDrawable(null);
                params.addRule(RelativeLayout.RIGHT_OF, 0);
            }

            // Tapping the image opens the full-screen activity, passing the image path and the
            // note text as extras.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ctx,
                            ImageFullScreenActivity.class);
                    intent.putExtra("imagepath", entry.getPathToImageFile());
                    intent.putExtra("imagedesc", entry.getItemText());
                    ctx.startActivity(intent);
                }
            });

            // A future alarm always shows the indicator. A past one shows it only if getHourMin
            // holds more than one character, so null or a single character hides it. Either way, a
            // visible indicator opens the alarm info dialog.
            if (entry.getAlarmTimeInMillis() < System.currentTimeMillis()) {
                if (entry.getHourMin() == null || entry.getHourMin().length() <= 1) {
                    holder.alarmimage.setVisibility(View.GONE);
                } else {
                    holder.alarmimage.setVisibility(View.VISIBLE);
                    holder.alarmimage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlarmInfoDialog alarmDialog = new AlarmInfoDialog();
                            alarmDialog.show(ctx, ctx.getResources().getString(R.string.ALARM_INFO), entry);
                        }

                    });
                }
            } else {
                holder.alarmimage.setVisibility(View.VISIBLE);
                holder.alarmimage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlarmInfoDialog alarmDialog = new AlarmInfoDialog();
                        alarmDialog.show(ctx, ctx.getResources().getString(R.string.ALARM_INFO), entry);
                    }

                });
            }

            // The first attachment slot is anchored below whichever view currently reaches lower,
            // text or image. On a freshly inflated row both bottoms are 0 from the not-yet-run
            // layout, so it goes below the text.
            final RelativeLayout.LayoutParams relParams = ((RelativeLayout.LayoutParams) holder.attachment1rel
                    .getLayoutParams());

            if (holder.edittext.getBottom() >= holder.image.getBottom()) {
                relParams.addRule(RelativeLayout.BELOW, holder.edittext.getId());
            } else if (holder.image.getVisibility() == View.VISIBLE) {
                relParams.addRule(RelativeLayout.BELOW, holder.image.getId());
            } else {
                relParams.addRule(RelativeLayout.BELOW, holder.edittext.getId());
            }

            // Only the first slot is re-anchored here.
            holder.attachment1rel.setLayoutParams(relParams);

            // Colour of the drawer background, used below to pick the back-view icons of important
            // rows. It stays 0 when the host is not a RollNoteActivity or its background is not a
            // ColorDrawable.
            int mainBgColor = 0;

            if (ctx instanceof RollNoteActivity) {

                // This reads the background before it is reset further down in this bind, so it
                // reflects the colour set by an earlier bind.
                Drawable bg = ((RollNoteActivity) ctx).getMainDrawerLayout()
                        .getBackground();

                // Below Honeycomb the important colour stands in for the background colour.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    mainBgColor = App.get().prefsImportantColor;
                } else {

                    if (bg instanceof ColorDrawable) {
                        final ColorDrawable colorBg = (ColorDrawable) bg;
                        mainBgColor = colorBg.getColor();
                    }
                }

            }

            // Important rows fill the front view with the important colour. Above KitKat a new
            // rounded gradient replaces the background; on older versions the existing
            // GradientDrawable is mutated first, so recolouring it does not affect other views
            // sharing its state.
            if (entry.isImportant()) {

                View backView = convertView.findViewById(R.id.front);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    int[] colors = {App.get().prefsImportantColor,
                            App.get().prefsImportantColor,};

                    bgDr = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                    bgDr.setCornerRadius(18f);
                    backView.setBackground(bgDr);
                } else {
                    GradientDrawable sd = (GradientDrawable) backView
                            .getBackground().mutate();
                    sd.setColor(App.get().prefsImportantColor);
                }

                // Back-view icons and text use the "on" set and light grey when the drawer
                // background scores below 58, and the "off" set and black otherwise.
                if (GUIUtils.isDarkBackground(mainBgColor) < 58) // important
                {

                    holder.backeditimg
                            .setImageResource(R.drawable.tofolderon);

                    holder.backalarmimg.setImageResource(R.drawable.alarmon);

                    holder.backshareimg.setImageResource(R.drawable.shareon);

                    holder.backattachimg.setImageResource(R.drawable.attachon);

                    holder.backimportantimg.setImageResource(R.drawable.favoriteon);

                    // The copy icon is null-checked because the row layout may not contain it.
                    if (holder.backcopyimg != null) {
                        holder.backcopyimg.setImageResource(R.drawable.copyon);
                    }

                    holder.backedittext.setTextColor(Color.parseColor("#dddddd"));
                } else {
                    holder.backeditimg
                            .setImageResource(R.drawable.tofolderoff);

                    holder.backalarmimg.setImageResource(R.drawable.alarmoff);

                    holder.backshareimg.setImageResource(R.drawable.shareoff);

                    holder.backattachimg.setImageResource(R.drawable.attachoff);

                    holder.backimportantimg.setImageResource(R.drawable.favoriteoff);

                    if (holder.backcopyimg != null) {
                        holder.backcopyimg.setImageResource(R.drawable.copyoff);
                    }

                    holder.backedittext.setTextColor(Color.BLACK);
                }

                // Front text, date and alarm indicator follow the important colour's own darkness,
                // separately from the back view.
                if (GUIUtils.isDarkBackground(App.get().prefsImportantColor) < 58) {
                    holder.edittext.setTextColor(Color.parseColor("#dddddd"));
                    holder.date.setTextColor(Color.parseColor("#dddddd"));
                    holder.alarmimage.setImageResource(R.drawable.alarmonind);
                } else {
                    holder.edittext.setTextColor(Color.BLACK);
                    holder.date.setTextColor(Color.BLACK);
                    holder.alarmimage.setImageResource(R.drawable.alarmoffind);
                }

            } else {
                View backView = convertView.findViewById(R.id.front);

                // Ordinary rows alternate by position. Even positions, such as 0, 2 and 4, get the
                // flat translucent theme colour; odd positions get a diagonal gradient from a
                // translucent theme colour to the full theme colour.
                if (position % 2 == 0) {

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        int[] colors = {Color.parseColor("#99"
                                + (App.get().prefsThemeColor.substring(3))),
                                Color.parseColor("#99"
                                        + (App.get().prefsThemeColor.substring(3))),};

                        bgDr = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                colors);
                        bgDr.setCornerRadius(18f);
                        backView.setBackground(bgDr);
                    } else {
                        // Before API 21 only a single solid colour is set, on a mutated copy of
                        // the existing background.
                        GradientDrawable sd = (GradientDrawable) backView
                                .getBackground().mutate();
                        sd.setColor(Color.parseColor("#99"
                                + (App.get().prefsThemeColor.substring(3))));
                    }

                } else {

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        int[] colors = {
                                Color.parseColor("#88"
                                        + (App.get().prefsThemeColor.substring(3))),
                                Color.parseColor(App.get().prefsThemeColor),};

                        bgDr = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                        bgDr.setCornerRadius(18f);
                        backView.setBackground(bgDr);
                    } else {
                        GradientDrawable sd = (GradientDrawable) backView
                                .getBackground().mutate();
                        sd.setColor(Color.parseColor(App.get().prefsThemeColor));
                    }
                }

                // Front text, indicator and back-view colours follow the theme colour's darkness,
                // using the same threshold as the layout choice.
                if (GUIUtils.isDarkBackground(App.get().prefsThemeColor) < 58)
                {

                    holder.edittext.setTextColor(Color.parseColor("#dddddd"));
                    holder.date.setTextColor(Color.parseColor("#dddddd"));
                    holder.alarmimage.setImageResource(R.drawable.alarmonind);

                    holder.backeditimg
                            .setImageResource(R.drawable.tofolderon);

                    holder.backalarmimg.setImageResource(R.drawable.alarmon);

                    holder.backshareimg.setImageResource(R.drawable.shareon);

                    holder.backattachimg.setImageResource(R.drawable.attachon);

                    holder.backimportantimg.setImageResource(R.drawable.favoriteon);

                    holder.backedittext.setTextColor(Color.parseColor("#dddddd"));

                } else {

                    holder.edittext.setTextColor(Color.BLACK);
                    holder.date.setTextColor(Color.BLACK);
                    holder.alarmimage.setImageResource(R.drawable.alarmoffind);

                    holder.backeditimg
                            .setImageResource(R.drawable.tofolderoff);

                    holder.backalarmimg.setImageResource(R.drawable.alarmoff);

                    holder.backshareimg.setImageResource(R.drawable.shareoff);

                    holder.backattachimg.setImageResource(R.drawable.attachoff);

                    holder.backimportantimg.setImageResource(R.drawable.favoriteoff);

                    holder.backedittext.setTextColor(Color.BLACK);

                }

            }

            // Applies the RIGHT_OF change made in the image branch.
            holder.edittext.setLayoutParams(params);

            // When checkboxes are shown, a 42dp left margin leaves room for them. Attachments and
            // the image move right by 42dp; the text sits 10dp after a visible image, or at 42dp
            // when there is none.
            if (App.get().prefsShowCheckboxes) {
                holder.checkbox.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams relParamsAttachment1 = ((RelativeLayout.LayoutParams) holder.attachment1rel
                        .getLayoutParams());
                relParamsAttachment1.leftMargin = OSUtils.getDip(ctx, 42f);

                holder.attachment1rel.setLayoutParams(relParamsAttachment1);

                RelativeLayout.LayoutParams relParamsAttachment2 = ((RelativeLayout.LayoutParams) holder.attachment2rel
                        .getLayoutParams());
                relParamsAttachment2.leftMargin = OSUtils.getDip(ctx, 42f);

                holder.attachment2rel.setLayoutParams(relParamsAttachment2);

                RelativeLayout.LayoutParams relParamsAttachment3 = ((RelativeLayout.LayoutParams) holder.attachment3rel
                        .getLayoutParams());
                relParamsAttachment3.leftMargin = OSUtils.getDip(ctx, 42f);

                holder.attachment3rel.setLayoutParams(relParamsAttachment3);

                RelativeLayout.LayoutParams relParamsTxt = ((RelativeLayout.LayoutParams) holder.edittext
                        .getLayoutParams());

                if (holder.image.getVisibility() == View.VISIBLE) {
                    RelativeLayout.LayoutParams relParamsImg = ((RelativeLayout.LayoutParams) holder.image
                            .getLayoutParams());
                    relParamsImg.leftMargin = OSUtils.getDip(ctx, 42f);

                    holder.image.setLayoutParams(relParamsImg);

                    relParamsTxt.leftMargin = OSUtils.getDip(ctx, 10f);
                } else {
                    relParamsTxt.leftMargin = OSUtils.getDip(ctx, 42f);
                }

                holder.edittext.setLayoutParams(relParamsTxt);
            } else {
                // Without checkboxes the margins go back to 5dp for text, 0 for attachments and
                // 10dp for the image. These are set on every bind, since recycled rows carry the
                // previous margins.
                holder.checkbox.setVisibility(View.GONE);

                RelativeLayout.LayoutParams relParamsTxt = ((RelativeLayout.LayoutParams) holder.edittext
                        .getLayoutParams());
                relParamsTxt.leftMargin = OSUtils.getDip(ctx, 5f);

                holder.edittext.setLayoutParams(relParamsTxt);

                RelativeLayout.LayoutParams relParamsAttachment1 = ((RelativeLayout.LayoutParams) holder.attachment1rel
                        .getLayoutParams());
                relParamsAttachment1.leftMargin = OSUtils.getDip(ctx, 0f);

                holder.attachment1rel.setLayoutParams(relParamsAttachment1);

                RelativeLayout.LayoutParams relParamsAttachment2 = ((RelativeLayout.LayoutParams) holder.attachment2rel
                        .getLayoutParams());
                relParamsAttachment2.leftMargin = OSUtils.getDip(ctx, 0f);

                holder.attachment2rel.setLayoutParams(relParamsAttachment2);

                RelativeLayout.LayoutParams relParamsAttachment3 = ((RelativeLayout.LayoutParams) holder.attachment3rel
                        .getLayoutParams());
                relParamsAttachment3.leftMargin = OSUtils.getDip(ctx, 0f);

                holder.attachment3rel.setLayoutParams(relParamsAttachment3);

                RelativeLayout.LayoutParams relParamsImg = ((RelativeLayout.LayoutParams) holder.image
                        .getLayoutParams());
                relParamsImg.leftMargin = OSUtils.getDip(ctx, 10f);

                holder.image.setLayoutParams(relParamsImg);
            }

            // The drawer background is reset on every row bind: dark grey under a dark theme,
            // light grey otherwise. The tips screen always gets light grey.
            if (ctx instanceof RollNoteActivity) {

                if (GUIUtils.isDarkBackground(App.get().prefsThemeColor) < 58)
                {
                    ((RollNoteActivity) ctx).getMainDrawerLayout()
                            .setBackgroundColor(Color.parseColor("#222222"));
                } else {
                    ((RollNoteActivity) ctx).getMainDrawerLayout()
                            .setBackgroundColor(Color.parseColor("#dddddd"));
                }
            } else if (ctx instanceof TipsAndTricksActivity) {
                ((TipsAndTricksActivity) ctx).getMainDrawerLayout()
                        .setBackgroundColor(Color.parseColor("#dddddd"));
            }

            // The flag brackets this setChecked, so a recycled row's listener does not record the
            // bound state as a user change.
            isAutoCheckBoxChecking = true;
            if (entry.isCompleted()) {

                holder.checkbox.setChecked(true);
            } else {

                holder.checkbox.setChecked(false);
            }

            isAutoCheckBoxChecking = false;

            // Final copies captured by the checkbox and touch listeners.
            final View animView = convertView;
            final NoteEntryViewHolder boundHolder2 = holder;

            // The completion listener is replaced on each bind, so it always refers to this row's
            // entry.
            holder.checkbox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            // ignore the callbacks caused by binding the row
                            if (isAutoCheckBoxChecking == false) {
                                // Only a user tap reaches here. The new state is stored on the
                                // entry before the list is re-sorted.
                                entry.setCompleted(isChecked);

                                if (entry.isCompleted()) {

                                    // Re-setting the same state does not fire this listener again,
                                    // because CompoundButton reports only actual changes.
                                    boundHolder2.checkbox.setChecked(true);
                                } else {

                                    boundHolder2.checkbox.setChecked(false);
                                }

                                // On API 11 and up the row fades out over 400 ms. Only after that
                                // are orig re-sorted, the row's alpha restored and the list
                                // rebound.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    ObjectAnimator anim = ObjectAnimator.ofFloat(
                                            animView, "alpha", 1.0f, 0.0f);
                                    anim.setDuration(400);
                                    anim.start();
                                    // re-sort the list once the row has faded out
                                    final Handler handler = new Handler();
                                    final Runnable runn = new Runnable() {
                                        @Override
                                        public void run() {

                                            sortAscending(orig,
                                                    App.get().prefsSortAscending);
                                            animView.setAlpha(1.0f);
                                            notifyDataSetChanged();
                                        }
                                    };
                                    // Runs 100 ms after the 400 ms fade, so the row has fully
                                    // faded before it moves.
                                    handler.postDelayed(runn, (400 + 100));

                                } else {

                                    // Older versions sort and rebind at once, with no animation.
                                    sortAscending(orig, App.get().prefsSortAscending);
                                    notifyDataSetChanged();
                                }

                            }
                        }

                    });

            // Copies the note text to the clipboard and shows a confirmation toast. Below
            // Honeycomb the legacy text clipboard is used; otherwise a plain-text ClipData
            // labelled "text label".
            if (holder.backcopyimg != null) {
                holder.backcopyimg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            ClipboardManager clipboard = (ClipboardManager) ctx
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(entry.getItemText());
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData
                                    .newPlainText("text label",
                                            entry.getItemText());
                            clipboard.setPrimaryClip(clip);
                        }

                        Toast.makeText(
                                ctx,
                                ctx.getResources().getString(R.string.TEXT_COPIED),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Returning false lets the EditText still handle every touch itself. The handler only
            // adjusts focusability, the shared listeners and the saved caret.
            holder.edittext.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("NewApi")
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (isAutoTouchEventFiring == false) {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // A move more than 10 pixels below the field's top detaches the
                            // watcher and focus listener and makes the field unfocusable, so a
                            // drag does not start editing.
                            if (event.getY() > 10.0f) {

                                boundHolder2.edittext
                                        .removeTextChangedListener(watcher);
                                boundHolder2.edittext
                                        .setOnFocusChangeListener(null);
                                boundHolder2.edittext.setFocusable(false);
                                boundHolder2.edittext
                                        .setFocusableInTouchMode(false);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Lifting the finger restores focusability, installs the shared focus
                            // listener for this row, and lets list items take focus. It then
                            // re-attaches the watcher to this field.
                            boundHolder2.edittext.setFocusable(true);
                            boundHolder2.edittext
                                    .setFocusableInTouchMode(true);
                            boundHolder2.edittext.setClickable(true);

                            listener.setEntry(entry);
                            listener.setEditText(boundHolder2.edittext);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                boundHolder2.edittext.setOnFocusChangeListener(listener);
                            }

                            swipeListView.setItemsCanFocus(true);
                            swipeListView
                                    .setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                            boundHolder2.edittext
                                    .removeTextChangedListener(watcher);
                            watcher.setEditText(boundHolder2.edittext);
                            watcher.setEntry(entry);
                            boundHolder2.edittext.addTextChangedListener(watcher);
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // On touch down the watcher is moved to this field before any edit can
                            // happen.
                            boundHolder2.edittext.removeTextChangedListener(watcher);
                            watcher.setEditText(boundHolder2.edittext);
                            watcher.setEntry(entry);
                            boundHolder2.edittext.addTextChangedListener(watcher);
                        } else {
                            // For any other action, a selection start above 0 is saved as the
                            // shared caret position.
                            if (boundHolder2.edittext
                                    .getSelectionStart() > 0) {
                                textSelection = boundHolder2.edittext
                                        .getSelectionStart();
                            }
                            boundHolder2.edittext.removeTextChangedListener(watcher);
                            watcher.setEditText(boundHolder2.edittext);
                            watcher.setEntry(entry);
                            boundHolder2.edittext.addTextChangedListener(watcher);
                        }
                    }
                    return false;
                }

            });

            // Stores the holder again on the row, covering both the inflated and the recycled
            // path.
            convertView.setTag(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Removes one attachment from an entry when its slot's delete icon is tapped. The slot layout,
     * entry and index are supplied by the setters before the listener is attached.
     */
    private class attachmentDeleteListener implements android.view.View.OnClickListener {
        RelativeLayout rel = null;
        NoteEntry entry = null;
        private int pos = 0;

        public void setAttachmentRelativeLayout(RelativeLayout rel) {
            this.rel = rel;
        }

        public void setEntry(NoteEntry entry) {
            this.entry = entry;
        }

        public void setIdxToDelete(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            // Walks the entry's attachment list and removes the element at pos through the
            // iterator. For pos 1 in [a, b, c], b is removed and the walk goes on to c with index
            // 2, so only one element is removed.
            int index = 0;
            Iterator<AttachedFile> iterator = entry.getAttachedFiles().iterator();
            while (iterator.hasNext()) {
                iterator.next();
                if (index == pos) {
                    iterator.remove();

                    // After removal the list views are invalidated and rebound, and the tapped
                    // slot is hidden straight away.
                    swipeListView.invalidateViews();
                    swipeListView.invalidate();
                    notifyDataSetChanged();

                    rel.setVisibility(View.GONE);
                }
                index++;
            }

        }
    }

    /**
     * Sorts the given list in place by NoteEntry's natural ordering; for descending order it
     * reverses the sorted result.
     */
    private void sortAscending(List<NoteEntry> list,
                               boolean ascending) {
        Collections.sort(list);

        if (ascending == false) {
            Collections.reverse(list);
        }

    }

    /**
     * Exposes the shared focus listener so other code can re-target or install it.
     */
    public focusListener getFocusListener() {
        return listener;
    }

    /**
     * Tracks the caret of the focused note field. Gaining focus publishes the field to
     * RollNoteActivity.edText, re-points the shared watcher, and saves the selection end 80 ms
     * later. Losing focus saves the selection end and schedules a caret restore.
     */
    public class focusListener implements View.OnFocusChangeListener {

        EditText edittext;

        NoteEntry entry;

        /**
         * Ensures the focus-loss handling runs only once per field. It is reset whenever
         * setEditText installs a new field.
         */
        private boolean isFocused = false;

        public void setEditText(EditText edittext) {
            this.isFocused = false;
            this.edittext = edittext;
        }

        public void setEntry(NoteEntry entry) {
            this.entry = entry;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                // Without a target field, gaining focus does nothing.
                if (edittext != null) {
                    RollNoteActivity.edText = edittext;
                    edittext.removeTextChangedListener(watcher);
                    watcher.setEntry(entry);
                    watcher.setEditText(edittext);
                    edittext.addTextChangedListener(watcher);

                    // The selection end is read after a short delay, once the field has placed its
                    // caret, and saved only if it is above 0.
                    final Handler handler = new Handler();
                    final Runnable runn = new Runnable() {
                        @Override
                        public void run() {

                            if (edittext != null) {
                                if (edittext.getSelectionEnd() > 0) {
                                    textSelection = edittext.getSelectionEnd();
                                }
                            }
                        }
                    };
                    handler.postDelayed(runn, 80);
                }
            } else {
                // Only the first focus loss since setEditText is handled.
                if (isFocused == false) {
                    if (edittext != null) {

                        isFocused = true;
                        if (edittext.getSelectionEnd() > 0) {
                            textSelection = edittext.getSelectionEnd();
                        }
                        // Posted with no delay, so it runs after the current focus change
                        // finishes. It puts the caret back only if the field's selection start is
                        // 0 and the saved position still fits in the text.
                        final Handler handler = new Handler();
                        final Runnable runn = new Runnable() {
                            @Override
                            public void run() {

                                if (edittext != null
                                        && textSelection <= edittext.getText()
                                        .toString().length()
                                        && edittext.getSelectionStart() == 0) {
                                    edittext.setSelection(textSelection);
                                }
                            }
                        };
                        handler.postDelayed(runn, 0);
                    }
                }
            }
        }
    }

    /**
     * Replaces the displayed rows without notifying the list or touching orig. Callers must call
     * notifyDataSetChanged themselves.
     */
    public void setEntryList(List<NoteEntry> itemData) {
        this.entryList = itemData;
    }

    public List<NoteEntry> getEntryList() {
        return this.entryList;
    }

    public CustomTextWatcher getTextWatcher() {
        return watcher;
    }

    /**
     * The count follows entryList, which filtering replaces; the list given to the superclass is
     * never updated by filtering. A null list gives 0 rows.
     */
    @Override
    public int getCount() {
        return entryList != null ? entryList.size() : 0;
    }

    /**
     * Each call creates a new Filter. Its results replace entryList but never change orig.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          Filter.FilterResults results) {

                // Clears the list view's own filter text when the results arrive.
                swipeListView.setFilterText("");

                // The constraint is stored here so that later binds highlight it in every row.
                searchText = constraint.toString();
                searchTextLc = constraint.toString().toLowerCase(Locale.getDefault());

                // Whatever list the filtering step returned becomes the displayed rows, and the
                // list is then rebound.
                entryList = (List<NoteEntry>) results.values;
                RollNoteListAdapter.this.notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(
                    CharSequence constraint) {

                // performFiltering runs off the UI thread, so it only reads orig and builds a new
                // list.
                Filter.FilterResults oReturn = new Filter.FilterResults();
                ArrayList<NoteEntry> results = new ArrayList<NoteEntry>();
                // If orig is unset, the current rows become the full list to search.
                if (orig == null) {
                    orig = entryList;
                }
                if (constraint != null) {
                    if (orig != null && orig.size() > 0) {
                        for (final NoteEntry entry : orig) {

                            // An entry matches if any of four contains checks passes, comparing
                            // original or lower-cased text against the original or lower-cased
                            // query. For example, text "Buy Milk" and query "milk" match because
                            // "buy milk" contains "milk". The single bar operator evaluates all
                            // four checks.
                            final String constraintLc = constraint.toString().toLowerCase(Locale.getDefault());
                            final String itemTextLc = entry.getItemText().toLowerCase(Locale.getDefault());

                            if (entry.getItemText().contains(constraint.toString())
                                    | entry.getItemText().contains(constraintLc)
                                    | itemTextLc.contains(constraintLc)
                                    | itemTextLc.contains(constraint.toString())) {
                                results.add(entry);


                            }
                        }
                    }

                    // Results are set only when a constraint is given.
                    oReturn.values = results;
                }

                // An empty query returns the whole of orig, so clearing the search shows every
                // entry again.
                if (constraint.length() == 0) {
                    oReturn.values = orig;
                }

                return oReturn;
            }
        };
    }

}
