/*
 * Shows a sectioned list of chats for the user whose key arrives in the "sharedUserKey" extra,
 * fetched from the server on every resume. The response's "finalChats" array is flattened into its
 * "users" entries and grouped by each entry's "menulabel" into sections for
 * ChatListSectionedAdapter. A tap rebuilds the same grouping to find the tapped row, then opens
 * ChatActivityPage with keys taken from that row. Extras "groupkey" and "foruser" switch the
 * listing request from single chat ("s") to group chat ("g").
 */
package com.talriria.enterprise.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.interfaces.ChatListClickListener
import com.talriria.enterprise.misc.ScrollerLinearLayoutmanager
import com.talriria.enterprise.recycleradapters.ChatListSectionedAdapter

import java.util.Arrays

import retrofit2.Response

/**
 * Reports taps back through ChatListClickListener; the adapter is created with this activity as
 * its listener.
 */
class PatientChatMainList : BaseActivity(), ChatListClickListener {

    var chatListSectionedAdapter: ChatListSectionedAdapter? = null
    internal lateinit var imageUri: Uri
    var loadmore: Button? = null

    var backImageView: ImageView? = null

    private var mLinearLayoutManager: ScrollerLinearLayoutmanager? = null
    var main_recyclerView: RecyclerView? = null
    var isApiWorking = false
    internal var pagenumber = 0
    internal var webmanager: WebManager = WebManager()
    /**
     * Holds the flattened per-user entries that the adapter shows and that onChatListClicked
     * regroups to resolve a tap.
     */
    var dataarray1: MutableList<JsonObject> = ArrayList()
    var dataarray: MutableList<JsonObject> = ArrayList()
    var headerarray: List<String>? = null
    var headerarray1: MutableList<String>? = null
    internal var messageArray: JsonArray? = JsonArray()
    var dummyarray: MutableList<JsonObject> = ArrayList()
    /**
     * Maps each "menulabel" value to its entries, in the order they appear in dataarray1.
     */
    var myDict: HashMap<String, ArrayList<JsonObject>> = HashMap<String, ArrayList<JsonObject>>()

    var pageTitleText: TextView? = null

    var appplicationRef: PeltaRaXApplication? = null

