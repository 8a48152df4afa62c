/*
 * Shows the user's file cabinet as a list of sections whose child rows are folders or files. From
 * it the user can open, preview, rename, delete, upload, download and change the privacy of those
 * items. Each change posts to a filecabinet endpoint through WebManager, and every success handler
 * calls getFileCabinetList again, so the screen is redrawn from a fresh server listing. Row
 * callbacks from the list adapter copy the tapped row into the selected* fields and downloadURL,
 * and the settings menu, the name dialog and the request methods read those fields afterwards, so
 * a row handler must run first. Camera and library picks return through onActivityResult and end
 * in uploadFileApiFunction. Downloads use the system DownloadManager from Android 10 and
 * PRDownloader below it.
 */
package com.talriria.enterprise.activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.Status
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.interfaces.FileMainChildListListener
import com.talriria.enterprise.interfaces.FileMainParentListListener
import com.talriria.enterprise.interfaces.SettingsMenuListener
import com.talriria.enterprise.recycleradapters.FileCabinetMainListAdapter
import com.talriria.enterprise.recycleradapters.SettingsPopupMenuAdapter
import com.talriria.enterprise.utils.Constants
import com.talriria.enterprise.utils.FileUploadUtilClass
import com.talriria.enterprise.utils.FileUtils
import com.talriria.enterprise.utils.UtilsJavaClass

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response

/**
 * Acts as the listener for parent rows, child rows and settings popup taps, so row and menu events
 * all arrive as callbacks on this activity.
 */
