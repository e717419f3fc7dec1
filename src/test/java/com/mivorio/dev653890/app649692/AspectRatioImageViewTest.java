/*
 * Checks how AspectRatioImageView sizes itself from its dimensionMatch and widthRatio attributes,
 * the intrinsic size of its drawable and an ancestor named by parentViewId. Each view is built
 * from a Robolectric attribute set that points parentViewId at contentAdLayout, with a
 * ShapeDrawable of the given size. Every test measures with EXACTLY specs and compares the
 * measured width and height pair.
 */
package com.mivorio.dev653890.app649692;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * dimensionMatch takes flag names as written in XML, such as "width|height"; the view's ratio
     * comes from the drawable's intrinsic width and height.
     */
    private AspectRatioImageView view(String match, String widthRatio, int drawableWidth, int drawableHeight) {
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dimensionMatch, match)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentViewId, "@id/contentAdLayout")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // Both specs are EXACTLY, so any difference from the given size comes from the view's own
        // ratio logic.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    @Test
    public void sizesByItsFlags() {
        // both: the tighter dimension binds (300x200 around 100x100 gives 200x200)
        assertArrayEquals(new int[] { 200, 200 }, measure(view("width|height", "1.0", 100, 100), 300, 200));
        // width: the height follows the drawable's ratio, the width spec passes through
        assertArrayEquals(new int[] { 300, 150 }, measure(view("width", "1.0", 200, 100), 300, 400));
        // height: the width follows
        assertArrayEquals(new int[] { 100, 200 }, measure(view("height", "1.0", 100, 200), 300, 200));
    }

    @Test
    public void withoutASizeItMeasuresAsAnImageView() {
        AspectRatioImageView view = view("width|height", "1.0", 100, 100);
        // A ColorDrawable reports an intrinsic size of -1, so the view has no ratio and simply
        // takes the 300 by 200 specs.
        view.setImageDrawable(new ColorDrawable());
        assertArrayEquals(new int[] { 300, 200 }, measure(view, 300, 200));
    }

    @Test
    public void theNamedAncestorCapsTheSpaceByItsRatio() {
        // ancestor width 400, widthRatio 0.5, padding 20: a cap of 180 for the matched width
        FrameLayout ancestor = new FrameLayout(app);
        // The id goes on the grandparent, so the view must search past its direct parent to find
        // it.
        ancestor.setId(R.id.contentAdLayout);
        // The ancestor is never measured, so its width of 400 is known only through these layout
        // params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent);
        AspectRatioImageView view = view("width|height", "0.5", 100, 100);
        view.setPadding(10, 0, 10, 0);
        parent.addView(view);
        // The cap of 180 applies to the square content: adding 20 of horizontal padding gives a
        // width of 200, and with no vertical padding the height is 180.
        assertArrayEquals(new int[] { 200, 180 }, measure(view, 300, 300));
        // ratio 1.0 turns the cap off
        AspectRatioImageView uncapped = view("width|height", "1.0", 100, 100);
        uncapped.setPadding(10, 0, 10, 0);
        parent.addView(uncapped);
        // Without a cap the 300 spec less 20 of padding leaves 280 for the square content, so the
        // width is 300 and the height 280.
        assertArrayEquals(new int[] { 300, 280 }, measure(uncapped, 300, 300));
    }
}
