/*
 * Checks three pieces apart from the screens: how AspectRatioImageView sizes itself from its
 * drawable's shape, that DetachingRecyclerView lets go of its adapter when it is removed from the
 * window, and that Glide finds exactly one module in the manifest and uses it. The image view is
 * built from attribute sets made with Robolectric's attribute builder, so each case changes only
 * fitMode and the measure specs passed in.
 */
package com.mivorio.dev905565.app1037057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The drawable reports 200 by 100, a 2:1 width-to-height ratio, and every expected size below
     * keeps that ratio.
     */
    private static AspectRatioImageView view(Context context, AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Builds a view whose only attribute is fitMode, measures it with the given specs, and returns
     * {measuredWidth, measuredHeight}.
     */
    private static int[] measure(String fitMode, int widthSpec, int heightSpec) {
        AspectRatioImageView view = view(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fitMode).build());
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatio() {
        int exact300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int upTo1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        // An exact width of 300 with a 2:1 drawable gives height 300 / 2 = 150.
        assertEquals(150, measure("width", exact300, upTo1000)[1]);
        // An exact height of 150 gives width 150 * 2 = 300.
        assertEquals(300, measure("height", upTo1000, View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY))[0]);
        // Inside an exact 400 by 300 box, the expected size is 400 by 200, which keeps 2:1 and
        // still fits the 300 height.
        int[] both = measure("width|height", View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(400, both[0]);
        assertEquals(200, both[1]);

        // In a window, a named ancestor that is not there leaves the bounds as they are
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The view is added straight to the content, so no recycler exists above it, and the
        // expected height is still 150, the same as with fitMode width alone.
        AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width")
                .addAttribute(R.attr.parentViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(view);
        view.measure(exact300, upTo1000);
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void detachedRecyclerViewHoldsNoAdapter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
        // The adapter is set before the list is attached, and it is still there after attaching.
        list.setAdapter(adapter);
        root.addView(list);
        assertSame(adapter, list.getAdapter());

        root.removeView(list);
        // Removing the list from the window clears its adapter, so getAdapter returns null.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideLoadsTheModuleFromTheManifest() throws Exception {
        // ManifestParser reads the Glide modules declared in the app manifest.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());

        // decodeFormat is a private field of Glide, so it is read by reflection from the instance
        // Glide.get builds, which is expected to hold PREFER_ARGB_8888.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
