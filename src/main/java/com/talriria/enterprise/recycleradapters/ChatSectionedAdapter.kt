/*
 * Shows a chat conversation in a RecyclerView, grouped by day. Each section is a day timestamp
 * taken from headerarray, and its rows are the JsonObject messages stored under that timestamp in
 * myDict. The SectionedRecyclerViewAdapter base asks for section and item counts, then creates and
 * binds header, item and footer holders. Each message row turns on one of five containers: blue or
 * grey text, blue or grey attachment, or alerts. The choice depends on the message's
 * parentfromtype, docid, docext and ischat fields. Attachment images load through the
 * application's shared ImageLoader, and taps on attachment rows are forwarded to itemlisener.
 */
package com.talriria.enterprise.recycleradapters

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.talriria.enterprise.R
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.interfaces.ChatAttachmentPreviewListener
import com.talriria.enterprise.misc.SectionedRecyclerViewAdapter
import com.talriria.enterprise.utils.Constants
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.math.roundToInt

/**
 * Rows are looked up by key: headerarray[section] must be a key of myDict for every section index
 * below myDict.size, or the !! lookups throw.
 */
class ChatSectionedAdapter(private var context: Context, private val myDict: HashMap<Long, ArrayList<JsonObject>>, private val headerarray: List<Long>, private val dataarray: List<JsonObject>, internal var itemlisener: ChatAttachmentPreviewListener) : SectionedRecyclerViewAdapter<ChatSectionedAdapter.ICMessageheaderViewholder, ChatSectionedAdapter.ICMessageViewHolder, ChatSectionedAdapter.FooterViewHolder>() {
	/**
	 * Reassigned on every item bind to the list of the section being bound, so between binds it
	 * holds whichever section was drawn last.
	 */
	var datas: List<JsonObject> = ArrayList()

	/**
	 * Resolved from context on each access rather than cached.
	 */
	val layoutInflater: LayoutInflater
		get() = LayoutInflater.from(context)

	override fun getItemCountForSection(section: Int): Int {
		// Throws NullPointerException when the section's timestamp is not a key in myDict.
		return myDict[headerarray[section]]!!.size
	}

	override fun getSectionCount(): Int {
		// The section count comes from the map size, not from headerarray, so the two must stay
		// the same length.
		return myDict.size
	}

	override fun hasFooterInSection(section: Int): Boolean {
		// Every section reports no footer row.
		return false
	}

	override fun onCreateSectionHeaderViewHolder(parent: ViewGroup, viewType: Int): ICMessageheaderViewholder {
		val view = layoutInflater.inflate(R.layout.chat_date_header, parent, false)
		return ICMessageheaderViewholder(view)
	}

