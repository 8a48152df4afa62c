/*
 * Copies the private/public radio choice into a shared Ref.IntRef (1 private, 0 public), so the
 * code holding that Ref can read the latest choice.
 */
package com.talriria.enterprise.activities

import android.widget.RadioGroup

import com.talriria.enterprise.R

import kotlin.jvm.internal.Ref

internal class PrivacyRadioListener(private val privacyRgroup: Ref.ObjectRef<RadioGroup?>, private val isPrivate: Ref.IntRef) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {

        // Reads the checked id from the referenced group, not from checkedId; any other id leaves
        // isPrivate unchanged.
        val selectedId = privacyRgroup.element!!.getCheckedRadioButtonId()

        if (selectedId == R.id.privateRButton) {

            isPrivate.element = 1

        } else if (selectedId == R.id.publicRButton) {

            isPrivate.element = 0
        }

    }

}
