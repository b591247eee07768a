/*
 * A reusable top bar that switches between a normal button row and a status bar for search or
 * delete mode. Both constructors inflate files_top_bar_layout into this view and register six
 * buttons in a map keyed by view id. Every click goes through buttonTap, which reports the
 * ButtonData to the listener before it changes currentStatus. The currentStatus setter hides both
 * rows, reports the new status, then shows the row that fits it.
 */
package com.zenravex.unitube.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenravex.unitube.R

class FileTopBarLayout : ConstraintLayout{


    enum class ButtonType{
        HOME,
        SEARCH,
        SORT,
        DELETE,
        DELETE_IN_STATUS,
        BACK_IN_STATUS
    }

    /**
     * Pairs a button's role with its view, so the listener learns both which button was tapped and
     * which view it was.
     */
    data class ButtonData(val type: ButtonType, val button: ImageButton)


    interface FileTopBarLayoutListener{
        fun buttonTap(buttonData: ButtonData)
        fun statusChange(status: TopBarStatus)
    }

      enum class TopBarStatus{
         NORMAL,
         SEARCH,
         DELETE
     }


     /**
      * Null until setListener is called; taps still switch status without it.
      */
     private var listener: FileTopBarLayoutListener? = null

     /**
      * Maps a view id to its ButtonData. This lets a single click handler turn any registered
      * button back into its role.
      */
     private val hashMap = HashMap<Int, ButtonData>()

     lateinit var topBarLayout: LinearLayout
     lateinit var statusBarLayout: LinearLayout

     lateinit var editTextInStatusBar: AppCompatEditText
     lateinit var searchButtonInStatusBar: ImageButton
     lateinit var deleteButtonInStatusBar: ImageButton
     lateinit var closeButtonInStatusBar: ImageButton

     lateinit var titleInStatusBar: TextView
     lateinit var titleText :TextView


     lateinit var buttonHome: ImageButton
     lateinit var buttonSort: ImageButton
     lateinit var buttonDelete: ImageButton
     lateinit var buttonSearch: ImageButton
     /**
      * Runs its whole body even when the value is unchanged. The listener's statusChange is called
      * after both rows are hidden but before the new row is shown.
      */
     var currentStatus: TopBarStatus = TopBarStatus.NORMAL
         set(value) {
             field = value
             topBarLayout.visibility = View.INVISIBLE
             statusBarLayout.visibility = View.INVISIBLE
             listener?.statusChange(value)

             when (value) {
                 TopBarStatus.NORMAL -> {
                     topBarLayout.visibility = View.VISIBLE
                 }
                 // Search mode shows the text field and hides both the selected-count title and
                 // the delete button.
                 TopBarStatus.SEARCH -> {
                     statusBarLayout.visibility = View.VISIBLE
                     editTextInStatusBar.visibility = View.VISIBLE
                     deleteButtonInStatusBar.visibility = View.GONE
                     titleInStatusBar.visibility  = View.GONE
                 }
                 // Delete mode keeps the text field's space with INVISIBLE and shows the delete
                 // button and the selected-count title.
                 TopBarStatus.DELETE -> {
                     statusBarLayout.visibility = View.VISIBLE
                     editTextInStatusBar.visibility = View.INVISIBLE
                     deleteButtonInStatusBar.visibility = View.VISIBLE
                     titleInStatusBar.visibility  = View.VISIBLE
                 }
             }
         }


