/*
 * Shows one chat conversation, either one-to-one or group, and keeps it in step with the server. A
 * full load fetches the latest messages over WebManager and rebuilds the list. Scrolling to the
 * top fetches the next older page and puts it in front of the messages already shown. Sending text
 * or a file, and each "EnterpriseChatReceiver" broadcast, trigger another full load. sortmessages
 * groups the flat dataarray1 into day sections (myDict keyed by headerarray1) for
 * ChatSectionedAdapter. The isApiWorking flag stops the scroll and broadcast paths from starting a
 * request while another is in flight.
 */
package com.talriria.enterprise.activities

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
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
import com.talriria.enterprise.interfaces.ChatAttachmentPreviewListener
import com.talriria.enterprise.misc.ScrollerLinearLayoutmanager
import com.talriria.enterprise.recycleradapters.ChatSectionedAdapter
import com.talriria.enterprise.utils.Constants
import com.talriria.enterprise.utils.FileUploadUtilClass
import com.talriria.enterprise.utils.FileUtils
import kotlin.io.extension
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

/**
 * Chat screen that also serves as the adapter's ChatAttachmentPreviewListener, so document taps in
 * the list come back to onChatDocumentClicked with a section and a position inside that section.
 */
class ChatActivityPage : BaseActivity(), ChatAttachmentPreviewListener {

    //Initialising Views
    var backImageView: ImageView? = null
    var profileimage: ImageView? = null
    var genAttachedImgRemove: ImageView? = null
    var nonMessageTextView: TextView? = null
    var buttonAttach: ImageButton? = null
    var buttonSend: ImageButton? = null
    private var mLinearLayoutManager: ScrollerLinearLayoutmanager? = null
    var chat_recyclerView: RecyclerView? = null

    // Views and layouts
    var loadmore: Button? = null
    var messageBottom: RelativeLayout? = null
    var genAttachmentLayer: RelativeLayout? = null
    var nonMessageBottomLayer: RelativeLayout? = null
    var genAttachedLayerImg: ImageView? = null

    //EditText Message
    var messgaeedittext: EditText? = null
    var userNameTextView: TextView? = null
    var onlineStatusText: TextView? = null
    var attachmentNameText: TextView? = null
    var showPreloader: Boolean = true
    var sent_progressbar: ProgressBar? = null

    /**
     * The offset of the last older page requested; a failed request steps it back. A full reload
     * resets it to 0.
     */
    internal var pagenumber: Int = 0

    // For Lazy Loading
    internal var messageloader: Int = 0
    /**
     * Each request method passes its JSON body and an endpoint path to this object and gets the
     * result through a webservicelistener callback.
     */
    internal var webmanager: WebManager = WebManager()


    /**
     * The flat list of messages currently shown, ordered oldest page first. Full loads replace it,
     * a load-more puts the older page in front of it, and sortmessages and onChatDocumentClicked
     * both read it to build the day sections.
     */
    var dataarray1: MutableList<JsonObject> = ArrayList()
    internal var mainmessagearray: MutableList<JsonObject> = ArrayList()
    /**
     * Holds the "chats" array from the latest response. During a load-more it holds only the new
     * page, and populateChatViewDataLoadMore uses its size as the scroll target.
     */
    internal var messageArray: JsonArray? = JsonArray()
    /**
     * Scratch copy of the shown messages, used only while an older page is put in front of them.
     * loadChatListLoadMoreApiFunction resets it before each request.
     */
    var dummyarray: MutableList<JsonObject> = ArrayList()

    /**
     * Maps each day key to the messages of that day, in dataarray1 order. sortmessages rebuilds it
     * from scratch each time.
     */
    var myDict: HashMap<Long, ArrayList<JsonObject>> = HashMap()


    var sharedUserKey: String = ""
    var groupkey: String = ""
    var foruser: String = ""
    var chatResponse: JsonObject = JsonObject()
    /**
     * Day keys in descending numeric order. Its only use is to be reversed into headerarray1.
     */
    var headerarray: MutableList<Long>? = null
    /**
     * Day keys in ascending numeric order, one per adapter section. The adapter section index
     * selects an entry here, and that key selects the message list in myDict.
     */
    var headerarray1: MutableList<Long>? = null
    var userdetails: JsonObject = JsonObject()
    /**
     * Number of messages held in dataarray1 after the last rebuild. The scroll listener compares
     * it with totalcount to decide whether older pages remain.
     */
    internal var dataArraySize: Int = 0
    /**
     * Server's "totalChatCount" as a string, parsed with Integer.parseInt wherever it is compared.
     * Only full loads update it; load-more leaves it unchanged.
     */
    internal var totalcount: String = ""
    internal var servicePhoneNumber: String = ""
    /**
     * Set once a picked file's request body is ready and cleared after every upload attempt. The
     * send button takes the upload path only when this is true and fileAttachment is non-null.
     */
    var hasAttachment: Boolean = false
    var chatSectionedAdapter: ChatSectionedAdapter? = null
    var appplicationRef: PeltaRaXApplication? = null

    /**
     * Request codes for the camera capture, the library chooser and the runtime-permission
     * request. onActivityResult and onRequestPermissionsResult tell the flows apart by these
     * codes.
     */
    private val REQUEST_CAMERA_PIC = 888

    private val REQUEST_LIB_PIC = 111

    private val REQUEST_PERMISSION = 222

