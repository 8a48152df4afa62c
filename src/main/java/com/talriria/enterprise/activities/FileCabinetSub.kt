/*
 * Shows the contents of one file-cabinet folder, loaded from the server by folder key and user
 * key, and lets the user preview, rename, delete, change privacy of, download and upload files.
 * Taps on a row and on the row's settings or privacy icon arrive through FileSubListListener and
 * copy that row's key, name, folder flag and privacy into shared selected* fields. The settings
 * popup and its SettingsMenuListener callback, the edit dialog and the network calls then read
 * those fields. Every successful change ends by calling getFileCabinetList again, so the list is
 * always rebuilt from a fresh server response rather than patched locally. Camera and library
 * picks come back through onActivityResult and are uploaded to the current folder. Downloads use
 * the system DownloadManager on Android 10 and above and PRDownloader with an in-screen progress
 * bar below it.
 */
package com.talriria.enterprise.activities

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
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

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.OnCancelListener
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.OnStartOrResumeListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.downloader.Status
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.interfaces.FileSubListListener
import com.talriria.enterprise.interfaces.SettingsMenuListener
import com.talriria.enterprise.recycleradapters.FileCabinetDetailsListAdapter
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
 * Acts as the row listener for FileCabinetDetailsListAdapter and as the menu listener for
 * SettingsPopupMenuAdapter, so both adapters call back into the selection state held here.
 */
class FileCabinetSub : BaseActivity(), FileSubListListener, SettingsMenuListener {
    var fileListSubRecyclerView: RecyclerView? = null
    var emptyTextView: TextView? = null
    var pageTitleText: TextView? = null
    var folderNameText: TextView? = null
    var permissionText: TextView? = null
    var sharedText: TextView? = null
    var backImageView: ImageView? = null
    var prgressLinearLayout: RelativeLayout? = null
    var progressBarOne: ProgressBar? = null
    var textViewProgressOne: TextView? = null
    /**
     * Id of the current PRDownloader task. 0 means none is tracked; onCancel and onError reset it
     * to 0 so the next download tap starts a new task instead of pausing or resuming an old one.
     */
    internal var downloadIdOne: Int = 0
    var addFileButton: Button? = null
    var permissionIconImage: ImageView? = null
    private var dirPath: String? = null

    /**
     * Stays null until the first successful details response creates it. After that it is reused
     * and only its data is replaced.
     */
    var fileCabinetDetailsListAdapter: FileCabinetDetailsListAdapter? = null
    var mGridLayoutManagerOther: GridLayoutManager? = null
    internal var webmanager = WebManager()
    /**
     * One column, so the grid layout manager lays rows out like a plain vertical list.
     */
    var numberOfColumnsOther = 1
    /**
     * Rows currently shown. The adapter reports positions into this same array, so it must be the
     * array last handed to the adapter, or a position may point at the wrong row.
     */
    var folderList: JsonArray = JsonArray()
    /**
     * Privacy flag of the open folder as a string. Only "1" shows the lock icon; if a response
     * lacks the key, the previous value is kept.
     */
    var isprivate: String = "0"
    /**
     * Menu options of the row whose settings or privacy icon was tapped last. It is replaced on
     * each such tap and is what onSettingsMenuItemClicked indexes into.
     */
    var settingsMenuList: JsonArray = JsonArray()

    /**
     * Key of the row acted on by the menu, the edit dialog, updatePermission and deleteFileFolder.
     * It holds a folder key or a file key depending on selectedIsFolder.
     */
    var selectedFolderFileKey = ""
    /**
     * "1" marks the selection as a folder; any other value is treated as a file when choosing
     * request types and dialog texts.
     */
    var selectedIsFolder = ""
    var selectedFolderFileName = ""
    /**
     * "-1" for files, and the row's cabinet_isprivate value or "0" for folders. It is parsed with
     * toInt() when the edit dialog opens, so it has to stay a whole-number string.
     */
    var selectedFolderIsPrivate = "-1"

    var recycleViewDialogue: RecyclerView? = null

    /**
     * When true, the PRDownloader path skips its start toast and its completion notification.
     */
    var isShare = false

    var settingsMenuListDialog: Dialog? = null
    var menuEditDialog: Dialog? = null

    /**
     * Comes from the sharedUserKey extra. It is sent with most requests and forms the tail of the
     * upload path; when it is empty, onCreate loads nothing.
     */
    var userkey = ""
    /**
     * Folder whose contents are shown. It is part of the details URL and is sent as folderkey with
     * uploads.
     */
    var folderkey = ""
    var orguserkey = ""

    /**
     * Request codes that tell onActivityResult which launch a result belongs to. REQUEST_CAMERA is
     * also used for the camera permission request.
     */
    private val REQUEST_CAMERA = 888
    private val SELECT_FILE = 999
    private val REQUEST_PERMISSION = 222

    /**
     * Set by cameraIntent before the capture intent starts, kept across recreation
     * (onSaveInstanceState), and read when the REQUEST_CAMERA result arrives. Reading it before it
     * is assigned throws UninitializedPropertyAccessException.
     */
    internal lateinit var imageUri: Uri


