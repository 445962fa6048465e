/*
 * Robolectric tests for XTitleToolbar. Each test builds a toolbar from an attribute set and checks
 * its behaviour. The checks cover title text, appearance, colour and margins, which must land on a
 * single centred child text view. They also check the background and immersive attributes, and
 * that a top window inset becomes top padding plus extra measured height. The helpers build
 * attribute sets, find the centred title and read margins, paddings and measured heights.
 */
package com.belberex.changtan.view

import android.content.Context
import android.graphics.Color
import android.graphics.Insets
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import com.belberex.changtan.R
import com.belberex.changtan.util.StatusBarUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class XTitleToolbarTest {
    /**
     * Wraps the application in an AppCompat light theme so the AppCompat attributes can resolve
     * when the toolbar is built.
     */
    private val context: Context =
            ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light)

    /**
     * Each pair maps an attribute id to its raw XML string value; with no pairs the toolbar gets
     * an empty attribute set.
     */
    private fun toolbar(vararg attrs: Pair<Int, String>): XTitleToolbar {
        val builder = Robolectric.buildAttributeSet()
        attrs.forEach { builder.addAttribute(it.first, it.second) }
        return XTitleToolbar(context, builder.build())
    }

    private fun XTitleToolbar.centredTitle(): AppCompatTextView {
        // Scans only direct children, and asserting exactly one text view means the title text
        // never appears in two views.
        val titles = (0 until childCount).map { getChildAt(it) }.filterIsInstance<AppCompatTextView>()
        assertEquals(1, titles.size)
        return titles[0]
    }

    private fun XTitleToolbar.titleParams() = centredTitle().layoutParams as Toolbar.LayoutParams

    /**
     * The order is start, top, end, bottom, the same order that setTitleMargin takes.
     */
    private fun XTitleToolbar.margins() = titleParams().let { listOf(it.marginStart, it.topMargin, it.marginEnd, it.bottomMargin) }

    @Test
    fun titleGoesToTheOneCentredSingleLineView() {
        val toolbar = toolbar(R.attr.title to "From XML")
        val title = toolbar.centredTitle()
        assertEquals("From XML", title.text.toString())
        assertEquals(1, title.maxLines)
        assertEquals(TextUtils.TruncateAt.END, title.ellipsize)
        assertEquals(Gravity.CENTER, toolbar.titleParams().gravity)

        toolbar.setTitle("From code")
        assertEquals("From code", toolbar.centredTitle().text.toString())
        toolbar.setTitle(android.R.string.ok)
        assertEquals(context.getString(android.R.string.ok), toolbar.centredTitle().text.toString())
        // The base Toolbar title stays null, so text set through either overload reaches only the
        // centred view.
        assertNull(toolbar.title)
    }

    @Test
    fun titleLookReachesTheCentredView() {
        val toolbar = toolbar(
                R.attr.titleTextAppearance to "@style/TextAppearance.AppCompat.Display1",
                R.attr.titleTextColor to "#ff00ff00")
        // The 0.01 tolerance absorbs float rounding in the resolved pixel size.
        assertEquals(textSizeOf(R.style.TextAppearance_AppCompat_Display1), toolbar.centredTitle().textSize, 0.01f)
        assertEquals(Color.GREEN, toolbar.centredTitle().currentTextColor)

        toolbar.setTitleTextAppearance(context, R.style.TextAppearance_AppCompat_Small)
        assertEquals(textSizeOf(R.style.TextAppearance_AppCompat_Small), toolbar.centredTitle().textSize, 0.01f)
        toolbar.setTitleTextColor(Color.BLUE)
        assertEquals(Color.BLUE, toolbar.centredTitle().currentTextColor)
    }

    @Test
    fun titleMarginAttributesCombine() {
        // A single side overrides the general margin: titleMargin 16 with titleMarginStart 8 gives
        // start 8 and 16 on the other sides.
        assertEquals(listOf(8, 16, 16, 16), toolbar(
                R.attr.titleMargin to "16px", R.attr.titleMarginStart to "8px").margins())
        // titleMargins 10 replaces titleMargin 16 on every side, then titleMarginBottom 0 zeroes
        // the bottom, giving 10, 10, 10, 0.
        assertEquals(listOf(10, 10, 10, 0), toolbar(
                R.attr.titleMargin to "16px", R.attr.titleMargins to "10px",
                R.attr.titleMarginBottom to "0px").margins())
        assertEquals(listOf(3, 4, 5, 6), toolbar(
                R.attr.titleMarginStart to "3px", R.attr.titleMarginTop to "4px",
                R.attr.titleMarginEnd to "5px", R.attr.titleMarginBottom to "6px").margins())
    }

    @Test
    fun titleMarginSettersReachTheCentredView() {
        val toolbar = toolbar()
        toolbar.setTitleMargin(1, 2, 3, 4)
        assertEquals(listOf(1, 2, 3, 4), toolbar.margins())
        // Each single-side setter changes only its own side, replacing the earlier 1, 2, 3, 4 one
        // at a time.
        toolbar.setTitleMarginStart(11)
        toolbar.setTitleMarginTop(12)
        toolbar.setTitleMarginEnd(13)
        toolbar.setTitleMarginBottom(14)
        assertEquals(listOf(11, 12, 13, 14), toolbar.margins())
    }

    @Test
    fun defaultStyleAppliesWithoutAStyleAttribute() {
        // With null attributes and a zero style attribute, the margins can only come from the
        // view's default style.
        val toolbar = XTitleToolbar(context, null, 0)
        // N.Toolbar.Primary inherits Widget.AppCompat.Toolbar, whose titleMargin is 4dp.
        val margin = (4 * context.resources.displayMetrics.density).toInt()
        assertEquals(listOf(margin, margin, margin, margin), toolbar.margins())
    }

    @Test
    fun backgroundColourFromAttribute() {
        val toolbar = toolbar(R.attr.x_background to "#ff123456")
        assertEquals(0xff123456.toInt(), (toolbar.background as ColorDrawable).color)
    }

    @Test
    fun immersiveAddsTheStatusBarHeightToTheMinimumHeight() {
        val statusHeight = StatusBarUtil.getStatusHeight(context)
        // A nonzero height is required, otherwise the immersive and plain cases could not be told
        // apart.
        assertTrue(statusHeight > 0)
        val plain = toolbar().minimumHeight
        // Both cases compare against a toolbar with no attributes, and false must leave the
        // minimum height unchanged.
        assertEquals(plain + statusHeight, toolbar(R.attr.x_immersive to "true").minimumHeight)
        assertEquals(plain, toolbar(R.attr.x_immersive to "false").minimumHeight)
    }

    @Test
    fun topInsetBecomesPaddingAndHeight() {
        val toolbar = toolbar(android.R.attr.minHeight to "168px")
        // Setting 5px on every side first shows that the inset replaces all of the padding, not
        // only the top.
        toolbar.setPadding(5, 5, 5, 5)
        toolbar.onApplyWindowInsets(topInset(72))
        assertEquals(listOf(0, 72, 0, 0), toolbar.paddings())
        // The expected height is the 168px minimum plus the 72px inset, 240, under an AT_MOST
        // bound of 1000.
        assertEquals(240, toolbar.measuredHeightFor(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST)))
        // An EXACTLY spec of 50 still yields 240, so the toolbar is expected to override an exact
        // height.
        assertEquals(240, toolbar.measuredHeightFor(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY)))
    }

    @Test
    fun goneToolbarOrConsumedInsetsChangeNothing() {
        val gone = toolbar(android.R.attr.minHeight to "168px")
        gone.setPadding(5, 5, 5, 5)
        gone.visibility = View.GONE
        // A GONE toolbar must ignore the inset, keeping its 5px padding and measuring at its 168px
        // minimum under UNSPECIFIED.
        gone.onApplyWindowInsets(topInset(72))
        assertEquals(listOf(5, 5, 5, 5), gone.paddings())
        assertEquals(168, gone.measuredHeightFor(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)))

        val consumed = toolbar(android.R.attr.minHeight to "168px")
        consumed.setPadding(5, 5, 5, 5)
        // Consumed insets carry no top value, so the padding and height stay as they were set.
        consumed.onApplyWindowInsets(WindowInsets.CONSUMED)
        assertEquals(listOf(5, 5, 5, 5), consumed.paddings())
        assertEquals(168, consumed.measuredHeightFor(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)))
    }

    /**
     * Reads the style's textSize as a pixel dimension, falling back to 0 when it is absent, and
     * recycles the TypedArray before returning.
     */
    private fun textSizeOf(style: Int) = context.obtainStyledAttributes(style, intArrayOf(android.R.attr.textSize))
            .run { getDimension(0, 0f).also { recycle() } }

    /**
     * Only the top system window inset is nonzero.
     */
    private fun topInset(top: Int) =
            WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, top, 0, 0)).build()

    private fun View.paddings() = listOf(paddingLeft, paddingTop, paddingRight, paddingBottom)

    /**
     * The width is pinned to an exact 1080, so only the height spec varies between calls.
     */
    private fun View.measuredHeightFor(heightSpec: Int): Int {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), heightSpec)
        return measuredHeight
    }
}
