package com.talriria.enterprise.utils

import android.content.Context
import android.graphics.Typeface

object FontOverider {

    /**
     * Replaces the static Typeface field named staticTypefaceFieldName (for example "DEFAULT")
     * with the font read from the assets.
     */
    fun setDefaultFont(context: Context, staticTypefaceFieldName: String, assetPath: String) {
        val typeface = Typeface.createFromAsset(context.assets, assetPath)
        val field = Typeface::class.java.getDeclaredField(staticTypefaceFieldName)
        field.isAccessible = true
        field.set(null, typeface)
    }
}