    /**
     *  Download File From URL
     */
    internal var downloadURL: String? = ""
    /**
     * Name used for the saved file. The settings and privacy handlers overwrite it from the row's
     * filename; "test.pdf" applies only before that happens.
     */
    internal var downloadURLName: String? = "test.pdf"
    var downloadmessage = "File is being downloaded. Please see the notification bar for details."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else runs, so that a camera result delivered after the screen
        // was recreated still finds its target Uri.
        savedInstanceState?.getParcelable<Uri>("imageUri")?.let { imageUri = it }
        setContentView(R.layout.filecabinet_results)
        fileListSubRecyclerView = findViewById(R.id.fileListSubRecyclerView)
        emptyTextView = findViewById(R.id.emptyTextView)
        backImageView = findViewById(R.id.backImageView)
        pageTitleText = findViewById(R.id.pageTitleText)
        addFileButton = findViewById(R.id.addFileButton)

        folderNameText = findViewById(R.id.folderNameText)
        permissionText = findViewById(R.id.permissionText)
        sharedText = findViewById(R.id.sharedText)
        permissionIconImage = findViewById(R.id.permissionIconImage)

        prgressLinearLayout = findViewById(R.id.prgressLinearLayout)
        progressBarOne = findViewById(R.id.progressBarOne)
        textViewProgressOne = findViewById(R.id.textViewProgressOne)


        val intent = getIntent()
        val bundle = intent.getExtras()

        // Each extra replaces its default only when present, so a missing key leaves an empty
        // string.
        if (bundle?.getString("sharedUserKey") != null) {
            userkey = bundle.getString("sharedUserKey")!!
        }
        if (bundle?.getString("folderkey") != null) {
            folderkey = bundle.getString("folderkey")!!
        }
        if (bundle?.getString("orguserkey") != null) {
            orguserkey = bundle.getString("orguserkey")!!
        }


