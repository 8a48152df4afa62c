package com.talriria.enterprise.activities

import android.os.Bundle

/**
 * Shows the page from the "webURL" extra (terms, privacy policy) titled by the "pageTitle" extra: the
 * module web page screen under the keys these callers use.
 */
class ICAboutCommonWebview : PatientModuleDetailsWeb() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("viewlink", intent.getStringExtra("webURL") ?: "")
        intent.putExtra("headerLabel", intent.getStringExtra("pageTitle") ?: "")
        super.onCreate(savedInstanceState)
    }
}
