/*
 * A LinearLayoutManager that adds nothing and passes all three constructor arguments straight
 * through.
 */
package com.talriria.enterprise.misc

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class ScrollerLinearLayoutmanager(context: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout)