    var sharedUserKey = ""
    var groupkey = ""
    var foruser = ""
    /**
     * Holds the last successful listing response; populateChatListMain reads "finalChats" from it.
     */
    var chatResponse = JsonObject()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_chat_list)
        backImageView = findViewById(R.id.backImageView) as ImageView
        main_recyclerView = findViewById(R.id.main_recyclerView) as RecyclerView
        pageTitleText  = findViewById(R.id.pageTitleText) as TextView
        appplicationRef = PeltaRaXApplication.appContext as PeltaRaXApplication


        mLinearLayoutManager = ScrollerLinearLayoutmanager(this, LinearLayoutManager.VERTICAL, false)
        main_recyclerView!!.layoutManager = mLinearLayoutManager
        main_recyclerView!!.itemAnimator = DefaultItemAnimator()
        main_recyclerView!!.isNestedScrollingEnabled = true

        backImageView!!.setOnClickListener {
            onBackPressed()
        }

        main_recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        })

        // Both extras are optional; when absent, groupkey and foruser stay empty and the listing
        // is requested as chattype "s".
        if(intent.extras != null && intent.getStringExtra("groupkey") != null){
             groupkey = intent.getStringExtra("groupkey")!!
        }
        if(intent.extras != null && intent.getStringExtra("foruser") != null){
            foruser = intent.getStringExtra("foruser")!!
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the list is fetched again and the adapter replaced whenever the
        // user returns here; with no "sharedUserKey" extra, nothing is loaded.
        if (intent.extras != null && intent.getStringExtra("sharedUserKey") != null) {

            sharedUserKey = intent.getStringExtra("sharedUserKey")!!
            mainChatListApi()

        }

    }

    /**
     * Requests the chat listing and, on success, stores the response and builds the list; success,
     * failure and a thrown exception all hide the progress dialog and clear isApiWorking.
     */
    fun mainChatListApi() {
        try {
            showProgressDialog("")
            isApiWorking = true

            val params = JsonObject()
            params.addProperty("userKey","" + appref!!.userKey)
            // A non-empty foruser marks a group chat: foruser and groupkey are sent with chattype
            // "g"; otherwise only the user key goes with chattype "s".
            if(foruser != null && foruser.length > 0){
                params.addProperty("foruser","" + foruser)
                params.addProperty("groupkey","" + groupkey)
                params.addProperty("chattype","g")
            }else{
                params.addProperty("chattype","s")
            }
            pagenumber = 0

            Log.e("ChatList_in", "" + sharedUserKey + " , " + params)

            // The sharedUserKey is part of the path, e.g. key "abc" gives
            // "users/abc/chat/listing".
            webmanager.SessionrequestforChat(params, "users/" + sharedUserKey + "/chat/listing", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {

                    Log.e("ChatList_S", "" + response)

                    hideProgressDialog()
                    isApiWorking = false
                    chatResponse = response
                    // The title is only replaced when the response carries "heaserlabel";
                    // otherwise the layout's text stays.
                    if (response.has("heaserlabel")) {
                        pageTitleText!!.setText(response.get("heaserlabel").getAsString())
                    }

                    // A response without "finalChats" hides the list; one whose "finalChats" is
                    // not an array leaves the list as it was.
                    if (response.has("finalChats")) {
                        main_recyclerView!!.visibility = View.VISIBLE
                        if (response.get("finalChats").isJsonArray) {
                            messageArray = response.get("finalChats").asJsonArray
                            for (i in 0 until messageArray!!.size()) {

                                dataarray1.add(messageArray!!.get(i).getAsJsonObject())

                            }

                            populateChatListMain()

                        }


                    } else {

                        main_recyclerView!!.visibility = View.GONE
                    }


                }

                override fun responsefailure(failuremessage: String) {
                    Log.e("ChatList_F", "" + failuremessage)
                    hideProgressDialog()
                    // On failure the list is hidden and the message is shown in a snackbar.
                    main_recyclerView!!.visibility = View.GONE

                    isApiWorking = false

                    ShowSnackbarF(failuremessage)


                }
            })


        }catch (e : Exception){
            Log.e("ChatList_Exc", "" + e)

            isApiWorking = false
            hideProgressDialog()
        }
    }

    /**
     * Rebuilds both lists from chatResponse: dataarray gets each chat, dataarray1 gets every
     * object in each chat's "users" array. Every chat must have a "users" array of objects, or the
     * get or cast throws. A new adapter is installed each call.
     */
    fun populateChatListMain(){
        dataarray1= ArrayList()
        dataarray= ArrayList()
        messageArray = chatResponse.get("finalChats").asJsonArray
        for (i in 0 until messageArray!!.size()){
            dataarray.add(messageArray!!.get(i).asJsonObject)
            for( j in 0 until messageArray!!.get(i).asJsonObject.get("users").asJsonArray.size()){
                dataarray1.add(messageArray!!.get(i).asJsonObject.get("users").asJsonArray.get(j).asJsonObject)
            }
        }

        Log.e("messageArrayTest", "" + messageArray)

        // Must run before the adapter is built, since it fills myDict and headerarray1, which the
        // adapter receives.
        sortmessages()
        Log.e("PopulatedData","myDict = " + myDict + " \n headerarray1 = " + headerarray1 + " \n dataarray1 =" + dataarray1)
        chatListSectionedAdapter = ChatListSectionedAdapter(applicationContext, myDict, headerarray1!!, dataarray1,this)
        main_recyclerView!!.adapter = chatListSectionedAdapter

    }


    /**
     * Groups dataarray1 by "menulabel". Example: users labelled "Doctors", "user", "Doctors" give
     * {"Doctors": [first, third], "user": [second]}. Each entry must have a string "menulabel", or
     * the call throws.
     */
    fun sortmessages() {
        myDict = HashMap<String, ArrayList<JsonObject>>()
        val n = dataarray1.size

        for (i in 0 until n) {
            val header = dataarray1.get(i).get("menulabel").asString
            if (myDict.containsKey(header)) {

                val ob: ArrayList<JsonObject> = myDict.get(header)!!
                ob.addAll(Arrays.asList(dataarray1.get(i)))
                myDict.put(header, ob)

            } else {
                var ob : ArrayList<JsonObject> = ArrayList()
                ob.addAll(Arrays.asList(dataarray1.get(i)))
                myDict.put(header, ob)
            }

        }
        // Section order is the HashMap's key iteration order, not insertion or sorted order;
        // onChatListClicked depends on rebuilding the same keys to get the same order.
        headerarray = ArrayList(myDict.keys)

        println("Java List sorted in descending order: $headerarray")

        headerarray1 = ArrayList()
        for (i in 0 until headerarray!!.size) {
            headerarray1!!.add(headerarray!!.get(i))
        }

        println("Java List sorted in descending order: $headerarray1")

        Log.e("Sorted_Header",headerarray1.toString())
    }

    override fun onBackPressed() {
        hideSoftKeyboard(this)
        super.onBackPressed()
    }

    /**
     * Section and position index into headerarray1 and the regrouped entries, so they must match
     * what the adapter was given by sortmessages; an index out of range throws.
     */
    override  fun onChatListClicked(v : View, position : Int, section : Int) {

        // Group the chats by menu label again to find the clicked item
        val myDictM: HashMap<String, ArrayList<JsonObject>> = HashMap<String, ArrayList<JsonObject>>()

        val n = dataarray1.size

        for (i in 0 until n) {
            val header = dataarray1.get(i).get("menulabel").asString
            if (myDictM.containsKey(header)) {

                val ob: ArrayList<JsonObject> = myDictM.get(header)!!
                ob.addAll(Arrays.asList(dataarray1.get(i)))
                myDictM.put(header, ob)

            } else {

                var ob : ArrayList<JsonObject> = ArrayList()
                ob.addAll(Arrays.asList(dataarray1.get(i)))
                myDictM.put(header, ob)

            }

        }

        // Rebuilds headerarray and headerarray1 from the same keys as sortmessages, so section
        // numbers resolve to the same headers the adapter displays.
        headerarray = ArrayList(myDictM.keys)

        println("Java List sorted in descending order: $headerarray")

        headerarray1 = ArrayList<String>()

        for (i in 0 until headerarray!!.size) {
            headerarray1!!.add(headerarray!!.get(i))

        }


        val sectionmodel = myDictM.get(headerarray1!!.get(section))!!
        val selectedRow = sectionmodel.get(position)

        // A section named "user", matched ignoring case, reopens the chat for the current
        // sharedUserKey; the tapped row's own keys are not used.
        if(headerarray1!!.get(section).equals("user",true)){

            var intent: Intent = Intent(applicationContext, ChatActivityPage::class.java)
            intent!!.putExtra("sharedUserKey", "" + sharedUserKey)
            startActivity(intent)



        }else {

            Log.e("slelected_obj", "obj = " + selectedRow + " ")

            var selecteduserkey = ""
            var selectedgroupkey = ""
            var newforuser = ""
            // Each key is read only if present; missing keys stay empty strings.
            if (selectedRow.has("userkey")) {
                selecteduserkey = selectedRow.get("userkey").asString
            }
            if (selectedRow.has("groupkey")) {
                selectedgroupkey = selectedRow.get("groupkey").asString
            }
            if (selectedRow.has("foruser")) {
                newforuser = selectedRow.get("foruser").asString
            }

            var intent: Intent = Intent(applicationContext, ChatActivityPage::class.java)
            // The row's "userkey" wins; when it is empty or missing, the row's "foruser" is sent
            // instead, e.g. {"foruser": "x"} sends sharedUserKey "x".
            if (selecteduserkey.length > 0) {
                intent!!.putExtra("sharedUserKey", "" + selecteduserkey)
            } else {
                intent!!.putExtra("sharedUserKey", "" + newforuser)
            }
            // The current sharedUserKey is passed on as "foruser", together with the row's
            // "groupkey" (empty if the row has none).
            intent!!.putExtra("foruser", "" + sharedUserKey)
            intent!!.putExtra("groupkey", "" + selectedgroupkey)


            startActivity(intent)

        }


    }

}
