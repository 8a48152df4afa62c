/*
 * Turns a received broadcast into a launch of ICEVideoIncomingCallActivity. It copies the access
 * token, room name, user key, image, name and user type from the broadcast's extras into a new
 * intent, and starts that intent in a new task.
 */
package com.talriria.enterprise.reciever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class IncomingCallReciever : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {

        Log.d(
            "RecievedData_AB",
            "Message data payload: " + intent!!.extras
        )


        var callIntent = Intent()
        // The target is named by package and class strings, so renaming the activity causes no
        // compile error but makes startActivity fail at run time.
        callIntent.setClassName("com.talriria.enterprise", "com.talriria.enterprise.activities.ICEVideoIncomingCallActivity")
        // extras!! throws when the intent carries no extras. A missing key becomes the string
        // "null" rather than failing.
        var atoken = intent.extras!!.get("accesstoken").toString()
        var rname = intent.extras!!.get("roomname").toString()
        var ukey = intent.extras!!.get("userkey").toString()
        var prof = intent.extras!!.get("userImg").toString()
        var uname = intent.extras!!.get("name").toString()
        var utype = intent.extras!!.get("usertype").toString()

        callIntent.putExtra("accesstoken", atoken)
        callIntent.putExtra("roomname", "" + rname)
        callIntent.putExtra("userkey", "" + ukey)
        callIntent.putExtra("userImg", "" + prof)
        callIntent.putExtra("name", "" + uname)
        callIntent.putExtra("usertype", "" + utype)

        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context!!.startActivity(callIntent)
    }

}