    internal lateinit var handler: Handler

    internal lateinit var runnable: Runnable

    /**
     * Set by cameraNewIntent and kept across recreation (onSaveInstanceState).
     */
    internal lateinit var imageUri: Uri
    /**
     * File copy of the picked attachment that the upload sends. Clearing it to null is enough to
     * send the next message as plain text.
     */
    var fileAttachment: File? = null

    /**
     * True while a list or send request is in flight. The scroll-to-top and broadcast paths skip
     * their request while it is set, so a skipped request is dropped, not queued.
     */
    var isApiWorking: Boolean = false

    /**
     * Broadcast receiver that a full reload hangs off. A new one is created in each onResume and
     * unregistered in the matching onPause.
     */
    private var mReceiver: BroadcastReceiver? = null

    /**
     * Binds the views and wires the scroll, layout, attach, send and remove listeners. It then
     * reads the chat identifiers from the launching intent and starts the first full load only
     * when "sharedUserKey" is present.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores a pending camera output URI before anything can read it. When the bundle has no
        // such entry, imageUri stays uninitialised.
        savedInstanceState?.getParcelable<Uri>("imageUri")?.let { imageUri = it }
        setContentView(R.layout.chat_feed_page)
        backImageView = findViewById<View>(R.id.backImageView) as ImageView
        chat_recyclerView = findViewById<View>(R.id.chat_recyclerView) as RecyclerView
        appplicationRef = PeltaRaXApplication.appContext as PeltaRaXApplication
        messgaeedittext = findViewById(R.id.messgaeedittext)
        profileimage = findViewById<View>(R.id.profileimage) as ImageView
        messageBottom = findViewById<View>(R.id.messageBottom) as RelativeLayout
        loadmore = findViewById<View>(R.id.loadmore) as Button
        userNameTextView = findViewById(R.id.userNameTextView)
        onlineStatusText = findViewById(R.id.onlineStatusText)
        buttonAttach = findViewById(R.id.buttonAttach)
        buttonSend = findViewById(R.id.buttonSend)
        sent_progressbar = findViewById(R.id.sent_progressbar)
        genAttachmentLayer = findViewById(R.id.genAttachmentLayer)
        genAttachedLayerImg = findViewById(R.id.genAttachedLayerImg)
        genAttachedImgRemove = findViewById(R.id.genAttachedImgRemove)
        attachmentNameText = findViewById(R.id.attachmentNameText)

        // Vertical layout with normal order, so position 0 is the top row and the newest messages
        // end up at the bottom after scrolling.
        mLinearLayoutManager = ScrollerLinearLayoutmanager(this, LinearLayoutManager.VERTICAL, false)
        chat_recyclerView!!.layoutManager = mLinearLayoutManager
        chat_recyclerView!!.itemAnimator = DefaultItemAnimator()
        chat_recyclerView!!.isNestedScrollingEnabled = true
        // Binds whatever adapter the field holds at this point. populateChatViewData replaces it
        // with a real ChatSectionedAdapter once messages arrive.
        chat_recyclerView!!.adapter = chatSectionedAdapter

        backImageView!!.setOnClickListener {
            onBackPressed()
        }
        chat_recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Runs only when scrolling settles with the first row fully visible, which is the
                // signal to fetch older messages. For example, with totalcount "45" and 20
                // messages shown, a page is requested; once 45 are held, no more requests start.
                if (mLinearLayoutManager!!.findFirstCompletelyVisibleItemPosition() == 0) {

                    Log.e("SCROLLER_a", dataArraySize.toString() + "--" + Integer.parseInt(totalcount) + "--" + mLinearLayoutManager!!.findFirstCompletelyVisibleItemPosition())
                    Log.e("dataarray1", dataArraySize.toString() + "____" + Integer.parseInt(totalcount) + "---APIWorking : ")

                    // Both conditions must hold. Fewer messages held than the server total means
                    // older pages remain, and a request already in flight blocks a second one.
                    if (dataArraySize != Integer.parseInt(totalcount) && !isApiWorking) {
                        loadChatListLoadMoreApiFunction()
                    }

                }
                // Only logs when the last fully visible row index equals the last index of the
                // latest fetched array; nothing is loaded from this branch.
                if (mLinearLayoutManager!!.findLastCompletelyVisibleItemPosition() == messageArray!!.size() - 1) {
                    Log.e("SCROLLER_b", dataArraySize.toString() + "--" + Integer.parseInt(totalcount) + "--" + mLinearLayoutManager!!.findLastCompletelyVisibleItemPosition())
                }
            }
        });

        // When the list's bottom edge moves up, the content is scrolled by the same distance so
        // the rows that were at the bottom stay in view. For example, a bottom going from 1800 to
        // 1200 scrolls by 600 pixels.
        chat_recyclerView!!.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom) {
                chat_recyclerView!!.scrollBy(0, oldBottom - bottom)
            }

        }

        // The permission request runs only on API 23 and above, and only when both storage and
        // camera permissions are missing. Otherwise the picker opens directly.
        buttonAttach!!.setOnClickListener {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ) {
                requestPermissions(
                        arrayOf(android.Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        REQUEST_PERMISSION
                )
            } else {
                // Passes the two request codes so that the camera and library results can be told
                // apart in onActivityResult.
                showPickerDialog(REQUEST_CAMERA_PIC, REQUEST_LIB_PIC)
            }
        }

        buttonSend!!.setOnClickListener {
            // Both checks are needed, because removing the attachment clears only fileAttachment.
            // The upload path accepts an empty trimmed message, while the text path rejects it
            // with a toast.
            if (hasAttachment && fileAttachment != null) {
                buttonSend!!.isEnabled = false
                // The button stays disabled until the upload's success, failure or exception path
                // turns it back on, so a double tap cannot send the same file twice.
                sentMessageAttachmentApi(fileAttachment!!, messgaeedittext!!.text.toString().trim())
            } else {

                if (messgaeedittext!!.text.toString().trim().isEmpty()) {
                    showToastFailure("Please enter message.")
                } else {
                    buttonSend!!.isEnabled = false
                    // Sends the trimmed text. sendMessageApi's callbacks turn the button back on.
                    sendMessageApi(messgaeedittext!!.text.toString().trim())
                }
            }
        }

        // Hides the preview and clears the file but leaves hasAttachment set. The send check still
        // falls to the text path because it also needs a non-null fileAttachment.
        genAttachedImgRemove!!.setOnClickListener {
            fileAttachment = null
            hidePrfKeyboard()
            genAttachmentLayer!!.visibility = View.GONE
        }

        // A non-empty foruser switches every request to a group chat ("g") that carries foruser
        // and groupkey. Without it, requests go out as a single chat ("s").
        if (intent.extras != null && getIntent().getStringExtra("groupkey") != null) {
            groupkey = getIntent().getStringExtra("groupkey")!!
        }

        if (intent.extras != null && getIntent().getStringExtra("foruser") != null) {
            foruser = getIntent().getStringExtra("foruser")!!
        }

        if (intent.extras != null && getIntent().getStringExtra("sharedUserKey") != null) {
            sharedUserKey = getIntent().getStringExtra("sharedUserKey")!!

            // Records on the application object which conversation is open.
            appref.currentChatKey = sharedUserKey


            // The screen loads messages only when it was opened with a "sharedUserKey" extra;
            // without one it stays empty.
            loadChatListApiFunction()
        }

    }



    /**
     * Regroups dataarray1 by day, the same way sortmessages does, to turn the adapter's section
     * and in-section position into a message. It then opens ChatDocumentViewActivity with that
     * message's "docpath". For example, section 1 and position 2 pick the third message of the
     * second-smallest day key.
     */
    override fun onChatDocumentClicked(v: View, position: Int, section: Int) {


        // A local map, so this lookup never replaces the myDict the adapter was built with.
        var myDicts: HashMap<Long, ArrayList<JsonObject>> = java.util.HashMap()
        for (i in dataarray1.indices) {

            var dayKey = Constants.convertdatetotimestamp(dataarray1.get(i).get("chatdate").asString, "MMM dd, yyyy", "MM/dd/yyyy")

            if (myDicts.containsKey(dayKey)) {
                var chatDataarray = myDicts[dayKey]
                chatDataarray!!.addAll(listOf(dataarray1.get(i)))
                myDicts.put(dayKey, chatDataarray)
            } else {
                var chatDataarray: ArrayList<JsonObject> = ArrayList()
                chatDataarray.addAll(listOf(dataarray1.get(i)))
                myDicts.put(dayKey, chatDataarray)
            }
        }
        headerarray = ArrayList(myDicts.keys)
        println("Java List sorted in descending order: $headerarray")
        // Sorts the keys in descending order; the loop below reverses them into ascending order.
        // For example, keys {300, 100, 200} become [300, 200, 100] and then [100, 200, 300].
        Collections.sort(headerarray, Collections.reverseOrder())

        headerarray1 = ArrayList()
        for (i in headerarray!!.size - 1 downTo 0) {
            headerarray1!!.add(headerarray!![i])
        }

        // Throws if the section or position lies outside the regrouped data, for example when
        // dataarray1 changed after the adapter was built.
        var chatMessage = myDicts[headerarray1!![section]]!![position]
        Log.e("DocumentPr_", "$chatMessage ==== clicked ----" + chatMessage["docpath"].asString)
        var intent = Intent(applicationContext, ChatDocumentViewActivity::class.java)
        // The empty-string prefix turns the path into a String extra under "preview_Url", the key
        // the document viewer is given.
        intent.putExtra("preview_Url", "" + chatMessage["docpath"].asString)
        startActivity(intent)
    }


