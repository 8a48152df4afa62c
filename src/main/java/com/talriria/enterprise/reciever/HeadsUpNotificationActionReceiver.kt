/*
 * Handles the accept and reject buttons of a call notification. onReceive stores the application
 * object, reads the action string and the FCM RemoteMessage from the intent extras, and hands them
 * to performClickAction. It then collapses the notification shade. performClickAction clears the
 * call notifications and calls playStopRingtone. It then takes the room name, user type and
 * participation key from the message data and sends a call status through peocessVideoCallApi.
 * That request picks the orguser or the user endpoint. Only an accepted call, after a successful
 * response, opens VideoChatActivity with the message's call data.
 */
package com.talriria.enterprise.reciever

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.Log

import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.talriria.enterprise.activities.VideoChatActivity
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.utils.Constants

import retrofit2.Response

class HeadsUpNotificationActionReceiver : BroadcastReceiver() {

    /**
     * Set at the start of onReceive. performClickAction and performClickActionNew both read it, so
     * calling either one on an instance before onReceive throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var appref: PeltaRaXApplication

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(
            "Reciever_HeadUp",
            "Message data payload: " + intent!!.extras
        )

        //get application instance
        appref=context!!.applicationContext as PeltaRaXApplication

        /*
        * check if intent contain data and  call respective method.
        * Based on intent data future task are performed.
        *
        * action - accept/reject
        * data -  FCM remote message data
        *
        * */

        if (intent.extras != null) {
            //get messageType and data from intent.
            val action = intent.getStringExtra(Constants.CALL_RESPONSE_ACTION_KEY)
            var data = intent.getParcelableExtra<Parcelable>(Constants.FCM_DATA_KEY)

            // getParcelableExtra returns null when the key is absent. The cast then throws, as it
            // also does for any parcelable that is not a RemoteMessage.
            var remoteMessageData=data as RemoteMessage
            Log.d(
                "Reciever_HeadUp_Data", "Message data payload: " + action
            )
            //call performClickAction based on intent param

            if (action != null) {
                // With no action extra, no call status is sent, but the shade is still closed
                // below because the extras were present.
                performClickAction(context!!,action!!,remoteMessageData)
            }

            //close the notification bar screen
            context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        }
    }

    fun performClickAction(context: Context?, action: String,remoteMessage: RemoteMessage) {

        // as? gives null when the service is not a NotificationManager. In that case nothing
        // happens at all, including the status request.
        val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (notificationManager != null) {
            // Both notification ids are cleared before any request is made, whichever action
            // arrived.
            notificationManager.cancel(500);
            notificationManager.cancel(501);

                appref. playStopRingtone(false)

            var sdata = remoteMessage!!.data

            // A key missing from the data map yields the literal string "null", because toString
            // on a null value returns "null". That text then goes into the URL or the request
            // body.
            var rname = sdata.get("roomname").toString()
            var utype = sdata.get("usertype").toString()
            var pkey = sdata.get("participationkey").toString()

            // The accept action sends status "2" and the cancel action sends "4". Any other action
            // string sends nothing. Only "2" later opens the video screen.
            if (action == Constants.CALL_RECEIVE_ACTION) {
                Log.e("VideoCallResponse_NOT_a", "------" + "Accepted")
                peocessVideoCallApi(context, utype, rname, "2", pkey,remoteMessage)
            }  else if (action == Constants.CALL_RECEIVE_ACTION) {

                peocessVideoCallApi(context, utype, rname, "4", pkey,remoteMessage)

            } else if (action == Constants.CALL_CANCEL_ACTION) {
                Log.e("VideoCallResponse_NOT_b", "------" + "Rejected")
                peocessVideoCallApi(context, utype, rname, "4", pkey,remoteMessage)
            }


        }
    }


    /**
     * Clears the same notifications and stops the ringtone like performClickAction, but only logs
     * the action and sends no status request.
     */
    fun performClickActionNew(context: Context?, action: String) {

        val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (notificationManager != null) {
            notificationManager.cancel(500);
            notificationManager.cancel(501);

            appref.playStopRingtone(false)


            if (action == Constants.CALL_RECEIVE_ACTION) {
                Log.e("VideoCallResponse_NOT_a", "------" + "Accepted")
            }  else if (action == Constants.CALL_RECEIVE_ACTION) {

            } else if (action == Constants.CALL_CANCEL_ACTION) {
                Log.e("VideoCallResponse_NOT_b", "------" + "Rejected")
            }


        }
    }

    /**
     * Builds a JSON body holding callstatus and participationkey and sends it with
     * WebManager.Sessionrequestforuser to a path for the given room. It then reacts in the
     * listener callbacks.
     */
    fun peocessVideoCallApi(context: Context,
                                          type: String,
                                          roomkey: String,
                                          status: String,
                                          participationkey: String,remoteMessage: RemoteMessage) {

        try {
            var url = ""

            var requestHeader = JsonObject()

            var web = WebManager()
            requestHeader.addProperty("callstatus", status + "")
            requestHeader.addProperty("participationkey", participationkey + "")
            // For example, type "orguser" with roomkey "abc" gives
            // "videocall/orguser/updatecallstatus/abc". Any other type, including "null", uses the
            // user path.
            if (type == "orguser") {
                url = "videocall/orguser/updatecallstatus/" + roomkey
            }  else {
                url = "videocall/user/updatecallstatus/" + roomkey

            }

        Log.e("VideoCallResponse_in", "------" + url)

            // The listener runs once the request finishes. It captures status and remoteMessage so
            // the callback can still read them.
            web.Sessionrequestforuser(requestHeader, url, object : webservicelistener {
                override fun responseSucess(
                    response: JsonObject,
                    responsedata: Response<JsonObject>,
                    sucessmessage: String
                ) {

                    Log.e("VideoCallResponse_Su", "------" + response)

                    // A receiver context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed
                    // for startActivity to succeed.
                    if(status == "2" ){
 
var intent = Intent(context, VideoChatActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The extras are read again from the message data, so a missing key
                        // arrives in the activity as "null".
                        intent.putExtra("accesstoken", "" + remoteMessage.data["accesstoken"].toString())
                        intent.putExtra("roomname", "" + remoteMessage.data["roomname"].toString())
                        intent.putExtra("userkey", "" + remoteMessage.data["userkey"].toString())
                        intent.putExtra("type", "" + remoteMessage.data["usertype"].toString())
                        intent.putExtra("participationkey", "" + remoteMessage.data["participationkey"].toString())
                        context.startActivity(intent)
                    }

 
                }

                // A failed update is only logged. The activity is not opened, and the notification
                // has already been cleared.
                override fun responsefailure(failuremessage: String) {

                    Log.e("VideoCallResponse_Fa", "-----" + failuremessage)

                }
            })
        } catch (e: Exception) {

            // Exceptions raised while building or sending the request are logged and not rethrown.
            Log.e("VideoCallResponse_Exc", "------" + e)

        }


    }
}