class FileCabinetMain : BaseActivity(), FileMainParentListListener, FileMainChildListListener,
    SettingsMenuListener {
    var fileListMainRecyclerView: RecyclerView? = null
    var backImageView: ImageView? = null
    var createButton: Button? = null
    var pageTitleText: TextView? = null
    var profileImage: ImageView? = null
    var profileName: TextView? = null
    var mGridLayoutManagerOther: GridLayoutManager? = null
    var fileCabinetMainListAdapter: FileCabinetMainListAdapter? = null
    internal var webmanager = WebManager()
    /**
     * Column count for mGridLayoutManagerOther; with 1 and vertical orientation the grid lays rows
     * out like a plain list.
     */
    var numberOfColumnsOther = 1
    var settingsMenuListDialog: Dialog? = null
    /**
     * Holds the last listing from the server. Each entry is a section whose "folders" array holds
     * the child rows that the child handlers index by parentposition and pos.
     */
    var folderList = JsonArray()
    var recycleViewDialogue: RecyclerView? = null
    /**
     * Read from the launching intent; while it stays empty onCreate never loads the listing. It is
     * also sent with listing, delete, create and edit requests and appended to the upload path.
     */
    var userkey = ""
    /**
     * Menu options of the row last opened through the settings or privacy icon;
     * SettingsPopupMenuAdapter shows them and onSettingsMenuItemClicked indexes them by position.
     */
    var settingsMenuList = JsonArray()
    /**
     * selectedFolderFileKey, selectedIsFolder, selectedFolderFileName and selectedFolderIsPrivate
     * describe the row the user last acted on. Each row handler overwrites them, and the menu, the
     * dialogs, updatePermission and deleteFileFolder read them later.
     */
    var selectedFolderFileKey = ""
    var selectedIsFolder = ""
    var selectedFolderFileName = ""
    /**
     * Uses "1" for private, "0" for public and "-1" when privacy is unknown or does not apply.
     * File rows always set "-1", and showMenuEditPopupDialog takes the integer form as its initial
     * radio choice.
     */
    var selectedFolderIsPrivate = "-1"
    /**
     * Filled from the listing response. Uploads send folderkey and orguserkey with the file, so
     * they carry whatever the last successful listing returned, or stay empty before one.
     */
    var folderkey = ""
    var orguserkey = ""
    var menuEditDialog: Dialog? = null
    var prgressLinearLayout: RelativeLayout? = null
    var progressBarOne: ProgressBar? = null
    var textViewProgressOne: TextView? = null
    /**
     * When true, the in-app download skips its start toast and its completion notification.
     */
    var isShare = false
    /**
     * REQUEST_CAMERA and SELECT_FILE tell apart the results that reach onActivityResult.
     */
    private val REQUEST_CAMERA = 888
    private val SELECT_FILE = 999
    private val REQUEST_PERMISSION = 222

    /**
     * Assigned by cameraIntent and kept across recreation (onSaveInstanceState). Reading it before
     * that throws UninitializedPropertyAccessException.
     */
    internal lateinit var imageUri: Uri
    /**
     * Set only for file rows by the settings and privacy handlers. An empty value makes the
     * download menu item show an error instead of downloading.
     */
    internal var downloadURL: String? = ""
    internal var downloadURLName: String? = "test.pdf"
    /**
     * Id of the current PRDownloader task. It is 0 before any task has started and is reset to 0
     * after a cancel or an error.
     */
    internal var downloadIdOne = 0
    private var dirPath: String? = null
    /**
     * Shown when a download is queued or starts; on the PRDownloader path it is skipped while
     * isShare is true.
     */
    var downloadmessage = "File is being downloaded. Please see the notification bar for details."


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the camera output uri before the views are set up, so a capture result that
        // arrives after recreation can still find the photo.
        savedInstanceState?.getParcelable<Uri>("imageUri")?.let { imageUri = it }
        setContentView(R.layout.filecabinet)
        fileListMainRecyclerView = findViewById(R.id.fileListMainRecyclerView)
        backImageView = findViewById(R.id.backImageView)
        pageTitleText = findViewById(R.id.pageTitleText)
        createButton = findViewById(R.id.createButton)
        profileImage = findViewById(R.id.profileImage)
        profileName = findViewById(R.id.profileName)
        prgressLinearLayout = findViewById(R.id.prgressLinearLayout)
        progressBarOne = findViewById(R.id.progressBarOne)
        textViewProgressOne = findViewById(R.id.textViewProgressOne)
        // Only a non-null userkey extra replaces the empty default.
        val extras = intent.extras
        if (extras != null) {
            if (extras.getString("userkey") != null) {
                userkey = extras.getString("userkey")!!
            }
        }

        mGridLayoutManagerOther = GridLayoutManager(this, numberOfColumnsOther)
        mGridLayoutManagerOther!!.orientation = LinearLayoutManager.VERTICAL
        fileListMainRecyclerView!!.layoutManager = mGridLayoutManagerOther
        fileListMainRecyclerView!!.itemAnimator = DefaultItemAnimator()
        backImageView!!.setOnClickListener { onBackPressed() }
        // Opens the picker for a new folder, a camera photo or a library file.
        createButton!!.setOnClickListener { showPIckerDialog() }
        // Without a userkey no listing is requested and the list stays empty.
        if (userkey.length > 0) {
            getFileCabinetList()
        }
    }


    // Reloads the listing when the sub cabinet screen returns a result
    var subCabinetLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult(),
            object : ActivityResultCallback<ActivityResult> {
                // Registered in a property initializer, which runs during construction and so
                // before the activity starts, as registerForActivityResult requires. Only
                // RESULT_OK with a non-null data intent reloads; a cancel or an empty result keeps
                // the current list.
                override fun onActivityResult(result: ActivityResult) {
                    if (result.resultCode == Activity.RESULT_OK) {
                        val data = result.data
                        Log.e("callBackIntent", "data_ $data")
                        if (data != null) {
                            getFileCabinetList()
                        }
                    }
                }
            })

    override fun onResume() {
        super.onResume()
    }

    // The camera writes into imageUri, so a photo taken while the screen was recreated still has it.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::imageUri.isInitialized) outState.putParcelable("imageUri", imageUri)
    }

    /**
     * Posts userkey to filecabinet/listing and applies the response field by field. Each of
     * username, folderkey, orguserkey, userimage and folderList is taken only when Constants
     * reports it valid, so a missing field keeps its previous value. The adapter is created on the
     * first valid folderList and afterwards only receives the new array through updateArrayList.
     * Every change method ends by calling this method, so it is also how the screen refreshes.
     */
    fun getFileCabinetList() {
        try {
            // The progress dialog is hidden on success, on failure and when building the request
            // throws, so each path closes it.
            showProgressDialog("")
            val params = JsonObject()
            params.addProperty("userkey", userkey)
            webmanager.Sessionrequestforuser(
                params,
                "filecabinet/listing",
                object : webservicelistener {
                    override fun responseSucess(
                        response: JsonObject,
                        responsedata: Response<JsonObject>,
                        sucessmessage: String
                    ) {
                        if (Constants.isValidJsonStringData(response, "username")) {
                            profileName!!.text = response.get("username").asString
                        }

                        if (Constants.isValidJsonStringData(response, "folderkey")) {
                            folderkey = response.get("folderkey").asString
                        }

                        if (Constants.isValidJsonStringData(response, "orguserkey")) {
                            orguserkey = response.get("orguserkey").asString
                        }

                        if (Constants.isValidJsonStringData(response, "userimage")) {
                            val Imagepath = response.get("userimage").asString
                            imageLoading(
                                Imagepath,
                                profileImage!!,
                                PeltaRaXApplication.profile_pic_options,
                                PeltaRaXApplication.imageLoader
                            )
                        }
                        if (Constants.isValidJsonArrayData(response, "folderList")) {
                            folderList = response.get("folderList").asJsonArray
                            if (fileCabinetMainListAdapter == null) {
                                fileCabinetMainListAdapter =
                                    FileCabinetMainListAdapter(
                                        applicationContext,
                                        folderList,
                                        folderList.size(),
                                        this@FileCabinetMain,
                                        this@FileCabinetMain
                                    )

                                fileListMainRecyclerView!!.adapter = fileCabinetMainListAdapter
                            } else {
                                fileCabinetMainListAdapter!!.updateArrayList(folderList)
                            }

                        }
                        // Reached even when folderList is absent or invalid, in which case the
                        // list keeps its previous rows.
                        hideProgressDialog()
                    }

                    override fun responsefailure(failuremessage: String) {
                        hideProgressDialog()
                        showToastFailure(failuremessage)
                    }
                })
        } catch (e: Exception) {
            Log.e("File_Exc", "" + e)
            hideProgressDialog()
        }
    }

    /**
     * Parent rows take no action; only child rows react to taps.
     */
    override fun onParentFileItemClicked(mview: View, pos: Int) {

    }

    /**
     * Handles a tap on the child row at folderList[parentposition].folders[pos]. A row with
     * is_folder "1" opens FileCabinetSub through subCabinetLauncher with the keys it needs and
     * returns, so that screen's result can reload this list. Otherwise a row with show_preview "1"
     * opens ICDocumentViewActivity on its file_path, and a row that is neither does nothing.
     */
    override fun onChildFileListItemClicked(mview: View, pos: Int, parentposition: Int) {
        val parentObject = folderList.get(parentposition).asJsonObject
        val childDocArray = parentObject.get("folders").asJsonArray
        val childObject = childDocArray.get(pos).asJsonObject
        if (Constants.isValidJsonStringData(childObject, "is_folder")) {
            if (childObject.get("is_folder").asString.equals("1")) {
                selectedIsFolder = childObject.get("is_folder").asString
                selectedFolderFileKey = childObject.get("folderkey").asString
                selectedFolderFileName = childObject.get("foldername").asString
                // A missing cabinet_isprivate falls back to "0", public.
                selectedFolderIsPrivate = if (Constants.isValidJsonStringData(childObject, "cabinet_isprivate")) childObject.get("cabinet_isprivate").asString else "0"
                val mIntent = Intent(applicationContext, FileCabinetSub::class.java)
                mIntent.putExtra("sharedUserKey", "" + userkey)
                mIntent.putExtra("folderkey", "" + selectedFolderFileKey)
                mIntent.putExtra("orguserkey", "" + orguserkey)
                subCabinetLauncher.launch(mIntent)
                return
            }
        }

        if (Constants.isValidJsonStringData(childObject, "show_preview")) {
            if (childObject.get("show_preview").asString.equals("1")) {
                selectedIsFolder = if (Constants.isValidJsonStringData(childObject, "is_folder")) childObject.get("is_folder").asString else "0"
                selectedFolderFileKey = childObject.get("filekey").asString
                selectedFolderFileName = childObject.get("filename").asString
                // A preview is always of a file, so privacy gets the not-applicable value -1.
                selectedFolderIsPrivate = "-1"
                val filePath = childObject.get("file_path").asString
                val mIntent = Intent(applicationContext, ICDocumentViewActivity::class.java)
                mIntent.putExtra("preview_Url", "" + filePath)
                mIntent.putExtra("downloadURLName", "" + selectedFolderFileName)
                // isDownload is passed as the string "1", not as a boolean.
                mIntent.putExtra("isDownload", "1")
                startActivity(mIntent)
            }
        }
    }

    /**
     * Opens the settings popup only when the row has show_settings_menu "1" and a valid
     * settings_menu_options array; otherwise the tap does nothing. Before the popup is shown, the
     * row is copied into the selection fields. File rows are also copied into downloadURL and
     * downloadURLName, so a later download choice has a source. Folder rows read folderkey and
     * foldername, and file rows read filekey, filename and file_path.
     */
    override fun onChildFileSettingsClicked(mview: View, pos: Int, parentposition: Int) {
        val parentObject = folderList.get(parentposition).asJsonObject
        val childDocArray = parentObject.get("folders").asJsonArray
        val childObject = childDocArray.get(pos).asJsonObject


        if (Constants.isValidJsonStringData(childObject, "show_settings_menu")) {
            if (childObject.get("show_settings_menu").asString.equals("1")) {
                if (Constants.isValidJsonArrayData(childObject, "settings_menu_options")) {
                    settingsMenuList = childObject.get("settings_menu_options").asJsonArray
                    if (Constants.isValidJsonStringData(childObject, "is_folder")) {
                        if (childObject.get("is_folder").asString.equals("1")) {
                            selectedIsFolder = childObject.get("is_folder").asString
                            selectedFolderFileKey = childObject.get("folderkey").asString
                            selectedFolderFileName = childObject.get("foldername").asString
                            selectedFolderIsPrivate = if (Constants.isValidJsonStringData(childObject, "cabinet_isprivate")) childObject.get("cabinet_isprivate").asString else "0"
                        } else {
                            selectedIsFolder = childObject.get("is_folder").asString
                            selectedFolderFileKey = childObject.get("filekey").asString
                            selectedFolderFileName = childObject.get("filename").asString
                            downloadURL = childObject.get("file_path").asString
                            downloadURLName = childObject.get("filename").asString
                            selectedFolderIsPrivate = "-1"
                        }
                    } else {
                        // Rows without a valid is_folder are treated as files.
                        selectedIsFolder = "0"
                        selectedFolderFileKey = childObject.get("filekey").asString
                        selectedFolderFileName = childObject.get("filename").asString
                        downloadURL = childObject.get("file_path").asString
                        downloadURLName = childObject.get("filename").asString
                        selectedFolderIsPrivate = "-1"
                    }
                    showMenuPopupDialog()
                }
            }
        }

    }

    /**
     * Toggles a child row's privacy with one tap, without showing a menu, but still only when the
     * row has a valid settings_menu_options array, which it stores as settingsMenuList. A row with
     * cabinet_isprivate "1" is sent as markaspublic. Any other value, or a missing field, is sent
     * as markasprivate; for example "0" becomes markasprivate and so isprivate "1". Folder rows
     * return after sending, and the file branch below makes the same choice using the file keys.
     */
    override fun onChildFilePrivacyClicked(mview: View, pos: Int, parentposition: Int) {
        val parentObject = folderList.get(parentposition).asJsonObject
        val childDocArray = parentObject.get("folders").asJsonArray
        val childObject = childDocArray.get(pos).asJsonObject

        if (Constants.isValidJsonArrayData(childObject, "settings_menu_options")) {
            settingsMenuList = childObject.get("settings_menu_options").asJsonArray

            if (Constants.isValidJsonStringData(childObject, "is_folder")) {
                if (childObject.get("is_folder").asString.equals("1")) {
                    selectedIsFolder = childObject.get("is_folder").asString
                    selectedFolderFileKey = childObject.get("folderkey").asString
                    selectedFolderFileName = childObject.get("foldername").asString
                    selectedFolderIsPrivate = if (Constants.isValidJsonStringData(childObject, "cabinet_isprivate")) childObject.get("cabinet_isprivate").asString else "0"

                    if (Constants.isValidJsonStringData(childObject, "cabinet_isprivate")) {
                        if (childObject.get("cabinet_isprivate").asString.equals("1")) {
                            updatePermission("markaspublic")
                        } else {
                            updatePermission("markasprivate")
                        }
                    } else {
                        updatePermission("markasprivate")
                    }

                    return
                }
            }
            // Reached for rows whose is_folder is missing or not "1", which are handled as files.
            selectedIsFolder = if (Constants.isValidJsonStringData(childObject, "is_folder")) childObject.get("is_folder").asString else "0"
            selectedFolderFileKey = childObject.get("filekey").asString
            selectedFolderFileName = childObject.get("filename").asString
            downloadURL = childObject.get("file_path").asString
            downloadURLName = childObject.get("filename").asString
            selectedFolderIsPrivate = "-1"
            if (Constants.isValidJsonStringData(childObject, "cabinet_isprivate")) {
                if (childObject.get("cabinet_isprivate").asString.equals("1")) {
                    updatePermission("markaspublic")
                } else {
                    updatePermission("markasprivate")
                }
            } else {
                updatePermission("markasprivate")
            }

        }
    }

    /**
     * Builds a new Dialog on each call and stores it in settingsMenuListDialog, which
     * onSettingsMenuItemClicked dismisses. It cannot be cancelled with back or an outside touch,
     * so the close button or a menu choice closes it. The adapter lists settingsMenuList and
     * reports taps to this activity through SettingsMenuListener.
     */
    private fun showMenuPopupDialog() {
        settingsMenuListDialog = Dialog(this, R.style.DialogFragmentThemeB)
        settingsMenuListDialog!!.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        settingsMenuListDialog!!.window!!
            .setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        // requestWindowFeature must come before setContentView, because a window feature cannot be
        // requested once content has been set.
        settingsMenuListDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        settingsMenuListDialog!!.setCancelable(false)
        settingsMenuListDialog!!.setContentView(R.layout.popup_common_list)
        val wmlp = settingsMenuListDialog!!.window!!.attributes
        wmlp.gravity = Gravity.CENTER
        val popupTitle = settingsMenuListDialog!!.findViewById<TextView>(R.id.titlePopup)
        val closeButton = settingsMenuListDialog!!.findViewById<Button>(R.id.closeButton)
        recycleViewDialogue = settingsMenuListDialog!!.findViewById(R.id.recycle_dialogue)
        closeButton!!.setOnClickListener { settingsMenuListDialog!!.dismiss() }
        recycleViewDialogue!!.layoutManager = LinearLayoutManager(
            applicationContext, RecyclerView.VERTICAL,
            false
        )
        popupTitle!!.text = "menu"
        recycleViewDialogue!!.adapter = SettingsPopupMenuAdapter(
            applicationContext,
            settingsMenuList, this
        )

        if (settingsMenuListDialog != null) {
            if (!settingsMenuListDialog!!.isShowing) {
                settingsMenuListDialog!!.show()
            }
        }
    }

    /**
     * Looks up the tapped option by position in settingsMenuList and acts on its key, using the
     * selection left by the last row handler. markaspublic and markasprivate go straight to
     * updatePermission, edit and rename open the name dialog, delete asks for confirmation first,
     * and download starts a download. An option without a valid key, or with any other key, only
     * closes the popup.
     */
    override fun onSettingsMenuItemClicked(v: View, position: Int) {
        val menuObject = settingsMenuList.get(position).asJsonObject
        if (Constants.isValidJsonStringData(menuObject, "key")) {
            settingsMenuListDialog!!.dismiss()
            val key = menuObject.get("key").asString
            if (key.equals("markaspublic") || key.equals("markasprivate")) {
                updatePermission(key)
            } else if (key.equals("edit")) {
                // edit always opens the dialog in folder mode with the stored privacy. rename
                // below checks selectedIsFolder instead and opens file mode with privacy -1 for
                // files.
                showMenuEditPopupDialog(
                    true, selectedFolderFileName,
                    selectedFolderFileKey, selectedFolderIsPrivate.toInt()
                )
            } else if (key.equals("rename")) {
                if (selectedIsFolder.equals("1")) {
                    showMenuEditPopupDialog(
                        true, selectedFolderFileName,
                        selectedFolderFileKey, selectedFolderIsPrivate.toInt()
                    )
                } else {
                    showMenuEditPopupDialog(
                        false, selectedFolderFileName,
                        selectedFolderFileKey, -1
                    )
                }
            } else if (key.equals("delete")) {
                val builder = AlertDialog.Builder(this)
                if (selectedIsFolder.equals("1")) {
                    builder.setMessage("Are you sure you want to delete this folder ?")
                } else {
                    builder.setMessage("Are you sure you want to delete this file ?")
                }

                // The delete request is sent only after Yes; Cancel closes the dialog and leaves
                // the selection as it was.
                builder.setPositiveButton(
                    "Yes"
                ) { dialog, which ->
                    deleteFileFolder()
                }
                builder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }
                val alert = builder.create()
                alert.show()
            } else if (key.equals("download")) {
                // From Android 10 the system DownloadManager is used, older versions download in-app
                if (downloadURL!!.length > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // On this path no storage permission is requested. The system
                        // DownloadManager writes into the public Downloads directory itself.
                        downloadFile(downloadURLName!!, "ICM_Enterprise", downloadURL!!)
                    } else {
                        // When permission is missing, isStoragePermissionGranted requests it and
                        // returns false. onRequestPermissionsResult only logs the answer, so after
                        // a grant the download starts only when the user taps download again.
                        if (isStoragePermissionGranted()) {
                            downloadFile(downloadURLName.toString())
                        }

                    }
                } else {
                    showToastFailure("Download URL not available.")
                }


            }
        } else {
            settingsMenuListDialog!!.dismiss()
        }
    }

    /**
     * Sends the selected key, a type of folder or file and an isprivate flag to
     * filecabinet/changepermission. markaspublic maps to isprivate "0" and every other key maps to
     * "1", so markasprivate, or any unexpected string, asks for private. Success reloads the
     * listing, and failure shows the server message.
     */
    fun updatePermission(privacykey: String) {
        try {
            showProgressDialog("")
            val params = JsonObject()
            params.addProperty("key", selectedFolderFileKey)

            if (selectedIsFolder.equals("1")) {
                params.addProperty("type", "folder")
            } else {
                params.addProperty("type", "file")
            }

            if (privacykey.equals("markaspublic")) {
                params.addProperty("isprivate", "0")
            } else {
                params.addProperty("isprivate", "1")
            }


            webmanager.Sessionrequestforuser(
                params,
                "filecabinet/changepermission",
                object : webservicelistener {
                    override fun responseSucess(
                        response: JsonObject,
                        responsedata: Response<JsonObject>,
                        sucessmessage: String
                    ) {
                        hideProgressDialog()
                        getFileCabinetList()
                    }

                    override fun responsefailure(failuremessage: String) {
                        hideProgressDialog()
                        showToastFailure(failuremessage)
                    }
                })
        } catch (e: Exception) {
            Log.e("File_Exc", "" + e)
            hideProgressDialog()
        }
    }

    /**
     * Deletes the selected item through filecabinet/delete, sending the selection key, userkey and
     * a type taken from selectedIsFolder ("1" means folder, anything else file). Success reloads
     * the listing.
     */
    fun deleteFileFolder() {
        try {
            showProgressDialog("")
            val params = JsonObject()
            params.addProperty("key", selectedFolderFileKey)
            params.addProperty("userkey", userkey)

            if (selectedIsFolder.equals("1")) {
                params.addProperty("type", "folder")
            } else {
                params.addProperty("type", "file")
            }

            webmanager.Sessionrequestforuser(
                params,
                "filecabinet/delete",
                object : webservicelistener {
                    override fun responseSucess(
                        response: JsonObject,
                        responsedata: Response<JsonObject>,
                        sucessmessage: String
                    ) {
                        hideProgressDialog()
                        getFileCabinetList()
                    }

                    override fun responsefailure(failuremessage: String) {
                        hideProgressDialog()
                        showToastFailure(failuremessage)
                    }
                })
        } catch (e: Exception) {
            Log.e("File_Exc", "" + e)
            hideProgressDialog()
        }
    }

    /**
     * Shows the name dialog for creating or editing a folder or renaming a file. isPrivate starts
     * at isPrivateFolder and the radio listener overwrites it, so the save button reads the latest
     * choice; -1 leaves both radios unchecked. Save rejects an empty trimmed name first, then a
     * folder with no privacy chosen. A folder with an empty folderkey is created, a folder with a
     * key is edited, and a file is renamed. The request methods dismiss the dialog only on
     * success, so a failed request leaves it open for another try.
     */
    private fun showMenuEditPopupDialog(
        isFolder: Boolean,
        folderName: String,
        folderkey: String,
        isPrivateFolder: Int
    ) {
        var isPrivate = -1
        menuEditDialog = Dialog(this, R.style.DialogFragmentThemeB)
        menuEditDialog!!.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        menuEditDialog!!.window!!
            .setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        menuEditDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        menuEditDialog!!.setCancelable(false)
        menuEditDialog!!.setContentView(R.layout.popup_file_edit)
        val wmlp = menuEditDialog!!.window!!.attributes

        wmlp.gravity = Gravity.CENTER
        val closeButton: Button = menuEditDialog!!.findViewById(R.id.closeButton)
        val titleTextLabel: TextView = menuEditDialog!!.findViewById(R.id.titleTextLabel)
        val folderNameEditText: EditText = menuEditDialog!!.findViewById(R.id.folderNameEditText)
        val saveButton: Button = menuEditDialog!!.findViewById(R.id.saveButton)
        val privacyLayer: LinearLayout = menuEditDialog!!.findViewById(R.id.privacyLayer)
        val privacyRgroup: RadioGroup = menuEditDialog!!.findViewById(R.id.privacyRgroup)
        val privateRButton: RadioButton = menuEditDialog!!.findViewById(R.id.privateRButton)
        val publicRButton: RadioButton = menuEditDialog!!.findViewById(R.id.publicRButton)
        // 1 = private, 0 = public
        privacyRgroup.setOnCheckedChangeListener { group, checkedId ->
            isPrivate = if (privacyRgroup.checkedRadioButtonId == R.id.privateRButton) 1 else 0
        }
        // Example: Create Folder passes -1, so no radio is checked and save keeps asking for a
        // privacy choice until the user picks one. A private folder passes 1 and preselects the
        // private button.
        isPrivate = isPrivateFolder
        if (isPrivate == 1) {
            privateRButton.isChecked = true
        } else if (isPrivate == 0) {
            publicRButton.isChecked = true
        }
        // Privacy applies only to folders, so for files the radio group is hidden and the -1 check
        // on save is skipped.
        if (isFolder) {
            titleTextLabel.text = "Folder Name"
            folderNameEditText.hint = "Enter Folder Name"
            privacyLayer.visibility = View.VISIBLE
        } else {
            titleTextLabel.text = "File Name"
            folderNameEditText.hint = "Enter File Name"
            privacyLayer.visibility = View.GONE
        }
        closeButton.setOnClickListener { menuEditDialog!!.dismiss() }
        if (folderName != null) {
            // A blank name, as from Create Folder, leaves the field empty so its hint shows.
            if (folderName.trim().length > 0) {
                folderNameEditText.setText(folderName)
            }
        }

        // An empty key creates a new folder, otherwise the existing folder or file is edited
        saveButton.setOnClickListener { v ->
            val folderName = folderNameEditText.text.toString()
            val cVal = folderName.trim().length
            if (cVal == 0) {
                if (isFolder) {
                    showToastFailure("Please enter folder name.")
                } else {
                    showToastFailure("Please enter file name.")
                }

            } else if (isPrivate == -1 && isFolder) {
                showToastFailure("Please select folder privacy.")
            } else {
                // Names are trimmed before they are sent, so "  Reports " is saved as "Reports".
                if (isFolder) {
                    if (folderkey.length == 0) {
                        createFolder(folderNameEditText.text.toString().trim(), isPrivate)
                    } else {
                        editFolder(
                            folderkey,
                            folderNameEditText.text.toString().trim(),
                            isPrivate
                        )
                    }
                } else {
                    editFileName(folderkey, folderNameEditText.text.toString().trim())
                }

            }

        }
        if (menuEditDialog != null) {
            if (!menuEditDialog!!.isShowing) {
                menuEditDialog!!.show()
            }
        }
    }

    /**
     * Posts userkey, foldername and isprivate as the string "1" or "0" to
     * filecabinet/folder/create. On success it closes the name dialog if it is still showing and
     * reloads the listing. On failure the dialog stays open and the server message is shown.
     */
    fun createFolder(foldername: String, isprivate: Int) {
        try {
            showProgressDialog("")
            val params = JsonObject()
            params.addProperty("userkey", userkey)
            params.addProperty("foldername", foldername)
            params.addProperty("isprivate", isprivate.toString())
            webmanager.Sessionrequestforuser(
                params,
                "filecabinet/folder/create",
                object : webservicelistener {
                    override fun responseSucess(
                        response: JsonObject,
                        responsedata: Response<JsonObject>,
                        sucessmessage: String
                    ) {
                        hideProgressDialog()
                        if (menuEditDialog != null) {
                            if (menuEditDialog!!.isShowing) {
                                menuEditDialog!!.dismiss()
                            }
                        }
                        getFileCabinetList()
                    }

                    override fun responsefailure(failuremessage: String) {
                        hideProgressDialog()
                        showToastFailure(failuremessage)
                    }
                })
        } catch (e: Exception) {
            Log.e("File_Exc", "" + e)
            hideProgressDialog()
        }
    }

    /**
     * Puts the folder key in the endpoint path, so key abc gives filecabinet/folder/abc/edit, and
     * sends the new name, privacy and userkey in the body. Success closes the dialog and reloads
     * the list.
     */
    fun editFolder(folderkey: String, foldername: String, isprivate: Int) {
        try {
            showProgressDialog("")
            val params = JsonObject()
            params.addProperty("foldername", foldername)
            params.addProperty("isprivate", isprivate.toString())
            params.addProperty("userkey", userkey)

            webmanager.Sessionrequestforuser(
                params,
                "filecabinet/folder/" + folderkey + "/edit",
                object : webservicelistener {
                    override fun responseSucess(
                        response: JsonObject,
                        responsedata: Response<JsonObject>,
                        sucessmessage: String
                    ) {
                        hideProgressDialog()

                        if (menuEditDialog != null) {
                            if (menuEditDialog!!.isShowing) {
                                menuEditDialog!!.dismiss()
                            }
                        }
                        getFileCabinetList()

                    }

                    override fun responsefailure(failuremessage: String) {
                        hideProgressDialog()
                        showToastFailure(failuremessage)
                    }
                })
        } catch (e: Exception) {
            Log.e("File_Exc", "" + e)
            hideProgressDialog()
        }
    }

    /**
     * Renames a file through filecabinet/file/<key>/rename with only the new filename in the body;
     * unlike the folder requests it sends no userkey.
     */
    fun editFileName(fileKey: String, fileName: String) {
        try {
            showProgressDialog("")
            val params = JsonObject()
            params.addProperty("filename", fileName)

            webmanager.Sessionrequestforuser(
                params,
                "filecabinet/file/" + fileKey + "/rename",
                object : webservicelistener {
                    override fun responseSucess(
                        response: JsonObject,
                        responsedata: Response<JsonObject>,
                        sucessmessage: String
                    ) {
                        hideProgressDialog()

                        if (menuEditDialog != null) {
                            if (menuEditDialog!!.isShowing) {
                                menuEditDialog!!.dismiss()
                            }
                        }
                        getFileCabinetList()

                    }

                    override fun responsefailure(failuremessage: String) {
                        hideProgressDialog()
                        showToastFailure(failuremessage)
                    }
                })
        } catch (e: Exception) {
            Log.e("File_Exc", "" + e)
            hideProgressDialog()
        }
    }


    /**
     * Offers three text items and matches the choice by its label, so the strings added here and
     * those compared below must stay equal. Create Folder opens the name dialog in folder mode
     * with an empty name, an empty key and privacy -1, which makes save create a new folder.
     */
    private fun showPIckerDialog() {
        val builderSingle =
            AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_NoActionBar)
        val arrayAdapter = ArrayAdapter<String>(this, R.layout.text_view_spinner)
        arrayAdapter.add("Create Folder")
        arrayAdapter.add("Camera")
        arrayAdapter.add("Library")
        builderSingle.setNegativeButton("Dismiss") { dialog, which -> dialog.dismiss() }
        builderSingle.setAdapter(arrayAdapter) { dialogInterface, i ->
            dialogInterface.dismiss()
            val strName = arrayAdapter.getItem(i)
            if (strName == "Camera") {
                cameraIntent()
            } else if (strName == "Library") {
                pickFileIntent()
            } else if (strName == "Create Folder") {
                showMenuEditPopupDialog(true, "", "", -1)
            }
        }
        builderSingle.show()
    }

    private fun cameraIntent() {
        // Permissions are requested only on API 23+ and only when camera is missing. Otherwise
        // the capture starts directly. REQUEST_CAMERA doubles as the permission request code and
        // the activity request code.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ) {
            // After this request the capture does not start. onRequestPermissionsResult only logs
            // the outcome, so once permission is granted the user picks Camera again.
            requestPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), REQUEST_CAMERA
            )
        } else {
            // The photo's MediaStore row is inserted first and its uri kept in imageUri, so the
            // camera app writes the image there and onActivityResult finds it again; the values
            // only set the title and description.
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, "New Picture")
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera")
            imageUri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )!!
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(intent, REQUEST_CAMERA)
        }
    }


    private fun pickFileIntent() {
        // Accepts any MIME type and asks for a single item; the chooser's result comes back with
        // SELECT_FILE.
        val intent = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        startActivityForResult(Intent.createChooser(intent, "Select a file"), SELECT_FILE)
    }



    /**
     * Handles only successful results: a library pick with SELECT_FILE and a photo with
     * REQUEST_CAMERA. Anything else, including a cancel, is only logged. Both paths turn the uri
     * into a File through FileUtils and call uploadFileApiFunction once FileUploadUtilClass
     * delivers a request body. That body is not passed on, because the upload builds its own from
     * the File.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SELECT_FILE && resultCode == Activity.RESULT_OK) {

            var fileUri: Uri? = null
            if (data != null) {
                fileUri = data.data
            }


            Log.e("Library_01", "" + data)
            if (data != null) {
                val clipData = data.clipData
                // A single pick arrives in data.data. A result carrying clipData, which multi-item
                // picks use, is only logged and nothing is uploaded.
                if (clipData == null){
                    Log.e("Library_01a", "" + data)
                    fileUri = data.data!!
                    val file = FileUtils.from(applicationContext, fileUri)

                    // The upload starts only after FileUploadUtilClass reports a request body. If
                    // it calls onError instead, nothing is uploaded and its message is shown.
                    FileUploadUtilClass(applicationContext, fileUri,
                        object : FileUploadUtilClass.OnRequestBodyCallBack {
                            override fun onGettingRequestBody(requestBody: RequestBody) {
                                uploadFileApiFunction(file!!)
                            }

                            override fun onError(error: String) {
                                showToastFailure(error)
                            }
                        }).createRequestBody()
                    Log.d("fileUri: ", fileUri.toString())
                }else{
                    Log.e("Library_01b", "" + clipData)
                }
            }
        }

        else if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // imageUri was set by cameraIntent or restored in onCreate, and the photo is located
            // through that stored uri rather than through data.
            val uriPath = imageUri
            val file = FileUtils.from( this, uriPath)

            FileUploadUtilClass(this, uriPath,
                object : FileUploadUtilClass.OnRequestBodyCallBack {
                    override fun onGettingRequestBody(requestBody: RequestBody) {
                        uploadFileApiFunction(file!!)
                    }

                    override fun onError(error: String) {
                        showToastFailure(error)
                    }
                }).createRequestBody()
            Log.d("fileUri_cam_a", uriPath.toString())

        }
        else{
            Log.e("Library_04", "" + data)
        }
    }

    fun uploadFileApiFunction(file: File) {
        try {
            val params = JsonObject()
            showProgressDialog("")
            val requestFile = RequestBody.create(MediaType.parse("*/*"), file)
            val body = MultipartBody.Part.createFormData("image", file.name, requestFile)
            val name = RequestBody.create(MediaType.parse("text/plain"), file.name)
            params.addProperty("orguserkey", orguserkey)
            params.addProperty("folderkey", folderkey)


            webmanager.SessionUploadfile(
                params, body, name,
                "filecabinet/file/upload/" + userkey,
                object : webservicelistener {
                    override fun responseSucess(
                        response: JsonObject,
                        responsedata: Response<JsonObject>,
                        sucessmessage: String
                    ) {
                        hideProgressDialog()
                        showToastSuccess(sucessmessage)
                        getFileCabinetList()
                    }

                    override fun responsefailure(failuremessage: String) {
                        hideProgressDialog()
                        showToastFailure(failuremessage)
                    }
                })
        } catch (e: Exception) {
            Log.e("Upload_Exc", "" + e)
            hideProgressDialog()
        }
    }

    /**
     * Starts, pauses or resumes an in-app PRDownloader download of downloadURL under the given
     * file name. A tap while the task is running pauses it and a tap while it is paused resumes
     * it, so the same menu item works as pause and resume. A new task saves into the app's own
     * Downloads folder on Android 11 and later and into the shared Downloads folder below that,
     * and its id is stored in downloadIdOne.
     */
    fun downloadFile(filename: String) {
        var datainMb = ""
        // A running download is paused and a paused one resumed instead of starting a new one
        if (Status.RUNNING == PRDownloader.getStatus(downloadIdOne)) {
            PRDownloader.pause(downloadIdOne)
            return
        }
        if (Status.PAUSED == PRDownloader.getStatus(downloadIdOne)) {
            PRDownloader.resume(downloadIdOne)
            return
        }
        val downloadDir: File
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            downloadDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        } else {
            downloadDir =
                File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
        }
        Log.e("downloadPath_", "" + dirPath + "\n " + downloadURL + " \n-" + filename + " | " + downloadDir.absolutePath)
        // appref.isfileDownloading is set true on start or resume and false on completion or
        // error, and the progress layout is hidden when the task ends.
        downloadIdOne = PRDownloader.download(downloadURL, downloadDir.absolutePath, "" + filename)
            .build()
            .setOnStartOrResumeListener {
                appref.isfileDownloading = true
                if (!isShare) {
                    showToastSuccess("" + downloadmessage)
                }
            }
            .setOnCancelListener {
                progressBarOne!!.progress = 0
                textViewProgressOne!!.text = ""
                downloadIdOne = 0
                prgressLinearLayout!!.visibility = View.GONE
                progressBarOne!!.isIndeterminate = false
            }
            .setOnProgressListener { progress ->
                val progressPercent = progress!!.currentBytes * 100 / progress.totalBytes
                textViewProgressOne!!.text =
                    UtilsJavaClass.getProgressDisplayLine(progress.currentBytes, progress.totalBytes)
                // Keeps the total size as text so that the completion notification title can show
                // it.
                datainMb = UtilsJavaClass.getBytesToMBString(progress.totalBytes)
                progressBarOne!!.isIndeterminate = false
            }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {


                    val file = File(Environment.getExternalStorageDirectory(), "Download")
                    if (!isShare) {
                        // The notification id 110 is fixed, so each completed download replaces
                        // the previous completion notification.
                        triggerNotification("Download Completed  - " + datainMb, "" + filename, 110, file)
                    }
                    appref.isfileDownloading = false
                    prgressLinearLayout!!.setVisibility(View.GONE)


                }

                override fun onError(error: com.downloader.Error) {
                    showToastFailure("Some error occured")
                    Log.e(
                        "Download_e",
                        "" + error.toString() + " | " + error.connectionException + " |  " + error.serverErrorMessage + "  " + error.responseCode
                    )
                    // Resetting the id to 0 makes the next tap start a new download instead of
                    // checking the failed task's status.
                    downloadIdOne = 0
                    appref.isfileDownloading = false
                    prgressLinearLayout!!.setVisibility(View.GONE)
                }
            })
    }

    /**
     * Hands the download to the system DownloadManager, which saves fileName into the shared
     * Downloads folder and shows its own notification while the download runs and after it
     * completes. The request may use Wi-Fi or mobile data, including metered networks, but not
     * roaming. The call returns as soon as the request is queued, and this screen shows only the
     * toast.
     */
    private fun downloadFile(fileName: String, desc: String, url: String) {
        showToastSuccess("" + downloadmessage)
        val request: DownloadManager.Request =
            DownloadManager.Request(Uri.parse(url)).setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
            ).setTitle(fileName).setDescription(desc).setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            ).setAllowedOverMetered(true).setAllowedOverRoaming(false).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        val downloadManager: DownloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
    }

    /**
     * Posts a high priority, auto-cancelling notification with the default notification sound that
     * opens the system downloads view when tapped. notifyid serves both as the PendingIntent
     * request code and as the notification id. The channel has to exist before notify, and
     * creating it again with the same id later does not change its sound or importance.
     */
    private fun triggerNotification(title: String, messageBody: String, notifyid: Int, file: File) {
        val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        val pendingIntent =
            PendingIntent.getActivity(
                applicationContext,
                notifyid,
                intent,
                PendingIntent.FLAG_ONE_SHOT
            )
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder =
            NotificationCompat.Builder(this, channelId).setSmallIcon(R.mipmap.ic_launcher_round).setContentTitle(title).setStyle(NotificationCompat.BigTextStyle().bigText(messageBody)).setContentText(messageBody).setAutoCancel(true).setSound(defaultSoundUri).setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(pendingIntent)
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var channel: NotificationChannel =
                NotificationChannel(channelId, "Download Service", NotificationManager.IMPORTANCE_HIGH)
            channel.setShowBadge(false)
            channel.lightColor = Color.GRAY
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.setSound(
                defaultSoundUri,
                AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(
                    AudioAttributes.USAGE_NOTIFICATION
                ).build()
            )
            notificationManager.createNotificationChannel(channel)
        }
        notificationManager.notify(notifyid, notificationBuilder.build())
    }

    /**
     * Returns whether storage access is already granted. When it is not, it requests the
     * permission with request code 1 and returns false, so the caller must try again later.
     * Android 11 and later check MANAGE_EXTERNAL_STORAGE, and Android 6 to 10 check
     * WRITE_EXTERNAL_STORAGE.
     */
    fun isStoragePermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.e("PERMISSION_a", "Permission is granted")
                return true
            } else {
                Log.e("PERMISSION_b", "Permission is revoked")
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE), 1)
                return false
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.e("PERMISSION_a", "Permission is granted")
                    true
                } else {
                    Log.e("PERMISSION_b", "Permission is revoked")
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                    false
                }
            } else { //permission is automatically granted on sdk<23 upon installation
                Log.e("PERMISSION_c", "Permission is granted")
                return true
            }
        }
    }

    /**
     * Only logs the first result, for every request code (1 and REQUEST_CAMERA alike), and retries
     * nothing. After a grant the camera or download must be chosen again. An empty grantResults,
     * as when the request is interrupted, counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i("REQUEST_PERMISSION", "Permission has been granted by user")
        } else {
            Log.i("REQUEST_PERMISSION", "Permission has been denied by user")
        }
    }

}