	override fun onCreateSectionFooterViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
		val view = layoutInflater.inflate(R.layout.footer_layout_item, parent, false)
		return FooterViewHolder(view)
	}

	override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): ICMessageViewHolder {
		val view = layoutInflater.inflate(R.layout.chat_feed_item, parent, false)
		return ICMessageViewHolder(view)
	}

	override fun onBindSectionHeaderViewHolder(holder: ICMessageheaderViewholder, section: Int) {
		// Stays empty if computing yesterday fails, and then no header can read "Yesterday".
		var yeasterday = ""
		val cal = Calendar.getInstance()
		val simpledateformat = SimpleDateFormat("MMM dd, yyyy")
		val todate = simpledateformat.format(cal.time)
		try {
			// Parsing today's formatted string back sets the calendar to midnight before one day
			// is subtracted. Because DAY_OF_YEAR is stepped, the first day of a month rolls back
			// into the last day of the previous month.
			cal.time = simpledateformat.parse(todate)
			cal.add(Calendar.DAY_OF_YEAR, -1)
			yeasterday = simpledateformat.format(cal.time)
		} catch (ce: Exception) {
			println(ce)
			Log.e("CalendarException", "" + ce)
		}

		// The labels are chosen by plain string equality, so this text must use the same "MMM dd,
		// yyyy" pattern, in the same locale, as todate and yeasterday.
		val messagedate = Constants.converttimestamptoserverformat(headerarray[section], "MMM dd, yyyy")
		// Yesterday is tested before today; any other day shows its formatted date.
		if (yeasterday == messagedate) {
			holder.setHeaderText("Yesterday")
		} else if (todate == messagedate) {
			holder.setHeaderText("Today")
		} else {
			holder.setHeaderText(messagedate)
		}
	}

	override fun onBindSectionFooterViewHolder(holder: FooterViewHolder, section: Int) {
		// The footer holder ignores its text, so this call changes nothing on screen.
		holder.setFooterText("Footer")
	}

	override fun onBindItemViewHolder(holder: ICMessageViewHolder, section: Int, position: Int) {
		datas = myDict[headerarray[section]]!!

		// Messages whose parentfromtype is "o" use the blue containers, and all others use the
		// grey ones. Each branch sets the visibility of all five containers because holders are
		// recycled and keep whatever state the previous row left.
		if (datas[position]["parentfromtype"].asString == "o") {
			// A docid other than "0" marks an attachment. Gson returns null for a missing key, so
			// docid, message and chattime must be present or asString throws.
			if (datas[position]["docid"].asString != "0") {
				val extention = datas[position]["docext"].asString
				holder.greyview.visibility = View.GONE
				holder.blueview.visibility = View.GONE
				holder.blueimageview.visibility = View.VISIBLE
				holder.greyimageview.visibility = View.GONE
				holder.alertsview.visibility = View.GONE
				holder.blueimagename.text = datas[position]["message"].asString
				holder.blueImgDate_TextView.text = datas[position]["chattime"].asString

				// The listed extensions, matched ignoring case, get a generic document icon. Any
				// other extension is treated as an image and loaded from docpath.
				if (extention.equals("pdf", ignoreCase = true) || extention.equals("doc", ignoreCase = true) || extention.equals("docx", ignoreCase = true) || extention.equals("xls", ignoreCase = true) || extention.equals("xlsx", ignoreCase = true) || extention.equals("pages", ignoreCase = true)) {
					holder.blueimage.setImageResource(R.drawable.ic_chat_common_doc)
				} else {
					val imgpath = datas[position]["docpath"].asString
					// Both progress bars are passed because imageloading1 toggles them together.
					imageloading1(imgpath, holder.blueimage, holder.blueprogress, holder.greyprogress, PeltaRaXApplication.imageLoader)
				}
				holder.bluedate.text = datas[position]["chattime"].asString
			} else {
				// Plain text message; the ischat check below may swap the bubble for the alerts
				// view.
				holder.greyview.visibility = View.GONE
				holder.blueview.visibility = View.VISIBLE
				holder.blueimageview.visibility = View.GONE
				holder.greyimageview.visibility = View.GONE
				holder.bluemessage.text = datas[position]["message"].asString
				holder.bluedate.text = datas[position]["chattime"].asString

				// Messages with ischat "0" are shown in the alerts view
				if (datas[position]["ischat"] != null && !datas[position]["ischat"].isJsonNull && datas[position]["ischat"].asString == "0") {
					holder.alertsview.visibility = View.VISIBLE
					holder.blueview.visibility = View.GONE
					holder.alerts_text_grey.text = datas[position]["message"].asString
				} else {
					holder.alertsview.visibility = View.GONE
					holder.blueview.visibility = View.VISIBLE
					holder.bluemessage.text = datas[position]["message"].asString
				}
			}
		} else {
			// Mirror of the blue attachment branch for the grey side.
			if (datas[position]["docid"].asString != "0") {
				val extention = datas[position]["docext"].asString
				holder.greyview.visibility = View.GONE
				holder.blueview.visibility = View.GONE
				holder.blueimageview.visibility = View.GONE
				holder.greyimageview.visibility = View.VISIBLE
				holder.alertsview.visibility = View.GONE
				holder.greyimagename.text = datas[position]["message"].asString
				holder.greyImgDate_TextView.text = datas[position]["chattime"].asString

				if (extention.equals("pdf", ignoreCase = true) || extention.equals("doc", ignoreCase = true) || extention.equals("docx", ignoreCase = true) || extention.equals("xls", ignoreCase = true) || extention.equals("xlsx", ignoreCase = true) || extention.equals("pages", ignoreCase = true)) {

					holder.greyimage.setImageResource(R.drawable.ic_chat_common_doc)
				} else {
					val imgpath = datas[position]["docpath"].asString
					imageloading1(imgpath, holder.greyimage, holder.blueprogress, holder.greyprogress, PeltaRaXApplication.imageLoader)
				}
			} else {
				holder.greyview.visibility = View.VISIBLE
				holder.blueview.visibility = View.GONE
				holder.blueimageview.visibility = View.GONE
				holder.greyimageview.visibility = View.GONE
				holder.greymessage.text = datas[position]["message"].asString
				holder.greydate.text = datas[position]["chattime"].asString
				// Grey text rows use the same alerts view and text field as the blue side when
				// ischat is "0".
				if (datas[position]["ischat"] != null && !datas[position]["ischat"].isJsonNull && datas[position]["ischat"].asString == "0") {
					holder.alertsview.visibility = View.VISIBLE
					holder.greyview.visibility = View.GONE
					holder.alerts_text_grey.text = datas[position]["message"].asString
				} else {
					holder.alertsview.visibility = View.GONE
					holder.greyview.visibility = View.VISIBLE
					holder.greymessage.text = datas[position]["message"].asString
				}
			}
		}

		// Listeners are reassigned on every bind, replacing those from the previous row. They
		// capture this bind's position and section, which the listener can use to find the message
		// in myDict.
		holder.greyimageview.setOnClickListener { v: View? -> itemlisener.onChatDocumentClicked(v!!, position, section) }
		holder.blueimageview.setOnClickListener { v: View? -> itemlisener.onChatDocumentClicked(v!!, position, section) }
	}


	/**
	 * Loads with profile_pic_options and ignores every callback.
	 */
	fun imageloading(imageurl: String, imageview: ImageView, imageloader: ImageLoader) {
		imageloader.displayImage(imageurl, imageview, PeltaRaXApplication.profile_pic_options, object : ImageLoadingListener, ImageLoadingProgressListener {
			override fun onLoadingCancelled(imageUri: String, view: View?) {
			}

			override fun onProgressUpdate(imageUri: String?, view: View?, current: Int, total: Int) {
			}

			override fun onLoadingStarted(imageUri: String, view: View) {
			}

			override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {
			}

			override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {
			}
		}, ImageLoadingProgressListener { imageUri, view, current, total -> })
	}

	/**
	 * Loads an attachment image with the no_bg options. It shows the blue and grey progress bars
	 * while loading, then hides them and resizes the view once the bitmap arrives.
	 */
	fun imageloading1(imageurl: String, imageview: ImageView, blue: ProgressBar, grey: ProgressBar, imageloader: ImageLoader) {
		imageloader.displayImage(imageurl, imageview, PeltaRaXApplication.no_bg, object : ImageLoadingListener, ImageLoadingProgressListener {
			override fun onLoadingCancelled(imageUri: String, view: View?) {
			}

			override fun onProgressUpdate(imageUri: String?, view: View?, current: Int, total: Int) {
				blue.visibility = View.VISIBLE
				blue.animate()
				grey.visibility = View.VISIBLE
				grey.animate()
			}

			// Both bars are shown; only one of them sits inside the visible container, so the
			// other stays out of sight.
			override fun onLoadingStarted(imageUri: String, view: View) {
				blue.visibility = View.VISIBLE
				blue.animate()
				grey.visibility = View.VISIBLE
				grey.animate()
			}

			// On failure the bars are left as they were and the reason is only logged.
			override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {
				Log.e("IMG_loading_1", failReason.toString() + "")
			}

			// Both bars are hidden before the view is resized.
			override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {
				blue.visibility = View.GONE
				grey.visibility = View.GONE
				// Scale the view height to keep the image's aspect ratio at the view's width
				val tempWidth = loadedImage.width.toDouble()
				val tempHeight = loadedImage.height.toDouble()
				// The layout width is used as a pixel count, so the result only tracks the image
				// when the view has a fixed width.
				val newImageWidth = view.layoutParams.width.toDouble()
				// Height keeps the bitmap's aspect ratio at the view's width, e.g. an 800×600
				// bitmap in a 400-pixel-wide view gives 400 × 600 / 800 = 300.
				val ImageHeight = newImageWidth * tempHeight / tempWidth


				view.layoutParams.height = ImageHeight.roundToInt()
				Log.e("IMG_loading_2", "w1 = " + tempWidth + " _ h1 = " + tempHeight + " _ w2 =" + newImageWidth + " _ h2 = " + ImageHeight)
			}
		}, ImageLoadingProgressListener { imageUri, view, current, total ->

		})

	}

	/**
	 * Holds the day label that onBindSectionHeaderViewHolder sets to Today, Yesterday or a
	 * formatted date.
	 */
	inner class ICMessageheaderViewholder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		internal var chat_date_HeaderText: TextView = itemView.findViewById(R.id.chat_date_HeaderText)

		fun setHeaderText(text: String) {
			chat_date_HeaderText.text = text
		}
	}

	/**
	 * Caches the views of one chat_feed_item row. Binding shows exactly one of the five
	 * RelativeLayout containers and fills only that container's text and image views.
	 */
	inner class ICMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		var blueview: RelativeLayout = itemView.findViewById(R.id.BlueChat)
		var greyview: RelativeLayout = itemView.findViewById(R.id.GreyChat)
		var blueimageview: RelativeLayout = itemView.findViewById(R.id.BlueChatImage)
		var greyimageview: RelativeLayout = itemView.findViewById(R.id.GreyChatImage)
		var bluemessage: TextView = itemView.findViewById(R.id.blueMessage_TextView)
		var bluedate: TextView = itemView.findViewById(R.id.blueDate_TextView)
		var greymessage: TextView = itemView.findViewById(R.id.greyMessage_TextView)
		var greydate: TextView = itemView.findViewById(R.id.greyDate_TextView)

		var blueimage: ImageView = itemView.findViewById(R.id.blueimage)
		var greyimage: ImageView = itemView.findViewById(R.id.greyimage)
		var greyimagename: TextView = itemView.findViewById(R.id.greyimagename)
		var blueimagename: TextView = itemView.findViewById(R.id.blueimagename)
		/**
		 * blueprogress is bound to the progressbars id and greyprogress to progressbar.
		 */
		var blueprogress: ProgressBar = itemView.findViewById(R.id.progressbars)
		var greyprogress: ProgressBar = itemView.findViewById(R.id.progressbar)
		var greyImgDate_TextView: TextView = itemView.findViewById(R.id.greyImgDate_TextView)
		var blueImgDate_TextView: TextView = itemView.findViewById(R.id.blueImgDate_TextView)

		var alertsview:RelativeLayout=itemView.findViewById(R.id.alertsview)
		var alerts_text_grey:TextView=itemView.findViewById(R.id.alerts_text_grey)
	}

	/**
	 * Inflated from footer_layout_item; setFooterText leaves the layout unchanged.
	 */
	inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		internal var footerlayout: RelativeLayout = itemView.findViewById(R.id.footerlayout)

		fun setFooterText(text: String) {
		}
	}

	companion object {
		var dataarray1: List<JsonObject> = ArrayList()
	}

}
