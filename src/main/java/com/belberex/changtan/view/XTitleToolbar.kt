/*
 * A Toolbar that draws its title in its own single-line, centred text view and can reach up under
 * a translucent status bar. The primary constructor creates that view and then reads two attribute
 * sets, the custom XTitleToolbar set and the standard Toolbar set, to get the background, title
 * style, margins, text and base height. Each title override forwards to the superclass and then
 * mirrors the change onto the centred view, creating the view first if it does not exist.
 * onApplyWindowInsets stores the top system inset, and onMeasure adds it to the base height, so a
 * layout pass after the insets arrive makes the bar taller by the status bar height.
 */
package com.belberex.changtan.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.support.annotation.StringRes
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.TintTypedArray
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.WindowInsets

import com.belberex.changtan.R
import com.belberex.changtan.util.StatusBarUtil

/**
 * 支持透明状态栏的Toolbar，并且自定义了居中布局的标题。需要状态栏背景色与Toolbar一致，可以使用透明状态栏.
 */
class XTitleToolbar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr:Int): Toolbar(context,attrs,defStyleAttr){
    /**
     * Top system window inset from the last unconsumed insets; it is 0 until onApplyWindowInsets
     * runs.
     */
    private var mSystemInsetTop = 0
    /**
     * Bar height without the inset, taken from android:minHeight; it stays 0 if that attribute is
     * absent.
     */
    private var originalHeight: Int = 0
    /**
     * The centred title view, created lazily by ensureTitleTextView and used in place of the
     * superclass title.
     */
    private var titleTextView: AppCompatTextView? = null

    /**
     * Runs as part of the primary constructor, so all three constructors reach it; innerInit needs
     * the title view to exist because it reads and edits its layout params.
     */
    init {
        ensureTitleTextView()
        titleTextView!!.setSingleLine()
        titleTextView!!.ellipsize = TextUtils.TruncateAt.END
        System.out.println("constructor 33333")
        innerInit(attrs,defStyleAttr)
    }

    /**
     * Adds the view only once; each title override calls this before using titleTextView, so the
     * view exists whenever one of them runs.
     */
    private fun ensureTitleTextView() {
        if (titleTextView == null) {
            titleTextView = AppCompatTextView(context)
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER
            addView(titleTextView, params)
        }
    }

