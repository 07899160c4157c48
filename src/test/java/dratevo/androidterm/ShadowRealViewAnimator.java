package dratevo.androidterm;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host's part: Robolectric's own ViewAnimator shadow keeps the shown child apart from Android's code, so
 * showNext and removeView skip TermViewFlipper; with this empty shadow Android's ViewAnimator code runs.
 */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
