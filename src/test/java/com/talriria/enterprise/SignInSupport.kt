package com.talriria.enterprise

import android.app.Activity
import android.view.View
import android.widget.EditText

/** Steps shared by the sign-in, dashboard, settings and app-lock tests. */
abstract class SignInSupport : AppTest() {
    val pinBoxes = listOf(R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4)

    /** Opens the screen the app just asked for, with the intent (and extras) the app built. */
    inline fun <reified T : Activity> open(): T = launch<T>(started<T>())

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    fun Activity.enterPin(pin: String) {
        pinBoxes.forEachIndexed { i, id -> type(id, pin.getOrNull(i)?.toString() ?: "") }
        click(R.id.submitNumberButton)
    }

    fun Activity.pinTyped() = pinBoxes.joinToString("") { text(it) }
}
