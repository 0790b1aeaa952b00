package com.garlevel.matrood;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private AspectRatioImageView fromAttributes(String adjust) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/home_banner")
                .addAttribute(R.attr.adjust, adjust)
                .build();
        return new AspectRatioImageView(activity, attrs);
    }

    @Test
    public void homeBannerKeepsItsRatioWithinAQuarterOfTheHomeHeight() {
        FrameLayout parent = new FrameLayout(activity);
        LayoutInflater.from(activity).inflate(R.layout.home, parent, true);
        View banner = parent.findViewById(R.id.home_banner);

        // The first pass measures the home layout; the second one limits the banner by it.
        measure(parent, 800, 800);
        measure(parent, 800, 800);

        // 200x100 art: the width alone would give 800x400, the 200 px cap gives 400x200.
        assertEquals(400, banner.getMeasuredWidth());
        assertEquals(200, banner.getMeasuredHeight());
    }

    @Test
    public void heightFollowsTheWidth() {
        AspectRatioImageView view = fromAttributes("width");
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsTheHeight() {
        AspectRatioImageView view = fromAttributes("height");
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));

        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }
}
