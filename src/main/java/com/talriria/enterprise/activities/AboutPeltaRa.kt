package com.talriria.enterprise.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.Apiclient
import com.talriria.enterprise.base.BaseActivity
import java.util.Calendar

class AboutPeltaRa : BaseActivity() {
    var backImageView: ImageView? = null
    var privacy: RelativeLayout? = null
    var terms: RelativeLayout? = null

    var versionTextView: TextView? = null
    var copyRightTextView: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about)

        // These lookups run after setContentView, and the later !! uses throw if the layout lacks
        // any of these ids.
        backImageView = findViewById(R.id.backImageView)
        privacy = findViewById(R.id.privacy)
        terms = findViewById(R.id.terms)
        versionTextView = findViewById(R.id.versionTextView)
        copyRightTextView =findViewById(R.id.copyRightTextView)


        // A failed package lookup is only printed, which leaves the version text as the layout
        // defines it.
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val version = packageInfo.versionName
            versionTextView!!.text = ("Version $version")

        } catch (e: Exception) {
            println(e)
        }

        val date = Calendar.getInstance().get(Calendar.YEAR)
        copyRightTextView!!.text = (" Copyright \u00a9 $date Northwind Health, Co.\nAll rights reserved.");

        backImageView!!.setOnClickListener { onBackPressed() }
        terms!!.setOnClickListener {
            // The path is appended directly, so BASE_URL must end with a slash to form a valid
            // URL.
            val url = Apiclient.BASE_URL + "static/terms.php"
            val intent = Intent(applicationContext, ICAboutCommonWebview::class.java)
            intent.putExtra("webURL", "$url")
            intent.putExtra("pageTitle", "Terms and Conditions")
            startActivity(intent)
        }
        privacy!!.setOnClickListener {
            val url = Apiclient.BASE_URL + "static/policy.php"
            val intent = Intent(applicationContext, ICAboutCommonWebview::class.java)
            intent.putExtra("webURL", "$url")
            intent.putExtra("pageTitle", "Privacy Policy")
            startActivity(intent)
        }
    }
}
