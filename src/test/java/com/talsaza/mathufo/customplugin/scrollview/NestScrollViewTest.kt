/*
 * Checks NestScrollViewManager's prop and commands, and how NestScrollViewLayout splits vertical
 * scrolling between an outer ScrollView and the inner NestScrollView. Views are laid out by hand
 * through place, so every size is an exact pixel value. The inner view scrolls over 3000 of
 * content. In nested, the layout puts 800 above the inner view inside a 1600-tall outer
 * ScrollView, so the outer view has 2400 - 1600 = 800 of travel. The nested tests feed pre-scroll,
 * scroll and pre-fling dispatches from the inner view and read the outer scrollY.
 */
package com.talsaza.mathufo.customplugin.scrollview

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ScrollView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.RetryableMountingLayerException
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.talsaza.mathufo.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NestScrollViewTest {
    @get:Rule val host = Host()
    /**
     * Lazy, so the activity and the themed context are built only after the Host rule has prepared
     * host.context.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val themed by lazy { ThemedReactContext(host.context, activity) }
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val manager by lazy { host.viewManager<NestScrollViewManager>("NestScrollView") }

    /**
     * Lays the view out from x 0 to 1000 with the given top and height, without a measure pass.
     */
    private fun View.place(top: Int, height: Int) = apply { layout(0, top, 1000, top + height) }

    /** A NestScrollView 1000 tall (1600 in the layout) with 3000 of content, nested scrolling as the prop sets it. */
    private fun scrollView(height: Int = 1000): NestScrollView = manager.createViewInstance(themed).apply {
        // The prop goes through updateProperties, as a React update would, so the manager's setter
        // is what turns nested scrolling on.
        manager.updateProperties(this, ReactStylesDiffMap(JavaOnlyMap.of("nestedScrollEnabled", true)))
        addView(View(themed))
        place(0, height)
        // 3000 of content over a viewport of the given height leaves 3000 - height of scroll
        // range.
        getChildAt(0).place(0, 3000)
    }

    @Test fun scrollViewTakesPropAndCommands() {
        DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(themed) // the host's part: dp to px for scrollTo
        val view = scrollView()
        assertTrue(view.isNestedScrollingEnabled)
        // The arguments are x, y and animated. An unanimated scroll lands at once, while the
        // animated scroll to 1200 needs the looper advanced first. At Robolectric's default
        // density of 1, dp and px match.
        manager.receiveCommand(view, "scrollTo", JavaOnlyArray.of(0.0, 500.0, false))
        assertEquals(500, view.scrollY)
        manager.receiveCommand(view, "scrollTo", JavaOnlyArray.of(0.0, 1200.0, true))
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(1200, view.scrollY)
        view.setPadding(0, 0, 0, 40)
        manager.receiveCommand(view, "scrollToEnd", JavaOnlyArray.of(false))
        // The end is the content height minus the view height less its bottom padding: 3000 -
        // (1000 - 40) = 2040.
        assertEquals(3000 - (1000 - 40), view.scrollY)
        // flashScrollIndicators shows up only as an invalidation. So the view is attached and
        // flushed first and the flag is cleared, leaving only the command itself to set it.
        activity.setContentView(view)
        looper.idle()
        shadowOf(view).clearWasInvalidated()
        manager.receiveCommand(view, "flashScrollIndicators", JavaOnlyArray())
        looper.idle()
        assertTrue(shadowOf(view).wasInvalidated())
    }

    /**
     * With no child there is no end to scroll to, so the manager throws
     * RetryableMountingLayerException instead of scrolling.
     */
    @Test(expected = RetryableMountingLayerException::class) fun scrollToEndWithoutChildIsRetried() {
        manager.receiveCommand(manager.createViewInstance(themed), "scrollToEnd", JavaOnlyArray.of(false))
    }

    /** An outer ScrollView 1600 tall over a NestScrollViewLayout 2400 tall: 800 above, the inner NestScrollView below. */
    private fun nested(): Pair<ScrollView, NestScrollView> {
        val outer = ScrollView(themed)
        val layout = host.viewManager<NestScrollViewLayoutManager>("NestScrollViewLayout").createViewInstance(themed)
        val inner = scrollView(1600)
        outer.addView(layout)
        layout.addView(View(themed))
        layout.addView(inner)
        outer.place(0, 1600)
        layout.place(0, 2400)
        layout.getChildAt(0).place(0, 800)
        inner.place(800, 1600)
        inner.getChildAt(0).place(0, 3000)
        // Starting a nested scroll needs an ancestor that accepts it. Every nested test relies on
        // NestScrollViewLayout doing so.
        assertTrue(inner.startNestedScroll(View.SCROLL_AXIS_VERTICAL))
        return outer to inner
    }

    /**
     * Returns the consumed array, in which the parent records how much x and y it took.
     */
    private fun NestScrollView.preScroll(dy: Int) = IntArray(2).also { dispatchNestedPreScroll(0, dy, it, null) }

    @Test fun layoutScrollsOuterViewFirstAndTakesOnlyUpwardLeftover() {
        val (outer, inner) = nested()
        // A downward scroll of 250 goes to the outer view first. With 800 of travel left, the
        // outer view consumes all 250.
        assertArrayEquals(intArrayOf(0, 250), inner.preScroll(250))
        assertEquals(250, outer.scrollY)
        // Leftover after the inner view: -100, toward the top, brings the outer view back from 250
        // to 150. The +100 leftover leaves it at 150.
        inner.dispatchNestedScroll(0, 0, 0, -100, null)
        assertEquals(150, outer.scrollY)
        inner.dispatchNestedScroll(0, 0, 0, 100, null)
        assertEquals(150, outer.scrollY)
    }

    @Test fun preScrollConsumesOnlyWhatOuterViewHasLeft() {
        val (outer, inner) = nested()
        outer.scrollTo(0, 700)
        // At 700 the outer view has only 100 of its 800 left, so it takes 100 of the 250 and the
        // inner view keeps the rest. At 800 it takes nothing.
        assertArrayEquals(intArrayOf(0, 100), inner.preScroll(250))
        assertEquals(800, outer.scrollY)
        assertArrayEquals(intArrayOf(0, 0), inner.preScroll(250))
        // A negative pre-scroll is not consumed here; in the previous test, upward movement
        // reaches the outer view only as leftover through dispatchNestedScroll.
        assertArrayEquals(intArrayOf(0, 0), inner.preScroll(-50))
        assertEquals(800, outer.scrollY)
    }

    @Test fun flingBeforeOuterBottomTakesOuterViewThereWithoutItsScroller() {
        val (outer, inner) = nested()
        // Where the platform hides ScrollView's scroller from reflection, the layout has none.
        NestScrollViewLayout::class.java.getDeclaredField("parentScroller").apply { isAccessible = true }.set(outer.getChildAt(0), null)
        outer.scrollTo(0, 300)
        // A fling starting above the outer bottom, at 300 of 800, still has to carry the outer
        // view all the way to 800, even with parentScroller cleared.
        inner.dispatchNestedPreFling(0f, 5000f)
        // Two seconds of looper time let the movement complete before scrollY is read.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(800, outer.scrollY)
    }
}