    /**
     * Full reload with a blocking progress dialog. It posts the chat type and identifiers to
     * "users/chat/<sharedUserKey>", updates the header from "userdetails" and rebuilds the whole
     * list through populateChatViewData.
     */
    fun loadChatListApiFunction() {
        try {

            showProgressDialog("")
            isApiWorking = true
            val input = JsonObject()
            input.addProperty("userKey", "" + appref!!.userKey)
            if (foruser.isNotEmpty()) {
                input.addProperty("foruser", "" + foruser)
                input.addProperty("groupkey", "" + groupkey)
                input.addProperty("chattype", "g")
            } else {
                input.addProperty("chattype", "s")
            }
            // A full reload starts paging over, so the next load-more asks for offset 1 again.
            pagenumber = 0
            Log.e("ChatList_in", sharedUserKey + " , " + input)
            webmanager.SessionrequestforChat(
                    input,
                    "users/chat/" + sharedUserKey,


                    object : webservicelistener {
                        override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {


                            Log.e("ChatList_S", "" + response)
                            hideProgressDialog()
                            isApiWorking = false

                            // Stored so that populateChatViewData can read "chats" and
                            // "totalChatCount" from this same response.
                            chatResponse = response
                            // Each header field is set only when present. The image and last-seen
                            // text also need a non-empty value, so missing fields leave the
                            // earlier text or image as it was.
                            if (response.has("userdetails") && response.get("userdetails") != null) {
                                userdetails = response.getAsJsonObject("userdetails")
                                if (userdetails.has("namelabel") && userdetails.get("namelabel") != null) {
                                    userNameTextView!!.setText("" + userdetails.get("namelabel").asString)
                                }
                                if (userdetails.has("imageLink") && userdetails.get("imageLink") != null && userdetails.get("imageLink").asString.isNotEmpty()) {
                                    imageLoading(userdetails.get("imageLink").asString, profileimage!!, PeltaRaXApplication.profile_pic_options, PeltaRaXApplication.imageLoader)
                                }
                                if (userdetails.has("lastseen") && userdetails.get("lastseen") != null && userdetails.get("lastseen").asString.isNotEmpty()) {
                                    onlineStatusText!!.setText("" + userdetails.get("lastseen").asString)
                                }
                            }

                            // A response without "chats" hides the list. A "chats" value that is
                            // not an array leaves the list as it was.
                            if (response.has("chats")) {
                                chat_recyclerView!!.visibility = View.VISIBLE
                                if (response.get("chats").isJsonArray) {
                                    messageArray = response.get("chats").asJsonArray
                                    for (i in 0 until messageArray!!.size()) {
                                        dataarray1.add(messageArray!![i].asJsonObject)
                                    }
                                    // populateChatViewData builds dataarray1 again from
                                    // chatResponse, so the messages appended just above are
                                    // replaced rather than doubled.
                                    populateChatViewData()
                                }

                            } else {
                                chat_recyclerView!!.visibility = View.GONE
                            }
                        }

                        // On failure the list is hidden and the error is shown in a snackbar;
                        // pagenumber keeps its reset value of 0.
                        override fun responsefailure(failuremessage: String) {
                            Log.e("ChatList_F", "" + failuremessage)
                            hideProgressDialog()
                            chat_recyclerView!!.visibility = View.GONE
                            isApiWorking = false
                            ShowSnackbarF(failuremessage)

                        }

                    }
            )

        } catch (e: Exception) {
            // Only exceptions thrown while the request is being built or sent land here. Failures
            // reported later arrive through responsefailure.
            Log.e("ChatList_Exc", "" + e)
            isApiWorking = false
            hideProgressDialog()
        }


    }


