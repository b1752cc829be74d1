/*
 * Checks that BottomBarBehaviorSimple, attached to a bar inside a CoordinatorLayout, translates
 * the bar as the app bar it depends on is offset. It lays out a 400x800 parent holding a 100-pixel
 * app bar and a 50-pixel bar. After each app bar move it has the parent notify the dependent
 * views.
 */
package com.DaldaNex.V.X.tinyforfacebookfree;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.DaldaNex.V.X.tinyforfacebookfree.Utility.BottomBehavior.BottomBarBehaviorSimple;
import com.google.android.material.appbar.AppBarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BottomBarBehaviorSimpleTest {

    @Test
    public void barMovesDownAsTheAppBarMovesUp() {
        // The theme wrapper supplies the theme attributes the material views need when they are
        // constructed.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        CoordinatorLayout parent = new CoordinatorLayout(context);
        AppBarLayout appBar = new AppBarLayout(context);
        parent.addView(appBar, new CoordinatorLayout.LayoutParams(-1, 100));
        LinearLayout bar = new LinearLayout(context);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(-1, 50);
        params.setBehavior(new BottomBarBehaviorSimple(context, null));
        bar.setLayoutParams(params);
        parent.addView(bar);
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 800);
        // Each pair holds an offset delta and the expected translation. offsetTopAndBottom is
        // relative, so the app bar's total offset runs -10, -40, -80 and back to -10. Over those
        // steps the bar's translation runs 0, 30, 70 and back to 0.
        int[][] moves = {{-10, 0}, {-30, 30}, {-40, 70}, {70, 0}};
        for (int[] move : moves) {
            appBar.offsetTopAndBottom(move[0]);
            // Makes the parent call the behavior's dependent-view callback for the app bar, as a
            // real scroll would.
            parent.dispatchDependentViewsChanged(appBar);
            assertEquals(move[1], bar.getTranslationY(), 0f);
        }
    }
}
