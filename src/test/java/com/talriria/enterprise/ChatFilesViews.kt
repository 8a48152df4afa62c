package com.talriria.enterprise

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The views under root with that id. */
fun View.all(id: Int): List<View> =
    (if (this.id == id) listOf(this) else listOf()) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(id) } } ?: listOf())

/** Texts of the shown TextViews under this view. */
fun View.texts(): List<String> = if (visibility != View.VISIBLE) listOf() else if (this is TextView) listOf(text.toString())
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).texts() } } ?: listOf()

/** The innermost row (a view with id rowId) that shows this text. */
fun View.row(text: String, rowId: Int = R.id.maincontainer): View = all(rowId).last { text in it.texts() }