    /**
     * Fetches the next older page by sending the incremented pagenumber as "offset". On success
     * the page goes in front of the messages already shown. The "loadmore" button is visible while
     * the request runs, and a failure steps pagenumber back so the same page is asked for on the
     * next scroll.
     */
    fun loadChatListLoadMoreApiFunction() {

        try {
            loadmore!!.visibility = View.VISIBLE
            // The first load-more after a full reload sends offset 1, the next one 2, and so on.
            pagenumber++

            val input = JsonObject()
            input.addProperty("customerkey", "" + appref!!.userKey)
            if (foruser.isNotEmpty()) {
                input.addProperty("foruser", "" + foruser)
                input.addProperty("groupkey", "" + groupkey)
                input.addProperty("chattype", "g")
            } else {
                input.addProperty("chattype", "s")
            }

            input.addProperty("offset", "" + pagenumber)
            // Both are cleared before the request so that a response without "chats" leaves
            // nothing stale to prepend.
            messageArray = JsonArray()
            dummyarray = ArrayList()
            isApiWorking = true
            Log.e("ChatListMore_in", "" + input)
            // Unlike the full load, this request uses Sessionrequestforuser and sends the user key
            // as "customerkey".
            webmanager.Sessionrequestforuser(
                    input,
                    "users/chat/" + sharedUserKey,
                    object : webservicelistener {
                        override fun responseSucess(
                                response: JsonObject,
                                responsedata: Response<JsonObject>,
                                sucessmessage: String
                        ) {


                            Log.e("ChatListMore_S", "" + response)
                            loadmore!!.visibility = View.GONE
                            isApiWorking = false
                            // Without a "chats" array, only the "loadmore" button and the busy
                            // flag are reset. The list and dataArraySize stay as they were, so the
                            // next scroll to the top asks for the following offset.
                            if (response.has("chats")) {
                                chat_recyclerView!!.visibility = View.VISIBLE
                                if (response.get("chats").isJsonArray) {
                                    messageArray = response.get("chats").asJsonArray
                                    populateChatViewDataLoadMore()
                                }
                            }
                        }

                        override fun responsefailure(failuremessage: String) {

                            Log.e("ChatListMore_F", "" + failuremessage)
                            // The failed page is asked for again on the next scroll.
                            pagenumber--
                            loadmore!!.visibility = View.GONE
                            ShowSnackbarF(failuremessage)
                            isApiWorking = false
                        }

                    }
            )

        } catch (e: Exception) {
            Log.e("ChatListMore_Exc", "" + e)
            loadmore!!.visibility = View.GONE
            isApiWorking = false
        }


    }

