/*
 * Robolectric tests that check three things: how AspectRatioImageView sizes itself from its
 * attributes and an ancestor's width, that the screen's list drops its adapter when it is
 * detached, and that Glide applies the configuration module declared in the manifest. The two
 * helpers build a view holding a 200x100 drawable and measure it. Each test builds its own
 * activity and shares no state with the others.
 */
package com.garvano.ramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** AspectRatioImageView, DetachingRecyclerView and GlideConfiguration. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * The parentId and widthRatio attributes are added together, and only when parentId is
     * non-null. The drawable's 2:1 shape makes each expected height half the content width.
     */
    private static AspectRatioImageView image(String option, String parentId, String widthRatio) {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.option, option);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // Both specs are AT_MOST, so the view may pick any size up to the limits. The result is
        // {measuredWidth, measuredHeight}.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewMeasuresAsItsOptionAndAncestorSay() {
        // Option 3 is expected to fill the 300 available width and take 150 (300 × 100 / 200) as
        // height.
        assertEquals(300, measure(image("3", null, null), 300, 300)[0]);
        assertEquals(150, measure(image("3", null, null), 300, 300)[1]);
        AspectRatioImageView byWidth = image("1", null, null);
        // With an exact 300 width, the 2:1 drawable gives 300 / 2 = 150.
        byWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(900, MeasureSpec.AT_MOST));
        assertEquals(150, byWidth.getMeasuredHeight());

        // A 1000-wide ancestor with widthRatio 0.5 caps the width at 500 less the padding (20).
        AspectRatioImageView capped = image("1", "@id/recycler", "0.5");
        capped.setPadding(10, 0, 10, 0);
        FrameLayout ancestor = new FrameLayout(capped.getContext());
        // This id matches the parentId attribute, so this FrameLayout is the ancestor the view
        // looks up.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        ancestor.addView(capped);
        capped.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(900, MeasureSpec.AT_MOST));
        // The cap leaves 500 − 20 = 480 content width, overriding the exact 800 spec. Half of 480
        // is 240, and there is no vertical padding to add.
        assertEquals(240, capped.getMeasuredHeight());
    }

    @Test
    public void screenListDropsItsAdapterWhenItLeavesTheWindow() {
        Host host = new Host();
        Audio525168 screen = Robolectric.buildActivity(Audio525168.class).setup().get();
        host.run();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(DetachingRecyclerView.class, list.getClass());
        // The adapter is checked as set first, so the null check after the removal shows the
        // detach cleared it.
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleInTheManifest() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The private field is read by reflection. ARGB_8888 is expected only if the
        // manifest-declared module ran.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