     fun init(context: Context){
            // attachToRoot is true, so the inflated rows become children of this layout and
            // findViewById can reach them below.
            LayoutInflater.from(context).inflate(R.layout.files_top_bar_layout, this, true)

         topBarLayout = findViewById(R.id.top_bar)
         statusBarLayout = findViewById(R.id.status_bar)

         editTextInStatusBar  = findViewById(R.id.edittext_in_status_bar)
         searchButtonInStatusBar  = findViewById(R.id.icon_search_in_status_bar)
         deleteButtonInStatusBar = findViewById(R.id.icon_delete_in_status_bar)
         closeButtonInStatusBar = findViewById(R.id.icon_back_in_status_bar)
         titleInStatusBar = findViewById(R.id.text_selected)
         titleText = findViewById(R.id.text_title)

         buttonHome  = findViewById(R.id.menu_nav)
         buttonSort = findViewById(R.id.icon_sort)
         buttonDelete = findViewById(R.id.icon_delete)
         buttonSearch = findViewById(R.id.icon_search)

         // Only these six buttons get click handling; a view id missing from the map is ignored by
         // buttonTap.
         hashMap[buttonHome.id] = ButtonData(ButtonType.HOME, buttonHome)
         hashMap[buttonSort.id] = ButtonData(ButtonType.SORT, buttonSort)
         hashMap[buttonDelete.id] = ButtonData(ButtonType.DELETE, buttonDelete)
         hashMap[buttonSearch.id] = ButtonData(ButtonType.SEARCH, buttonSearch)

         hashMap[deleteButtonInStatusBar.id] = ButtonData(ButtonType.DELETE_IN_STATUS, deleteButtonInStatusBar)
         hashMap[closeButtonInStatusBar.id] = ButtonData(ButtonType.BACK_IN_STATUS, closeButtonInStatusBar)

         // Routes every registered button through buttonTap rather than giving each its own
         // handler.
         hashMap.forEach { (_, buttonData) ->
             buttonData.button.setOnClickListener {
                 buttonTap(it)
             }
         }
     }

    fun setListener(lis: FileTopBarLayoutListener){
        listener = lis
    }

    fun buttonTap(view :View){
        // For example, tapping DELETE first reports ButtonData(DELETE) to the listener, then
        // switches to DELETE, which fires statusChange(DELETE). HOME, SORT and DELETE_IN_STATUS
        // are only reported.
        val buttonData = hashMap[view.id] ?: return
        listener?.buttonTap(buttonData)

        when (buttonData.type) {
            ButtonType.DELETE -> {
                currentStatus = TopBarStatus.DELETE
            }
            ButtonType.SEARCH -> {
                currentStatus = TopBarStatus.SEARCH
            }
            ButtonType.BACK_IN_STATUS -> {
                currentStatus = TopBarStatus.NORMAL
            }
            else -> {

            }
        }
    }

    fun showInSettingActivity(){
        // The settings screen keeps only the navigation button and the title.
        buttonSearch.visibility = View.GONE
        buttonSort.visibility = View.GONE
        buttonDelete.visibility =View.GONE
    }

    fun showInDownloadPage(){
        // The download page keeps the delete button but hides search and sort.
        buttonSearch.visibility = View.GONE
        buttonSort.visibility = View.GONE
    }

    /**
     * ナビゲーションアイコンを変更
     */
    fun changeBackIcon(resId: Int = R.drawable.baseline_arrow_back_24){
        // Without an argument, the default back-arrow drawable is used.
        buttonHome.setImageResource(resId)
    }

    /**
     * タイトルを変更
     */
    fun changeTilte(text: String){
        titleText.text = text
    }

    fun changeTitleInStatusBar(text: String){
        // Sets the status-bar title, which is visible only in DELETE mode.
        titleInStatusBar.text = text
    }

    /**
     *戻るボタンの処理
     * trueね戻り処理をする
     * falseの場合はnormal状態
     */
    fun backPressed(): Boolean{
        // Any search or delete mode is closed and the press is consumed by returning true; in
        // NORMAL it returns false so the caller handles back itself.
        if(currentStatus != TopBarStatus.NORMAL){
            currentStatus = TopBarStatus.NORMAL
            return true
        }
        return false
    }



     /**
      * Both constructors call init at once, so every lateinit field is set before the view can be
      * used.
      */
     constructor(context: Context) : super(context){
         init(context)
     }

     constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
         init(context)
     }

}
