/*
 * Checks, under Robolectric, how AspectRatioImageView sizes itself around a 100x50 image, a 2:1
 * ratio. Each case builds a fresh view through measure, with an exact width and an at-most height,
 * and asserts the sides the view picks for its mode and for an optional cap from an ancestor.
 */
package com.pelvolio.rayvannytetema;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with the attributes, showing a 100x50 image, measured in a width x height box. */
    private AspectRatioImageView measure(String mode, String heightRatio, int width, int height) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        // With a height ratio the view also gets ratioTarget set to audioRoot, the id given to its
        // parent below.
        if (heightRatio != null) {
            attributes.addAttribute(R.attr.heightRatio, heightRatio).addAttribute(R.attr.ratioTarget, "@id/audioRoot");
        }
        AttributeSet set = attributes.build();
        FrameLayout root = new FrameLayout(activity);
        root.setId(R.id.audioRoot);
        root.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        root.addView(view);
        // Width is EXACTLY the box width and height is AT_MOST the box height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void oneSideFollowsTheOther() {
        // 200 wide at 2:1 gives 100 high; below, 60 high gives 120 wide.
        AspectRatioImageView heightFromWidth = measure("heightFromWidth", null, 200, 1000);
        assertEquals(100, heightFromWidth.getMeasuredHeight());
        AspectRatioImageView widthFromHeight = measure("widthFromHeight", null, 1000, 60);
        assertEquals(120, widthFromHeight.getMeasuredWidth());
    }

    @Test
    public void bothFitTheImageInsideTheBox() {
        // Inside 300x300 the width bounds the image, so 300 wide gives 150 high.
        AspectRatioImageView fit = measure("heightFromWidth|widthFromHeight", null, 300, 300);
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheSize() {
        // A ratio of 0.2 against the 300-pixel box caps the height at 60, and the width follows at
        // 120.
        AspectRatioImageView capped = measure("heightFromWidth|widthFromHeight", "0.2", 300, 300);
        assertEquals(60, capped.getMeasuredHeight());
        assertEquals(120, capped.getMeasuredWidth());

        // no ancestor has the id: the walk ends at the window's root and nothing caps the size
        AspectRatioImageView uncapped = measure("heightFromWidth|widthFromHeight", "0.2", 300, 300);
        View root = (View) uncapped.getParent();
        // Clearing the id leaves no view for ratioTarget, so remeasuring gives the uncapped 150.
        root.setId(View.NO_ID);
        activity.setContentView(root);
        uncapped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(150, uncapped.getMeasuredHeight());
    }
}