    /**
     * Hides the soft keyboard for whichever view has focus. Nothing happens when no view has
     * focus, and any exception is only printed.
     */
    fun hidePrfKeyboard() {
        try {
            val view = this@ChatActivityPage.currentFocus
            if (view != null) {
                val imm = this@ChatActivityPage.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the list from the latest full-load response. It refills dataarray1 from
     * chatResponse's "chats", regroups it by day, records "totalChatCount" and sets a fresh
     * adapter scrolled to the last row. It expects chatResponse to hold both "chats" and
     * "totalChatCount"; a missing one throws inside the response callback.
     */
    fun populateChatViewData() {
        // Replaces the list, so any older pages added by load-more are dropped on every full
        // reload.
        dataarray1 = ArrayList()
        messageArray = chatResponse.get("chats").asJsonArray
        for (i in 0 until messageArray!!.size()) {
            dataarray1.add(messageArray!!.get(i).asJsonObject)
        }
        Log.e("messageArrayTest", "" + messageArray)
        sortmessages()
        totalcount = chatResponse.get("totalChatCount").asString
        dataArraySize = dataarray1.size
        // 0 when every message on the server is already held and 1 when older pages remain. For
        // example, 20 held of "45" gives 1.
        messageloader = if (dataarray1.size == Integer.parseInt(totalcount)) {
            0
        } else {
            1
        }

        chatSectionedAdapter = ChatSectionedAdapter(applicationContext, myDict, headerarray1!!, dataarray1, this)
        // The target counts one row per message plus one header row per day. For example, 12
        // messages spread over 3 days give position 14, the last row.
        chat_recyclerView!!.scrollToPosition(dataarray1.size + headerarray1!!.size - 1)
        chat_recyclerView!!.adapter = chatSectionedAdapter
        Log.e("PopulatedData", "myDict = " + myDict + " \n headerarray1 = " + headerarray1 + " \n dataarray1 =" + dataarray1)
    }

    /**
     * Merges an older page into the list. The new page comes first, then the messages already
     * shown, and the whole list is regrouped and rebound. An empty or missing page leaves
     * dataarray1 as it was but still rebinds the adapter.
     */
    fun populateChatViewDataLoadMore() {
        // Older page goes first, followed by the messages already shown
        if (messageArray != null && messageArray!!.size() != 0) {
            // Copies the current messages before dataarray1 is replaced, because the new list is
            // built from scratch.
            val size = dataarray1.size
            for (i in 0 until size) {
                dummyarray.add(dataarray1[i])
            }
            dataarray1 = ArrayList()
            val newSize = messageArray!!.size()
            for (i in 0 until newSize) {
                dataarray1.add(messageArray!!.get(i).asJsonObject)
            }
            for (i in dummyarray.indices) {
                dataarray1.add(dummyarray[i])
            }
        }
        Log.e("messageArrayTest", "" + messageArray)
        // Regrouping is needed because the older page may add new day sections or extend the
        // earliest one.
        sortmessages()
        dataArraySize = dataarray1.size

        chatSectionedAdapter = ChatSectionedAdapter(applicationContext, myDict, headerarray1!!, dataarray1, this)
        // Scrolls to the index equal to the page size, about where the former top message now
        // sits, so the view does not jump back to the newest messages. For example, a page of 20
        // scrolls to position 20.
        chat_recyclerView!!.scrollToPosition(messageArray!!.size())
        chat_recyclerView!!.adapter = chatSectionedAdapter
        Log.e("PopulatedDataM", "myDict = " + myDict + " \n headerarray1 = " + headerarray1 + " \n dataarray1 =" + dataarray1)
    }


    /**
     * Groups dataarray1 into myDict, keyed by the value Constants.convertdatetotimestamp returns
     * for each message's "chatdate". Messages of one day keep their dataarray1 order. It then
     * builds headerarray1, the day keys in ascending order, which gives the adapter its section
     * order.
     */
    fun sortmessages() {

        myDict = java.util.HashMap<Long, ArrayList<JsonObject>>()

        for (i in dataarray1.indices) {

            var dayKey = Constants.convertdatetotimestamp(dataarray1.get(i).get("chatdate").asString, "MMM dd, yyyy", "MM/dd/yyyy")

            // The first message for a key creates that day's list, and later messages with the
            // same key are appended to it.
            if (myDict.containsKey(dayKey)) {
                var chatDataarray = myDict[dayKey]
                chatDataarray!!.addAll(listOf(dataarray1.get(i)))
                myDict.put(dayKey, chatDataarray)
            } else {
                var chatDataarray: ArrayList<JsonObject> = ArrayList()
                chatDataarray.addAll(listOf(dataarray1.get(i)))
                myDict.put(dayKey, chatDataarray)
            }
        }
        // HashMap key order is unspecified, hence the explicit sort and reversal below.
        headerarray = ArrayList(myDict.keys)
        println("Java List sorted in descending order: $headerarray")
        Collections.sort(headerarray, Collections.reverseOrder())

        // Reversing the descending list gives ascending keys. For example, [300, 200, 100] becomes
        // [100, 200, 300].
        headerarray1 = ArrayList()
        for (i in headerarray!!.size - 1 downTo 0) {
            headerarray1!!.add(headerarray!![i])
        }
        println("Java List sorted in descending order: $headerarray1")
        Log.e("Sorted_Header", headerarray1.toString())

    }

    /**
     * Posts one text message to "users/addchat/<sharedUserKey>" with the same chat-type fields as
     * the list requests. On success it runs a full reload without the progress dialog so the new
     * message shows, then clears the input and turns the send button back on. On failure it keeps
     * the typed text and shows the error.
     */
    fun sendMessageApi(chat_message: String) {

        sent_progressbar!!.visibility = View.VISIBLE
        val input = JsonObject()
        input.addProperty("message", "" + chat_message)
        if (foruser!!.isNotEmpty()) {
            input.addProperty("foruser", "" + foruser)
            input.addProperty("groupkey", "" + groupkey)
            input.addProperty("chattype", "g")
        } else {
            input.addProperty("chattype", "s")
        }
        input.addProperty("userKey", appref.userKey)
        // Blocks the scroll and broadcast paths from starting another request while the send is in
        // flight.
        isApiWorking = true
        Log.e("data", "" + input)
        try {
            webmanager.Sessionrequestforuser(
                    input,
                    "users/addchat/" + sharedUserKey,

                    object : webservicelistener {
                        override fun responseSucess(
                                response: JsonObject,
                                responsedata: Response<JsonObject>,
                                sucessmessage: String
                        ) {


                            sent_progressbar!!.visibility = View.GONE
                            hidePrfKeyboard()
                            isApiWorking = false
                            // The flag was just cleared, so the reload always starts here, even if
                            // a broadcast arrived during the send.
                            if (!isApiWorking) {
                                loadChatBroadCastApiFunction()
                            }
                            messgaeedittext!!.setText("")
                            buttonSend!!.isEnabled = true


                        }

                        // The typed message stays in the box, so the user can tap send again.
                        override fun responsefailure(failuremessage: String) {

                            sent_progressbar!!.visibility = View.GONE
                            ShowSnackbarF(failuremessage)
                            buttonSend!!.isEnabled = true
                            isApiWorking = false

                        }

                    }
            )


        } catch (e1: Exception) {
            // The exception path hides the spinner but does not turn the send button back on.
            e1.printStackTrace()
            sent_progressbar!!.visibility = View.GONE
            isApiWorking = false

        }

    }

    /**
     * Uploads a picked file with an optional message to
     * "users/chat/uploaddocument/<sharedUserKey>" as a multipart request. Every outcome clears
     * hasAttachment, and on success a full reload shows the new message. This method never touches
     * isApiWorking, so a broadcast can start a reload while the upload is running.
     */
    fun sentMessageAttachmentApi(file: File, chat_message: String) {

        sent_progressbar!!.visibility = View.VISIBLE
        val input = JsonObject()
        input.addProperty("orguserkey", appref.userKey)

        if (foruser!!.isNotEmpty()) {
            input.addProperty("foruser", "" + foruser)
            input.addProperty("groupkey", "" + groupkey)
            input.addProperty("chattype", "g")
        } else {
            input.addProperty("chattype", "s")
        }
        input.addProperty("message", "" + chat_message)

        val requestBody: RequestBody = RequestBody.create(MediaType.parse("*/*"), file)
        // Form field "image" carries the file under its own name, whether the file is a picture or
        // a document.
        val fileToUpload: MultipartBody.Part = MultipartBody.Part.createFormData("image", file.name, requestBody)
        // The file name also goes as a separate plain-text part next to the file part.
        val filename: RequestBody = RequestBody.create(MediaType.parse("text/plain"), file.name)

        Log.e("UploadFile_inB", " " + requestBody + " \n " + fileToUpload + " \n " + filename)

        Log.e("data", "" + input)
        try {
            webmanager.SessionUploadChatfile(
                    input,
                    fileToUpload,
                    filename,

                    "users/chat/uploaddocument/" + sharedUserKey,

                    object : webservicelistener {
                        override fun responseSucess(
                                response: JsonObject,
                                responsedata: Response<JsonObject>,
                                sucessmessage: String
                        ) {


                            // Clears the attachment state and hides the preview before the reload,
                            // so the next send goes as plain text unless a new file is picked.
                            hasAttachment = false
                            sent_progressbar!!.visibility = View.GONE
                            hidePrfKeyboard()
                            loadChatBroadCastApiFunction()
                            messgaeedittext!!.setText("")
                            buttonSend!!.isEnabled = true
                            genAttachmentLayer!!.visibility = View.GONE


                        }

                        // On failure the preview is hidden as well, so the user has to pick the
                        // file again to retry.
                        override fun responsefailure(failuremessage: String) {

                            hasAttachment = false
                            sent_progressbar!!.visibility = View.GONE
                            genAttachmentLayer!!.visibility = View.GONE
                            ShowSnackbarF(failuremessage)
                            buttonSend!!.isEnabled = true
                        }

                    }
            )


        } catch (e1: Exception) {
            e1.printStackTrace()
            hasAttachment = false
            sent_progressbar!!.visibility = View.GONE
            buttonSend!!.isEnabled = true

        }
    }


    /**
     * Handles both attachment sources. Each copies the chosen content to a File through FileUtils
     * and waits for FileUploadUtilClass to report that a request body was built. Only then does it
     * store the file, show the preview with the name and size, and enable sending. Cancelled
     * results and other request codes do nothing here.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_LIB_PIC && resultCode == Activity.RESULT_OK) {
            //for Choosing the image from the Library
            if (data != null) {


                // ACTION_GET_CONTENT returns the chosen item as the result's data URI. A result
                // without one throws on this line.
                val uri: Uri = data.data!!


                // The upload needs a File, so the content URI is first turned into one here. The
                // callback below assumes the result is non-null.
                val pickedFile: File? = FileUtils.from(applicationContext, uri)


                // The callback's requestBody is not kept. The upload later builds its own body
                // from fileAttachment.
                val fileUpload = FileUploadUtilClass(applicationContext, uri, object : FileUploadUtilClass.OnRequestBodyCallBack {
                    override fun onGettingRequestBody(requestBody: RequestBody) {

                        buttonSend!!.isEnabled = true
                        genAttachmentLayer!!.visibility = View.VISIBLE
                        hasAttachment = true
                        fileAttachment = pickedFile
                        // Converts bytes to megabytes with 1024 × 1024 and rounds through
                        // Constants.roundOffDecimal. For example, 2,621,440 bytes give 2.5.
                        val fileSize: Double? = Constants.roundOffDecimal(pickedFile!!.length().toDouble() / (1024 * 1024))
                        val fileDetails = "{${pickedFile.name} || ${pickedFile.extension} || $fileSize MB}"
                        val fileExt = pickedFile.extension
                        Log.d("fileDetails_b", fileDetails)
                        // Only png, jpeg and jpg, matched without regard to case, get a thumbnail
                        // of the picked content. Every other extension shows the generic document
                        // icon.
                        if (fileExt.equals("png", true)
                                || fileExt.equals("jpeg", true) ||
                                fileExt.equals("jpg", true)
                        ) {
                            genAttachedLayerImg!!.setImageURI(uri)
                        } else {
                            genAttachedLayerImg!!.setImageResource(R.drawable.ic_default_doc_test)
                        }
                        val str = "${pickedFile.name} - $fileSize MB"
                        attachmentNameText!!.setText(str)
                    }

                    // A failed body build leaves the attachment state unchanged, so no preview
                    // appears and sending stays on the text path.
                    override fun onError(error: String) {
                    }

                })
                fileUpload.createRequestBody()

                Log.d("fileUri: ", uri.toString())
            }
            Log.e("selectedFileData", "" + data)

        } else if (requestCode == REQUEST_CAMERA_PIC && resultCode == Activity.RESULT_OK) {

            // imageUri must already have been set by cameraNewIntent (or restored after
            // recreation). Reading a lateinit property before it is set throws.
            val uri: Uri = imageUri


            // The camera wrote the full-size photo into the MediaStore entry behind imageUri, so
            // that entry is what gets copied to a file.
            val pickedFile: File? = FileUtils.from(this, uri)


            val fileUpload = FileUploadUtilClass(this, uri, object : FileUploadUtilClass.OnRequestBodyCallBack {
                override fun onGettingRequestBody(requestBody: RequestBody) {

                    buttonSend!!.isEnabled = true
                    genAttachmentLayer!!.visibility = View.VISIBLE
                    hasAttachment = true
                    fileAttachment = pickedFile
                    val fileSize: Double? = Constants.roundOffDecimal(pickedFile!!.length().toDouble() / (1024 * 1024))
                    val fileDetails = "{${pickedFile.name} || ${pickedFile.extension} || $fileSize MB}"
                    val fileExt = pickedFile.extension
                    Log.d("fileDetails_b", fileDetails)
                    if (fileExt.equals("png", true)
                            || fileExt.equals("jpeg", true) ||
                            fileExt.equals("jpg", true)
                    ) {
                        genAttachedLayerImg!!.setImageURI(uri)
                    } else {
                        genAttachedLayerImg!!.setImageResource(R.drawable.ic_default_doc_test)
                    }
                    val str = "${pickedFile.name} - $fileSize MB"
                    attachmentNameText!!.setText(str)
                }

                override fun onError(error: String) {
                }

            })
            // Starts building the request body; the preview appears only when onGettingRequestBody
            // runs.
            fileUpload.createRequestBody()
            Log.d("fileUri_cam_a", uri.toString())
        }
    }

    /**
     * Opens the picker only for REQUEST_PERMISSION and only when the first listed permission, the
     * camera, was granted. Other request codes, such as the camera's or the call code 42, fall
     * through without action.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission has been granted, continue as usual
                Log.i("REQUEST_PERMISSION", "Permission has been granted by user")
                showPickerDialog(REQUEST_CAMERA_PIC, REQUEST_LIB_PIC)
            } else {
                // Permission was denied or request was cancelled
                Log.i("REQUEST_PERMISSION", "Permission has been denied by user")
            }
        }


    }

    /**
     * Starts the camera with a MediaStore entry as its output target and saves that entry's URI in
     * imageUri for onActivityResult. When the camera permission is missing on API 23 and above, it
     * requests the permission instead, using the camera request code.
     */
    private fun cameraNewIntent(camera: Int) {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ) {
            requestPermissions(
                    arrayOf(android.Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    camera
            )
        } else {
            // An empty image row is inserted first. The camera needs an EXTRA_OUTPUT location to
            // write a full-size photo instead of a thumbnail.
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, "New Picture")
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera")
            // Set before the camera starts, because onActivityResult reads imageUri and
            // onSaveInstanceState keeps it if the activity is recreated in between.
            imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(intent, camera)
        }
    }

    /**
     * Picker dialog: camera or file library
     */
    private fun showPickerDialog(camera: Int, library: Int) {
        // The positive button leads to the camera flow and the negative one to the system file
        // chooser. Each result comes back under the request code passed in here.
        AlertDialog.Builder(this)
                .setTitle("Select File")
                .setPositiveButton("Camera", DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    cameraNewIntent(camera)
                })
                .setNegativeButton("From Library", DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()

                    // Any MIME type may be picked, one item at a time.
                    val intent = Intent()
                            .setType("*/*")
                            .setAction(Intent.ACTION_GET_CONTENT)
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)

                    startActivityForResult(Intent.createChooser(intent, "Select a file"), library)

                })
                .show()
    }


    override fun onBackPressed() {
        hideSoftKeyboard(this@ChatActivityPage)
        super.onBackPressed()
    }

    /**
     * Calls servicePhoneNumber directly once CALL_PHONE is held and does nothing for an empty
     * number. Without the permission on API 23 and above, it only requests it with code 42 and
     * does not place the call afterwards.
     */
    fun checkPhoneCalllPermission() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ) {
            requestPermissions(
                    arrayOf(android.Manifest.permission.CALL_PHONE),
                    42
            )
        } else {
            if (servicePhoneNumber!!.length != 0) {
                startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + servicePhoneNumber)))
            }

        }

    }

    /**
     * Registers a fresh receiver each time the screen comes to the front. Each
     * "EnterpriseChatReceiver" broadcast then triggers a full reload unless a request is in
     * flight.
     */
    override fun onResume() {
        super.onResume()
        //registered the mreceiver here
        mReceiver = object : BroadcastReceiver() {
            //When Event is published, onReceive method is called
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast that arrives during another request is dropped, not retried.
                if (!isApiWorking) {
                    loadChatBroadCastApiFunction()
                }

                Log.e("ICM_FirBaseChatP", "chat recieved")
            }
        }
        // The receiver listens for the "EnterpriseChatReceiver" action, and a new instance is
        // registered on every resume and unregistered on pause.
        registerReceiver(mReceiver, IntentFilter("EnterpriseChatReceiver"))
    }

    /**
     * Pairs with the registration in onResume, so broadcasts are not handled while the screen is
     * in the background.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(mReceiver)
    }

    // The camera writes into imageUri, so a photo taken while the screen was recreated still has it.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::imageUri.isInitialized) outState.putParcelable("imageUri", imageUri)
    }


    /**
     * Same full reload as loadChatListApiFunction but without the progress dialog, for use after
     * sends and broadcasts. It resets paging and rebuilds the list from the response, so older
     * pages loaded before are dropped and the list scrolls back to the newest row.
     */
    fun loadChatBroadCastApiFunction() {
        try {

            isApiWorking = true
            val input = JsonObject()
            input.addProperty("userKey", "" + appref!!.userKey)
            if (foruser.isNotEmpty()) {
                input.addProperty("foruser", "" + foruser)
                input.addProperty("groupkey", "" + groupkey)
                input.addProperty("chattype", "g")
            } else {
                input.addProperty("chattype", "s")
            }
            // Resetting here means the next scroll to the top asks for offset 1 again, matching
            // the freshly rebuilt list.
            pagenumber = 0
            Log.e("ChatList_in", sharedUserKey + " , " + input)
            webmanager.SessionrequestforChat(
                    input,
                    "users/chat/" + sharedUserKey,


                    object : webservicelistener {
                        override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {


                            Log.e("ChatList_S", "" + response)
                            isApiWorking = false

                            chatResponse = response
                            if (response.has("userdetails") && response.get("userdetails") != null) {
                                userdetails = response.getAsJsonObject("userdetails")
                                if (userdetails.has("namelabel") && userdetails.get("namelabel") != null) {
                                    userNameTextView!!.setText("" + userdetails.get("namelabel").asString)
                                }
                                if (userdetails.has("imageLink") && userdetails.get("imageLink") != null && userdetails.get("imageLink").asString.isNotEmpty()) {
                                    imageLoading(userdetails.get("imageLink").asString, profileimage!!, PeltaRaXApplication.profile_pic_options, PeltaRaXApplication.imageLoader)
                                }
                                if (userdetails.has("lastseen") && userdetails.get("lastseen") != null && userdetails.get("lastseen").asString.isNotEmpty()) {
                                    onlineStatusText!!.setText("" + userdetails.get("lastseen").asString)
                                }
                            }

                            if (response.has("chats")) {
                                chat_recyclerView!!.visibility = View.VISIBLE
                                if (response.get("chats").isJsonArray) {
                                    messageArray = response.get("chats").asJsonArray
                                    for (i in 0 until messageArray!!.size()) {
                                        dataarray1.add(messageArray!![i].asJsonObject)
                                    }
                                    // Rebuilds from chatResponse, set a few lines above, so the
                                    // list and totalcount both reflect this response.
                                    populateChatViewData()
                                }

                            } else {
                                chat_recyclerView!!.visibility = View.GONE
                            }
                        }

                        override fun responsefailure(failuremessage: String) {
                            Log.e("ChatList_F", "" + failuremessage)
                            chat_recyclerView!!.visibility = View.GONE
                            isApiWorking = false
                            ShowSnackbarF(failuremessage)

                        }

                    }
            )

        } catch (e: Exception) {
            Log.e("ChatList_Exc", "" + e)
            isApiWorking = false

        }


    }

}