    constructor(context: Context): this(context,null){
        System.out.println("constructor 1111")
    }
    /**
     * Passing toolbarStyle makes the theme's toolbar style apply when the view is inflated with
     * attributes.
     */
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs,R.attr.toolbarStyle){
        System.out.println("constructor 22222")
    }
    @SuppressLint("RestrictedApi")
    private fun innerInit(attrs: AttributeSet?, defStyleAttr: Int){
        ensureTitleTextView()
        // 解析自定义属性
        val xTitleTypedArray = TintTypedArray.obtainStyledAttributes(
                context, attrs, R.styleable.XTitleToolbar,
                defStyleAttr, R.style.N_Toolbar_Primary)
        // 解析背景色
        if (xTitleTypedArray.hasValue(R.styleable.XTitleToolbar_x_background)) {
            // White is only a fallback; hasValue has already confirmed that the attribute is set.
            setBackgroundColor(xTitleTypedArray.getColor(R.styleable.XTitleToolbar_x_background, Color.WHITE))
        }

        // 解析是否设置布局延伸到状态栏
        if (xTitleTypedArray.hasValue(R.styleable.XTitleToolbar_x_immersive) && xTitleTypedArray.getBoolean(R.styleable.XTitleToolbar_x_immersive, false)) {
            // Only minimumHeight is raised here; the measured height in onMeasure comes from
            // originalHeight and the inset instead.
            val statusHeight = StatusBarUtil.getStatusHeight(context)
            // 设置布局延伸到状态栏
            minimumHeight = minimumHeight + statusHeight
        }

        // 解析完成，释放资源
        xTitleTypedArray.recycle()

        val typedArray = TintTypedArray.obtainStyledAttributes(
                context, attrs, R.styleable.Toolbar,
                defStyleAttr, R.style.N_Toolbar_Primary)

        // 解析文本外观
        val titleTextAppearance = typedArray.getResourceId(
                R.styleable.Toolbar_titleTextAppearance, 0)
        // A resource id of 0 means no appearance was given, so the default text style is kept.
        if (titleTextAppearance != 0) {
            setTitleTextAppearance(context, titleTextAppearance)
        }

        //解析覆盖颜色值
        if (typedArray.hasValue(R.styleable.Toolbar_titleTextColor)) {
            setTitleTextColor(typedArray.getColor(R.styleable.Toolbar_titleTextColor, Color.BLACK))
        }

        // 解析标题外边距
        // 先读取titleMargin，若定义了titleMargins则以其为准；各方向的边距如有定义则覆盖该值
        var titleMargin = typedArray.getDimensionPixelOffset(R.styleable.Toolbar_titleMargin, 0)
        // The per-side values read below override this shared margin. For example, titleMargin=16
        // and titleMarginStart=8 give start 8 and top, end and bottom 16.
        if (typedArray.hasValue(R.styleable.Toolbar_titleMargins)) {
            titleMargin = typedArray.getDimensionPixelOffset(R.styleable.Toolbar_titleMargins, titleMargin)
        }
        var marginLeft = titleMargin
        var marginRight = titleMargin
        var marginTop = titleMargin
        var marginBottom = titleMargin
        // -1 means unset; an explicit 0 still counts and overrides the shared margin.
        val marginStartValue = typedArray.getDimensionPixelOffset(R.styleable.Toolbar_titleMarginStart, -1)
        if (marginStartValue >= 0) {
            marginLeft = marginStartValue
        }
        val marginEndValue = typedArray.getDimensionPixelOffset(R.styleable.Toolbar_titleMarginEnd, -1)
        if (marginEndValue >= 0) {
            marginRight = marginEndValue
        }
        val marginTopValue = typedArray.getDimensionPixelOffset(R.styleable.Toolbar_titleMarginTop, -1)
        if (marginTopValue >= 0) {
            marginTop = marginTopValue
        }
        val marginBottomValue = typedArray.getDimensionPixelOffset(R.styleable.Toolbar_titleMarginBottom, -1)
        if (marginBottomValue >= 0) {
            marginBottom = marginBottomValue
        }

        val titleTextView = this.titleTextView
        // The cast holds because ensureTitleTextView added the view with Toolbar.LayoutParams.
        val params = titleTextView!!.layoutParams as LayoutParams
        params.gravity = Gravity.CENTER
        // API 17（Android 4.2）起支持marginStart/marginEnd
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = marginLeft
        } else {
            params.leftMargin = marginLeft
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginEnd = marginRight
        } else {
            params.rightMargin = marginRight
        }
        params.topMargin = marginTop
        params.bottomMargin = marginBottom
        // Assigning the params back makes the view apply the new margins.
        titleTextView.layoutParams = params
        if (typedArray.hasValue(R.styleable.Toolbar_title)) {
            setTitle(typedArray.getText(R.styleable.Toolbar_title))
        }
        if (typedArray.hasValue(R.styleable.Toolbar_android_minHeight)) {
            originalHeight = typedArray.getDimensionPixelSize(R.styleable.Toolbar_android_minHeight, 0)
        }
        typedArray.recycle()

    }

    // 高度固定为原始高度加上状态栏的顶部内边距
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Forces an exact height and ignores the parent's height spec. For example, a base height
        // of 168px with a 72px inset always measures 240px; with no minHeight the bar is only as
        // tall as the inset.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(originalHeight + mSystemInsetTop, View.MeasureSpec.EXACTLY))
    }

    override fun setTitle(@StringRes resId: Int) {
        ensureTitleTextView()
        titleTextView!!.setText(resId)
    }
    override fun setTitle(title: CharSequence?) {
        ensureTitleTextView()
        titleTextView!!.text = title
    }

    /**
     * The superclass gets the margins too, so its own state stays in step with the centred view.
     */
    override fun setTitleMargin(start: Int, top: Int, end: Int, bottom: Int) {
        super.setTitleMargin(start, top, end, bottom)
        ensureTitleTextView()
        val titleTextView = this.titleTextView
        val params = titleTextView!!.layoutParams as LayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = start
        } else {
            params.leftMargin = start
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginEnd = end
        } else {
            params.rightMargin = end
        }
        params.topMargin = top
        params.bottomMargin = bottom
        titleTextView.layoutParams = params
    }

    /**
     * The superclass styles its own title, and the same appearance is then copied onto the centred
     * view.
     */
    override fun setTitleTextAppearance(context: Context?, resId: Int) {
        super.setTitleTextAppearance(context, resId)
        ensureTitleTextView()
        titleTextView!!.setTextAppearance(context,resId)
    }


 /**
  * Only the top margin changes; the other three keep their current values.
  */
 override fun setTitleMarginTop(margin: Int) {
    super.setTitleMarginTop(margin)
    ensureTitleTextView()
    val titleTextView = this.titleTextView
    val params = titleTextView!!.layoutParams as LayoutParams
    params.topMargin = margin
    titleTextView.layoutParams = params
  }
   override fun setTitleMarginBottom(margin: Int) {
    super.setTitleMarginBottom(margin)
    ensureTitleTextView()
    val titleTextView = this.titleTextView
    val params = titleTextView!!.layoutParams as LayoutParams
    params.bottomMargin = margin
    titleTextView.layoutParams = params
  }
   /**
    * On API 17 and later, end is written as marginEnd so it follows layout direction; older
    * versions fall back to the right margin.
    */
   override fun setTitleMarginEnd(margin: Int) {
    super.setTitleMarginEnd(margin)
    ensureTitleTextView()
    val titleTextView = this.titleTextView
    val params = titleTextView!!.layoutParams as LayoutParams
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      params.marginEnd = margin
    } else {
      params.rightMargin = margin
    }
    titleTextView.layoutParams = params
  }
    override fun setTitleMarginStart(margin: Int) {
    super.setTitleMarginStart(margin)
    ensureTitleTextView()
    val titleTextView = this.titleTextView
    val params = titleTextView!!.layoutParams as LayoutParams
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      params.marginStart = margin
    } else {
      params.leftMargin = margin
    }
    titleTextView.layoutParams = params
  }

    /**
     * The colour goes to both the superclass and the centred view.
     */
    override fun setTitleTextColor(color: Int) {
        super.setTitleTextColor(color)
        ensureTitleTextView()
        titleTextView!!.setTextColor(color)

    }

    /**
     * A gone bar or insets that are already consumed leave the stored inset unchanged and are
     * passed on as they are.
     */
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        if (visibility == View.GONE || insets.isConsumed) {
            return insets
        }

        mSystemInsetTop = insets.systemWindowInsetTop
        // Pushes the content below the status bar. This also sets left, right and bottom padding
        // to 0.
        setPadding(0, mSystemInsetTop, 0, 0)
        // Consuming the system insets keeps views later in dispatch from applying the same status
        // bar offset again.
        val consumedInsets = insets.consumeSystemWindowInsets()
        // A new layout pass makes onMeasure run again with the updated inset.
        requestLayout()

        return consumedInsets
    }
}
