package animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

/**
 * Plays the screens' view animations: YoYo techniques and circular hides and reveals.
 */
public class AnimationHelper {

    public AnimationHelper(Context context) {
    }

    /**
     * A toolbar without a title has no title view, so a null view is skipped.
     */
    public void playAnimation(View view, Techniques technique, int duration) {
        if (view != null) {
            YoYo.with(technique).duration(duration).playOn(view);
        }
    }

    /**
     * Hides view in a circle centred at (width / xDivider, height / yDivider) of center.
     */
    public void hideView(View view, View center, int duration, double xDivider, double yDivider) {
        Animator animator = circle(view, center, xDivider, yDivider, false);
        if (animator == null) {
            view.setVisibility(View.INVISIBLE);
            return;
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        animator.setDuration(duration).start();
    }

    /**
     * Shows view in a circle growing from (width / xDivider, height / yDivider) of center.
     */
    public void revealView(View view, View center, int duration, double xDivider, double yDivider) {
        Animator animator = circle(view, center, xDivider, yDivider, true);
        view.setVisibility(View.VISIBLE);
        if (animator != null) {
            animator.setDuration(duration).start();
        }
    }

    /**
     * The circular animator, or null where none can run: before Lollipop or on a detached view.
     */
    private static Animator circle(View view, View center, double xDivider, double yDivider, boolean reveal) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !view.isAttachedToWindow()) {
            return null;
        }
        int centerX = (int) (center.getWidth() / xDivider);
        int centerY = (int) (center.getHeight() / yDivider);
        float radius = (float) Math.hypot(view.getWidth(), view.getHeight());
        return ViewAnimationUtils.createCircularReveal(view, centerX, centerY,
                reveal ? 0 : radius, reveal ? radius : 0);
    }
}
