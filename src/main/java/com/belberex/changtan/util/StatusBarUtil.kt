/*
 * Looks up the platform status_bar_height dimension by name at runtime and returns its pixel size,
 * or 0 when no such resource id exists.
 */
package com.belberex.changtan.util

import android.content.Context

/**
 * 状态栏相关工具.
 */
object StatusBarUtil {

    /**
     * 状态栏高度（像素），取自系统的 status_bar_height 尺寸资源；系统未定义时为 0.
     */
    @JvmStatic
    fun getStatusHeight(context: Context): Int {
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
    }
}