        mGridLayoutManagerOther = GridLayoutManager(this, numberOfColumnsOther)
        mGridLayoutManagerOther!!.setOrientation(GridLayoutManager.VERTICAL)
        fileListSubRecyclerView!!.setLayoutManager(mGridLayoutManagerOther!!)
        fileListSubRecyclerView!!.setItemAnimator(DefaultItemAnimator())
        // The adapter is still null here, so the list has nothing bound until getFileCabinetList
        // builds the adapter from the first response.
        fileListSubRecyclerView!!.setAdapter(fileCabinetDetailsListAdapter)
        backImageView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        addFileButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showPIckerDialog()
            }
        })

        // Without a user key no details request is made, and the screen keeps its layout defaults.
        if (userkey.length > 0) {
            getFileCabinetList()
        }

    }

    override fun onResume() {
        super.onResume()
    }

    // The camera writes into imageUri, so a photo taken while the screen was recreated still has it.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::imageUri.isInitialized) outState.putParcelable("imageUri", imageUri)
    }


    /**
     * Fetches the open folder's details and redraws the header and list from them. The progress
     * dialog is shown first and is hidden on success, on failure, and when building the request
     * throws.
     */
    fun getFileCabinetList() {
        try {
            showProgressDialog("")
            var request_data = JsonObject()
            request_data.addProperty("userkey", userkey)
            webmanager.Sessionrequestforuser(request_data,
                "filecabinet/folder/" + folderkey + "/details", object : webservicelistener {
                    override fun responseSucess(
                        json: JsonObject,
                        response: Response<JsonObject>,
                        message: String
                    ) {
                        // Each header field is applied only when its Constants check passes;
                        // otherwise the text already on screen stays.
                        if (Constants.isValidJsonStringData(json, "foldername")) {
                            folderNameText!!.setText(json.get("foldername").asString)
                        }
                        if (Constants.isValidJsonStringData(json, "permissionText")) {
                            permissionText!!.setText(json.get("permissionText").asString)
                        }
                        if (Constants.isValidJsonStringData(json, "isprivate")) {
                            isprivate = json.get("isprivate").asString
                        }
                        if (isprivate.equals("1")) {
                            permissionIconImage!!.setBackgroundResource(R.drawable.file_lock)
                        } else {
                            permissionIconImage!!.setBackgroundResource(R.drawable.file_unlock)
                        }


                        // The row list comes from the files array of the first folderfiles entry.
                        // If folderfiles fails the array check, neither the list nor the empty
                        // text changes visibility.
                        var itemLevel = JsonArray()
                        if (Constants.isValidJsonArrayData(json, "folderfiles")) {
                            itemLevel = json.get("folderfiles").asJsonArray
                            if (itemLevel.size() != 0) {

                                // Assigned before the adapter is created or updated, so positions
                                // later reported by the adapter index this same array.
                                folderList = itemLevel.get(0).asJsonObject.get("files").asJsonArray
                                // The adapter is built once with the row count taken at that
                                // moment; later responses go through updateArrayList instead of
                                // creating a new adapter.
                                if (fileCabinetDetailsListAdapter == null) {
                                    fileCabinetDetailsListAdapter = FileCabinetDetailsListAdapter(
                                        getApplicationContext(),
                                        folderList,
                                        folderList.size(),
                                        this@FileCabinetSub
                                    )
                                    fileListSubRecyclerView!!.setAdapter(
                                            fileCabinetDetailsListAdapter
                                    )
                                } else {
                                    fileCabinetDetailsListAdapter!!.updateArrayList(folderList)
                                }
                                fileListSubRecyclerView!!.setVisibility(View.VISIBLE)
                                emptyTextView!!.setVisibility(View.GONE)
                            } else {
                                // An empty folderfiles array hides the list and shows the empty
                                // message in its place.
                                fileListSubRecyclerView!!.setVisibility(View.GONE)
                                emptyTextView!!.setVisibility(View.VISIBLE)
                            }
                        }
                        hideProgressDialog()
                    }

                    override fun responsefailure(message: String) {
                        hideProgressDialog()
                        showToastFailure(message)
                    }
                })

        } catch (e: Exception) {
            Log.e("File_Exc", "" + e)
            hideProgressDialog()
        }

    }


    /**
     *  File Item Click
     */
    override fun onFileListItemClicked(mview: View, pos: Int) {
        var datadict = folderList.get(pos).asJsonObject

        if (Constants.isValidJsonStringData(datadict, "is_folder")) {
            if (datadict.get("is_folder").asString.equals("1")) {
                return
            }
        }
        if (Constants.isValidJsonStringData(datadict, "show_preview")) {
            if (datadict.get("show_preview").asString.equals("1")) {
                // The selection fields are set here as well, so a menu opened afterwards still
                // refers to this file.
                selectedIsFolder = if (Constants.isValidJsonStringData(datadict, "is_folder")) datadict.get("is_folder").asString else "0"
                selectedFolderFileKey = datadict.get("filekey").asString
                selectedFolderFileName = datadict.get("filename").asString
                selectedFolderIsPrivate = "-1"
                // This is a local value and leaves the downloadURL field unchanged; the field is
                // set only by the settings and privacy handlers.
                var downloadURL = datadict.get("file_path").asString
                val intent =
                    Intent(applicationContext, ICDocumentViewActivity::class.java)
                intent.putExtra("preview_Url", "" + downloadURL)
                intent.putExtra("downloadURLName", "" + selectedFolderFileName)
                intent.putExtra("isDownload", "1")
                startActivity(intent)
            }
        }
    }

    /**
     *  File Settings Click
     */
    override fun onFileSettingsClicked(mview: View, pos: Int) {


        var datadict = folderList.get(pos).asJsonObject

        if (Constants.isValidJsonStringData(datadict, "show_settings_menu")) {
            if (datadict.get("show_settings_menu").asString.equals("1")) {
                if (Constants.isValidJsonArrayData(datadict, "settings_menu_options")) {
                    settingsMenuList = datadict.get("settings_menu_options").asJsonArray
                    // Folder rows take folderkey and foldername; file rows, and rows without
                    // is_folder, take filekey and filename and also set the download target.
                    // Example: a file row with file_path "…/a.pdf" and filename "a.pdf" makes the
                    // download option fetch that path and save it as a.pdf.
                    if (Constants.isValidJsonStringData(datadict, "is_folder")) {
                        if (datadict.get("is_folder").asString.equals("1")) {
                            selectedIsFolder = datadict.get("is_folder").asString
                            selectedFolderFileKey = datadict.get("folderkey").asString
                            selectedFolderFileName = datadict.get("foldername").asString
                            selectedFolderIsPrivate = if (Constants.isValidJsonStringData(datadict, "cabinet_isprivate")) datadict.get("cabinet_isprivate").asString else "0"
                        } else {
                            selectedIsFolder = datadict.get("is_folder").asString
                            selectedFolderFileKey = datadict.get("filekey").asString
                            selectedFolderFileName = datadict.get("filename").asString

                            downloadURL = datadict.get("file_path").asString
                            downloadURLName = datadict.get("filename").asString

                            selectedFolderIsPrivate = "-1"
                        }

                    } else {
                        selectedIsFolder = "0"
                        selectedFolderFileKey = datadict.get("filekey").asString
                        selectedFolderFileName = datadict.get("filename").asString

                        downloadURL = datadict.get("file_path").asString
                        downloadURLName = datadict.get("filename").asString

                        selectedFolderIsPrivate = "-1"
                    }
                    showMenuPopupDialog()
                }
            }
        }

    }

    /**
     *  File Privacy Click
     */
    override fun onFilePrivacyClicked(mview: View, pos: Int) {


        var datadict = folderList.get(pos).asJsonObject
        if (Constants.isValidJsonArrayData(datadict, "settings_menu_options")) {
            settingsMenuList = datadict.get("settings_menu_options").asJsonArray
            if (Constants.isValidJsonStringData(datadict, "is_folder")) {
                if (datadict.get("is_folder").asString.equals("1")) {
                    selectedIsFolder = datadict.get("is_folder").asString
                    selectedFolderFileKey = datadict.get("folderkey").asString
                    selectedFolderFileName = datadict.get("foldername").asString
                    selectedFolderIsPrivate = if (Constants.isValidJsonStringData(datadict, "cabinet_isprivate")) datadict.get("cabinet_isprivate").asString else "0"
                    if (Constants.isValidJsonStringData(datadict, "cabinet_isprivate")) {
                        if (datadict.get("cabinet_isprivate").asString.equals("1")) {
                            updatePermission("markaspublic")
                        } else {
                            updatePermission("markasprivate")
                        }
                    } else {
                        updatePermission("markasprivate")
                    }
                    // Folder rows stop here; the lines below handle files and rows without
                    // is_folder.
                    return
                }
            }
            // Only a non-folder row reaches this point, so selectedIsFolder ends up as the row's
            // own is_folder value or "0".
            selectedIsFolder = if (Constants.isValidJsonStringData(datadict, "is_folder")) datadict.get("is_folder").asString else "0"
            selectedFolderFileKey = datadict.get("filekey").asString
            selectedFolderFileName = datadict.get("filename").asString

            downloadURL = datadict.get("file_path").asString
            downloadURLName = datadict.get("filename").asString

            selectedFolderIsPrivate = "-1"
            if (Constants.isValidJsonStringData(datadict, "cabinet_isprivate")) {
                if (datadict.get("cabinet_isprivate").asString.equals("1")) {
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
     *  Show POpup
     */
    private fun showMenuPopupDialog() {
        settingsMenuListDialog = Dialog(this, R.style.DialogFragmentThemeB)
        settingsMenuListDialog!!.getWindow()!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        settingsMenuListDialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        settingsMenuListDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        settingsMenuListDialog!!.setCancelable(false)
        settingsMenuListDialog!!.setContentView(R.layout.popup_common_list)
        val wmlp = settingsMenuListDialog!!.getWindow()!!.getAttributes()
        wmlp.gravity = Gravity.CENTER

        var popupTitle = settingsMenuListDialog!!.findViewById<TextView>(R.id.titlePopup)
        var closeButton = settingsMenuListDialog!!.findViewById<Button>(R.id.closeButton)
        recycleViewDialogue = settingsMenuListDialog!!.findViewById(R.id.recycle_dialogue)

        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                settingsMenuListDialog!!.dismiss()
            }
        })
        recycleViewDialogue!!.setLayoutManager(
            LinearLayoutManager(
                applicationContext,
                LinearLayoutManager.VERTICAL,
                false
            )
        )
        // Title text is fixed; the item labels come from the row's settings_menu_options through
        // SettingsPopupMenuAdapter.
        popupTitle.setText("menu")
        recycleViewDialogue!!.setAdapter(
            SettingsPopupMenuAdapter(
                applicationContext,
                settingsMenuList,
                this@FileCabinetSub
            )
        )
        if (settingsMenuListDialog != null) {
            if (!settingsMenuListDialog!!.isShowing()) {
                settingsMenuListDialog!!.show()
            }
        }
    }

    /**
     * Runs an action chosen in the popup, based on the item's key and the current selection
     * fields. An item without a valid key just closes the popup.
     */
    override fun onSettingsMenuItemClicked(v: View, position: Int) {
        var datadict = settingsMenuList.get(position).asJsonObject
        if (Constants.isValidJsonStringData(datadict, "key")) {
            settingsMenuListDialog!!.dismiss()
            var key = datadict.get("key").asString
            if (key.equals("markaspublic") || key.equals("markasprivate")) {
                updatePermission(key)
            } else if (key.equals("edit")) {
                showMenuEditPopupDialog(
                    true,
                    selectedFolderFileName,
                    selectedFolderFileKey,
                    selectedFolderIsPrivate.toInt()
                )
            } else if (key.equals("rename")) {
                if (selectedIsFolder.equals("1")) {
                    showMenuEditPopupDialog(
                        true,
                        selectedFolderFileName,
                        selectedFolderFileKey,
                        selectedFolderIsPrivate.toInt()
                    )
                } else {
                    // File renames pass -1 because the privacy choice is hidden for files and is
                    // not sent by editFileName.
                    showMenuEditPopupDialog(
                        false,
                        selectedFolderFileName,
                        selectedFolderFileKey,
                        -1
                    )
                }
            } else if (key.equals("delete")) {
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(this)
                if (selectedIsFolder.equals("1")) {
                    builder.setMessage("Are you sure you want to delete this folder ?")
                } else {
                    builder.setMessage("Are you sure you want to delete this file ?")
                }
                // The folder or file is deleted only after the user confirms; Cancel just closes
                // the dialog.
                builder.setPositiveButton("Yes") { dialog, which ->
                    deleteFileFolder()
                }
                builder.setNegativeButton("Cancel") { dialog, which ->
                    dialog.dismiss()
                }
                val dialog: AlertDialog? = builder.create()
                dialog!!.show()
            } else if (key.equals("download")) {
                // On Android 10 and above the system DownloadManager saves into the public
                // Downloads folder without a storage permission check. Older versions check the
                // permission first and use PRDownloader. Both need a non-empty URL.
                if (downloadURL!!.length > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        downloadFile(downloadURLName!!, "ICM_Enterprise", downloadURL!!)
                    } else {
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
     * Sends the selected row's new privacy. Example: privacykey "markaspublic" sends isprivate
     * "0"; any other key, including "markasprivate", sends "1". On success the list is reloaded,
     * so the row shows the server's new state.
     */
    fun updatePermission(privacykey: String) {
        try {
            showProgressDialog("")
            var request_data = JsonObject()
            request_data.addProperty("key", selectedFolderFileKey)
            if (selectedIsFolder.equals("1")) {
                request_data.addProperty("type", "folder")
            } else {
                request_data.addProperty("type", "file")
            }
            if (privacykey.equals("markaspublic")) {
                request_data.addProperty("isprivate", "0")
            } else {
                request_data.addProperty("isprivate", "1")
            }
            webmanager.Sessionrequestforuser(request_data,
                "filecabinet/changepermission", object : webservicelistener {
                    override fun responseSucess(
                        json: JsonObject,
                        response: Response<JsonObject>,
                        message: String
                    ) {
                        hideProgressDialog()
                        getFileCabinetList()
                    }

                    override fun responsefailure(message: String) {
                        hideProgressDialog()
                        showToastFailure(message)
                    }
                })

        } catch (e: Exception) {
            Log.e("File_Exc", "" + e)
            hideProgressDialog()
        }

    }

    /**
     *  Remvoe File Folder
     */
    fun deleteFileFolder() {
        try {
            showProgressDialog("")
            var request_data = JsonObject()
            request_data.addProperty("key", selectedFolderFileKey)
            request_data.addProperty("userkey", userkey)
            if (selectedIsFolder.equals("1")) {
                request_data.addProperty("type", "folder")
            } else {
                request_data.addProperty("type", "file")
            }
            webmanager.Sessionrequestforuser(request_data,
                "filecabinet/delete", object : webservicelistener {
                    override fun responseSucess(
                        json: JsonObject,
                        response: Response<JsonObject>,
                        message: String
                    ) {
                        hideProgressDialog()
                        getFileCabinetList()
                    }

                    override fun responsefailure(message: String) {
                        hideProgressDialog()
                        showToastFailure(message)
                    }
                })

        } catch (e: Exception) {
            Log.e("File_Exc", "" + e)
            hideProgressDialog()
        }
    }

    /**
     *  Show Edit Popup Dialog
     */
    private fun showMenuEditPopupDialog(isFolder: Boolean, folderName: String, folderKey: String, isPrivateFolder: Int) {
        var closeButton: Button? = null
        var saveButton: Button? = null
        var titleTextLabel: TextView? = null
        var folderNameEditText: EditText? = null

        var privacyLayer: LinearLayout? = null
        var privacyRgroup: RadioGroup? = null
        var privateRButton: RadioButton? = null
        var publicRButton: RadioButton? = null

        // Uses -1 for no choice, 1 for private and 0 for public, matching the isprivate value the
        // folder requests send.
        var isPrivate = -1

        menuEditDialog = Dialog(this, R.style.DialogFragmentThemeB)
        menuEditDialog!!.getWindow()!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        menuEditDialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        menuEditDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        menuEditDialog!!.setCancelable(false)
        menuEditDialog!!.setContentView(R.layout.popup_file_edit)
        val wmlp = menuEditDialog!!.getWindow()!!.getAttributes()
        wmlp.gravity = Gravity.CENTER


        closeButton = menuEditDialog!!.findViewById(R.id.closeButton)
        titleTextLabel = menuEditDialog!!.findViewById(R.id.titleTextLabel)
        folderNameEditText = menuEditDialog!!.findViewById(R.id.folderNameEditText)
        saveButton = menuEditDialog!!.findViewById(R.id.saveButton)
        privacyLayer = menuEditDialog!!.findViewById(R.id.privacyLayer)
        privacyRgroup = menuEditDialog!!.findViewById(R.id.privacyRgroup)
        privateRButton = menuEditDialog!!.findViewById(R.id.privateRButton)
        publicRButton = menuEditDialog!!.findViewById(R.id.publicRButton)

        // First radio button marks the folder private, the second public
        privacyRgroup!!.setOnCheckedChangeListener { group, checkedId ->
            val radio = group.findViewById<View>(checkedId) as RadioButton
            if (group.indexOfChild(radio) == 0) {
                isPrivate = 1
            } else if (group.indexOfChild(radio) == 1) {
                isPrivate = 0
            } else {
                isPrivate = -1
            }
        }

        // The radio listener is already attached, so checking a button below also passes through
        // it, and isPrivate then follows that button's position in the group.
        isPrivate = isPrivateFolder
        if (isPrivate == 1) {
            privateRButton!!.isChecked = true
        } else {
            publicRButton!!.isChecked = true
        }
        if (isFolder) {
            titleTextLabel!!.setText("Folder Name")
            folderNameEditText!!.setHint("Enter Folder Name")
            privacyLayer!!.setVisibility(View.VISIBLE)
        } else {
            titleTextLabel!!.setText("File Name")
            folderNameEditText!!.setHint("Enter File Name")
            privacyLayer!!.setVisibility(View.GONE)
        }
        closeButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                menuEditDialog!!.dismiss()
            }
        })

        // A blank name leaves the field empty so that the hint shows.
        if (folderName.trim().length > 0) {
            folderNameEditText!!.setText(folderName)
        }
        saveButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                var foldername = folderNameEditText!!.text.toString()
                // Validation order is non-blank name first, then a privacy choice for folders
                // only. The name is trimmed before it is sent, and the dialog stays open until a
                // request succeeds.
                if (foldername.trim().length == 0) {
                    if (isFolder) {
                        showToastFailure("Please enter folder name.")
                    } else {
                        showToastFailure("Please enter file name.")
                    }
                } else if (isPrivate == -1 && isFolder) {
                    showToastFailure("Please select folder privacy.")
                } else if (isFolder) {
                    if (folderKey.length == 0) {
                        createFolder(folderNameEditText!!.text.toString().trim(), isPrivate)
                    } else {
                        editFolder(folderKey, folderNameEditText!!.text.toString().trim(), isPrivate)
                    }
                } else {
                    editFileName(folderKey, folderNameEditText!!.text.toString().trim())
                }

            }
        })


        if (menuEditDialog != null) {
            if (!menuEditDialog!!.isShowing()) {
                menuEditDialog!!.show()
            }
        }
    }

    /**
     *  Create Folder
     */
    fun createFolder(foldername: String, isprivate: Int) {
        try {
            showProgressDialog("")
            var request_data = JsonObject()
            request_data.addProperty("userkey", userkey)
            request_data.addProperty("foldername", foldername)
            request_data.addProperty("isprivate", isprivate.toString())
            webmanager.Sessionrequestforuser(request_data,
                "filecabinet/folder/create", object : webservicelistener {
                    override fun responseSucess(
                        json: JsonObject,
                        response: Response<JsonObject>,
                        message: String
                    ) {
                        hideProgressDialog()
                        if (menuEditDialog != null) {
                            if (menuEditDialog!!.isShowing()) {
                                menuEditDialog!!.dismiss()
                            }
                        }
                        getFileCabinetList()
                    }

                    override fun responsefailure(message: String) {
                        hideProgressDialog()
                        showToastFailure(message)
                    }
                })

        } catch (e: Exception) {
            Log.e("File_Exc", "" + e)
            hideProgressDialog()
        }
    }

    /**
     *  Edit Folder
     */
    fun editFolder(folderkey: String, foldername: String, isprivate: Int) {
        try {
            showProgressDialog("")
            var request_data = JsonObject()
            request_data.addProperty("foldername", foldername)
            request_data.addProperty("isprivate", isprivate.toString())
            request_data.addProperty("userkey", userkey)
            webmanager.Sessionrequestforuser(request_data,
                "filecabinet/folder/" + folderkey + "/edit", object : webservicelistener {
                    override fun responseSucess(
                        json: JsonObject,
                        response: Response<JsonObject>,
                        message: String
                    ) {
                        hideProgressDialog()
                        if (menuEditDialog != null) {
                            if (menuEditDialog!!.isShowing()) {
                                menuEditDialog!!.dismiss()
                            }
                        }
                        getFileCabinetList()
                    }

                    override fun responsefailure(message: String) {
                        hideProgressDialog()
                        showToastFailure(message)
                    }
                })

        } catch (e: Exception) {
            Log.e("File_Exc", "" + e)
            hideProgressDialog()
        }
    }

    /**
     *  Edit File Name
     */
    fun editFileName(fileKey: String, fileName: String) {
        try {
            showProgressDialog("")
            var request_data = JsonObject()
            request_data.addProperty("filename", fileName)
            webmanager.Sessionrequestforuser(request_data,
                "filecabinet/file/" + fileKey + "/rename", object : webservicelistener {
                    override fun responseSucess(
                        json: JsonObject,
                        response: Response<JsonObject>,
                        message: String
                    ) {
                        hideProgressDialog()
                        if (menuEditDialog != null) {
                            if (menuEditDialog!!.isShowing()) {
                                menuEditDialog!!.dismiss()
                            }
                        }
                        getFileCabinetList()
                    }

                    override fun responsefailure(message: String) {
                        hideProgressDialog()
                        showToastFailure(message)
                    }
                })

        } catch (e: Exception) {
            Log.e("File_Exc", "" + e)
            hideProgressDialog()
        }
    }

    /**
     *  Show Picker Dialog
     */
    private fun showPIckerDialog() {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_NoActionBar)
        val arrayAdapter = ArrayAdapter<String>(this, R.layout.text_view_spinner)
        arrayAdapter.add("Camera")
        arrayAdapter.add("Library")
        builder.setNegativeButton("Dismiss") { dialog, which ->
            dialog.dismiss()
        }
        builder.setAdapter(
            arrayAdapter
        ) { dialog, which ->
            dialog.dismiss()
            val strName = arrayAdapter.getItem(which)
            if (strName == "Camera") {
                cameraIntent()
            } else if (strName == "Library") {
                pickFileIntent()
            } else if (strName == "Create Folder") {
                showMenuEditPopupDialog(true, "", "", -1)
            }
        }
        builder.show()
    }

    /**
     * Launches the camera into a new MediaStore image entry. If the camera permission is missing
     * on Android 6 or above, it only requests camera and storage access; the user has to pick
     * Camera again once access is granted.
     */
    private fun cameraIntent() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), REQUEST_CAMERA
            )
        } else {
            // The MediaStore insert creates the target entry first, and its Uri is passed as
            // EXTRA_OUTPUT, so the photo is written there rather than returned in the result
            // intent. The !! throws if the insert yields no Uri.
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

    /**
     * Asks for a single item of any MIME type through the system chooser; the result arrives with
     * SELECT_FILE.
     */
    private fun pickFileIntent() {
        val chooseFile = Intent()
            .setType("*/*")
            .setAction(Intent.ACTION_GET_CONTENT)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        startActivityForResult(Intent.createChooser(chooseFile, "Select a file"), SELECT_FILE)
    }

    /**
     * Turns a picked file or a camera photo into a File via FileUtils.from and uploads it once
     * FileUploadUtilClass reports a request body. Cancelled or unknown results are only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SELECT_FILE && resultCode == RESULT_OK) {
            var fileUri = data?.getData()
            Log.e("Library_01", "" + data)
            if (data != null) {
                // Only single picks without clip data are uploaded; results that carry clip data
                // are logged and dropped.
                if (data.getClipData() == null) {

                    Log.e("Library_01a", "" + data)
                    fileUri = data.getData()!!
                    var file = FileUtils.from(applicationContext, fileUri)
                    var fileUploadUtil = FileUploadUtilClass(
                            applicationContext,
                            fileUri,
                            object : FileUploadUtilClass.OnRequestBodyCallBack {
                                // The body passed to this callback is not used;
                                // uploadFileApiFunction builds its own multipart body from the
                                // File.
                                override fun onGettingRequestBody(requestBody: RequestBody) {
                                    uploadFileApiFunction(file)
                                }

                                override fun onError(error: String) {
                                    showToastFailure(error)
                                }
                            })
                    fileUploadUtil.createRequestBody()
                    Log.d("fileUri: ", fileUri.toString())
                } else {
                    Log.e("Library_01b", "" + data.getClipData())
                }
            }
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            // Relies on imageUri set by cameraIntent or restored in onCreate. If neither happened,
            // reading it throws.
            var fileUri = imageUri
            var file = FileUtils.from(this@FileCabinetSub, fileUri)
            var fileUploadUtil = FileUploadUtilClass(
                    this@FileCabinetSub,
                    fileUri,
                object : FileUploadUtilClass.OnRequestBodyCallBack {
                    override fun onGettingRequestBody(requestBody: RequestBody) {
                        uploadFileApiFunction(file)
                    }

                    override fun onError(error: String) {
                        showToastFailure(error)
                    }
                })
            fileUploadUtil.createRequestBody()
            Log.d("fileUri_cam_a", fileUri.toString())
        } else {
            Log.e("Library_04", "" + data)
        }
    }

    /**
     *  Upload File
     */
    fun uploadFileApiFunction(file: File) {

        try {
            var request_data = JsonObject()
            showProgressDialog("")
            val requestFile: RequestBody = RequestBody.create(MediaType.parse("*/*"), file)
            // MultipartBody.Part is used to send also the actual file name
            val body: MultipartBody.Part =
                MultipartBody.Part.createFormData("image", file.getName(), requestFile)

            val filename = RequestBody.create(MediaType.parse("text/plain"), file.getName())

            request_data.addProperty("orguserkey", orguserkey)
            request_data.addProperty("folderkey", folderkey)
            webmanager.SessionUploadfile(request_data,
                body,
                filename, "filecabinet/file/upload/" + userkey, object : webservicelistener {
                    override fun responseSucess(
                        json: JsonObject,
                        response: Response<JsonObject>,
                        message: String
                    ) {
                        hideProgressDialog()
                        showToastSuccess(message)
                        getFileCabinetList()
                    }

                    override fun responsefailure(message: String) {

                        hideProgressDialog()
                        showToastFailure(message)
                    }
                })

        } catch (e: Exception) {
            Log.e("Upload_Exc", "" + e)
            hideProgressDialog()
        }
    }


    /**
     *
     * Download a file with PRDownloader, or pause / resume the running download
     */

    fun downloadFile(filename: String) {
        // Filled by the progress callback with the total size so the completion title can show it;
        // it stays empty if no progress was reported.
        var datainMb = ""
        // Repeated taps act as a toggle: a running task is paused, a paused task is resumed, and
        // only otherwise does a new download start, replacing downloadIdOne.
        if (Status.RUNNING == PRDownloader.getStatus(downloadIdOne)) {
            PRDownloader.pause(downloadIdOne)
            return
        }
        if (Status.PAUSED == PRDownloader.getStatus(downloadIdOne)) {
            PRDownloader.resume(downloadIdOne)
            return
        }
        var downloadDir: File
        // On Android 11 and above files go into the app's own external Download folder; below that
        // they go into the shared Download folder on external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            downloadDir = applicationContext.getExternalFilesDir("Download")!!
        } else {
            downloadDir = File(Environment.getExternalStorageDirectory(), "Download")
        }

        Log.e("downloadPath_", dirPath + "\n " + downloadURL + " \n-" + filename + " | " + downloadDir.absolutePath)

        downloadIdOne = PRDownloader.download(downloadURL, downloadDir.absolutePath, "" + filename)
            .build()
            .setOnStartOrResumeListener(object : OnStartOrResumeListener {
                // Also runs on resume, so the start toast shows again after each resume unless
                // isShare is set.
                override fun onStartOrResume() {
                    appref!!.isfileDownloading = true
                    prgressLinearLayout!!.setVisibility(View.VISIBLE)
                    if (!isShare) {
                        showToastSuccess("" + downloadmessage)
                    }
                }
            }).setOnCancelListener(object : OnCancelListener {
                // Clears the progress UI and forgets the task id, so the next tap starts over.
                override fun onCancel() {
                    progressBarOne!!.setProgress(0)
                    textViewProgressOne!!.setText("")
                    downloadIdOne = 0
                    prgressLinearLayout!!.setVisibility(View.GONE)
                    progressBarOne!!.setIndeterminate(false)

                }
            }).setOnProgressListener(object : OnProgressListener {
                override fun onProgress(progress: Progress) {
                    // Whole percent done, computed in Long. Example: 2,500,000 of 10,000,000 bytes
                    // gives 250,000,000 / 10,000,000 = 25.
                    val progressPercent: Long = progress.currentBytes * 100 / progress.totalBytes
                    progressBarOne!!.setProgress(progressPercent.toInt())
                    textViewProgressOne!!.setText(
                        UtilsJavaClass.getProgressDisplayLine(
                            progress.currentBytes,
                            progress.totalBytes
                        )
                    )
                    datainMb = (UtilsJavaClass.getBytesToMBString(progress.totalBytes))
                    progressBarOne!!.setIndeterminate(false)
                }
            }).start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    // The notification opens the system downloads view through its own intent and
                    // does not depend on this path.
                    var allFiles = File(Environment.getExternalStorageDirectory(), "Download")

                    if (!isShare) {
                        // Fixed id 110 means a later completion replaces the previous completion
                        // notification instead of adding another one.
                        triggerNotification("Download Completed  - " + datainMb, filename, 110, allFiles)
                    }
                    appref!!.isfileDownloading = false

                    prgressLinearLayout!!.setVisibility(View.GONE)
                }

                override fun onError(error: com.downloader.Error) {
                    showToastFailure("Some error occured")
                    Log.e(
                        "Download_e",
                        "" + error + " | " + error.connectionException + " | " + " " + error.serverErrorMessage + " " + " " + error.responseCode
                    )
                    // Forgetting the id here lets the next tap start a new download rather than
                    // try to resume the failed one.
                    downloadIdOne = 0
                    appref.isfileDownloading = false
                    prgressLinearLayout!!.setVisibility(View.GONE)
                }
            })

    }
    /**
     * Queues the download with the system DownloadManager, which shows its own notification during
     * and after the transfer. The file is saved under fileName in the public Downloads folder, and
     * desc is used as the notification description. Nothing in this screen tracks the queued id.
     */
    private fun downloadFile(fileName: String, desc: String, url: String) {
        showToastSuccess("" + downloadmessage)
        val request: DownloadManager.Request = DownloadManager.Request(Uri.parse(url))
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                .setTitle(fileName)
                .setDescription(desc)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
        // Wi-Fi and mobile data are both allowed, including metered networks, but not roaming.
        request.setAllowedOverRoaming(false)

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
    }
    /**
     * Posts a high-priority notification whose tap opens the system downloads list. message_id is
     * used both as the PendingIntent request code and as the notification id.
     */
    private fun triggerNotification(title: String, message_body: String, message_id: Int, file: File) {

        val notificationIntent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)

        val pendingIntent: PendingIntent? = PendingIntent.getActivity(
                getApplicationContext(),
                message_id,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT
        )
        val channelId: String = getString(R.string.default_notification_channel_id)
        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(title)
                .setStyle(
                        NotificationCompat.BigTextStyle()
                                .bigText(message_body)
                )
                .setContentText(message_body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
        val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val channel = NotificationChannel(channelId, "Download Service",
                    NotificationManager.IMPORTANCE_HIGH)
            channel.setShowBadge(false)
            channel.setLightColor(Color.GRAY)
            channel.enableLights(true)
            channel.enableVibration(true)

            channel.setSound(defaultSoundUri, AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build())

            notificationManager.createNotificationChannel(channel)
        }
        notificationManager.notify(message_id, notificationBuilder.build())
    }

    /**
     * Returns true when storage access is already held. Otherwise it requests access with request
     * code 1 and returns false, so the caller does not proceed on that tap. From the download menu
     * it is reached only below Android 10, where the WRITE_EXTERNAL_STORAGE branch applies on 6 to
     * 9 and versions below 6 always return true.
     */
    fun isStoragePermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.e("PERMISSION_a", "Permission is granted")
                true
            } else {
                Log.e("PERMISSION_b", "Permission is revoked")
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE), 1)
                false
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.e("PERMISSION_a", "Permission is granted")
                true
            } else {
                Log.e("PERMISSION_b", "Permission is revoked")
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                false
            }
        } else {
            Log.e("PERMISSION_c", "Permission is granted")
            true
        }
    }


    /**
     *  Download File Ends
     */


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, and it is only logged. Granting access does not resume
        // the camera launch or the download; the user repeats the action.
        if (grantResults.size == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Log.i("REQUEST_PERMISSION", "Permission has been denied by user")
        } else {
            Log.i("REQUEST_PERMISSION", "Permission has been granted by user")

        }
    }

    override fun onBackPressed() {
        // Always reports RESULT_OK with an empty intent, so the calling screen cannot tell from
        // the result whether anything changed here.
        setResult(RESULT_OK, Intent());
        super.onBackPressed()
    }

}
