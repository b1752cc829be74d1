/*
 * Makes a LinearLayout track an AppBarLayout inside a CoordinatorLayout in the opposite direction.
 * The first callback records the app bar's top as an anchor, and every change then offsets the
 * child by the app bar's distance from that anchor.
 */
package com.DaldaNex.V.X.tinyforfacebookfree.Utility.BottomBehavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class BottomBarBehaviorSimple extends CoordinatorLayout.Behavior<LinearLayout> {

    public int anchorOffset = -1;

    public BottomBarBehaviorSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull LinearLayout child, @NonNull View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull LinearLayout child, @NonNull View dependency) {
        // -1 marks an unset anchor. With a first top of 0 and a later top of -120, the translation
        // is -(-120) + 0 = 120, so the child moves down as far as the bar moved up.
        if (anchorOffset == -1) {
            anchorOffset = dependency.getTop();
        }

        int translationY = -dependency.getTop() + anchorOffset;
        child.setTranslationY(translationY);
        return true;
    }
}
