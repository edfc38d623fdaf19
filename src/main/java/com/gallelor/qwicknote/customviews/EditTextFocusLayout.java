/*
 * A FrameLayout that remembers which descendant of its first child last took focus and gives focus
 * back to it after each layout pass. The focus listener records the view in sticky, and the layout
 * listener reads it. Once set, sticky is only replaced by another focused view inside the first
 * child and is never cleared.
 */
package com.gallelor.qwicknote.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class EditTextFocusLayout extends FrameLayout {

    public View sticky;

    public EditTextFocusLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final ViewTreeObserver vto = getViewTreeObserver();

        vto.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // Focus leaving the window reports a null new focus; sticky is kept as it was.
                if (newFocus == null)
                    return;
                View baby = getChildAt(0);
                // The first child itself never becomes sticky, only views nested inside it.
                if (newFocus == baby)
                    return;
                ViewParent p = newFocus.getParent();
                // Walks up the parent chain to see whether newFocus lies somewhere below the first
                // child.
                while (p != null) {
                    if (p == baby) {
                        sticky = newFocus;
                        return;
                    }
                    ViewParent pp = p.getParent();
                    // Stops if a parent reports itself as its own parent, so the walk cannot loop
                    // forever.
                    if (pp == p)
                        return;
                    p = pp;
                }
            }
        });

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after every layout. If focus has moved to a view outside the first child,
                // this pulls it back to sticky.
                if (sticky != null && !sticky.hasFocus())
                    sticky.requestFocus();
            }
        });
    }
}
