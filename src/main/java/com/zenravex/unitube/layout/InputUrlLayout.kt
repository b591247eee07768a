/*
 * Builds an app bar from a URL input layout, holding eight image buttons and a text field, and
 * reports taps on those buttons to one registered listener as a ButtonType. Construction runs
 * init, which maps each button's view id to its type and button and gives every button the same
 * click handler. buttonTap looks the tapped view's id up in that map and forwards the match.
 * Setting inputStatus switches which buttons are visible, so it needs init to have run first. The
 * status setter never shows the home, setting or info buttons.
 */
package com.zenravex.unitube.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import com.google.android.material.appbar.AppBarLayout
import com.zenravex.unitube.R

class InputUrlLayout : AppBarLayout {

    /**
     * Null until setOnListener is called; until then taps go nowhere.
     */
    private var listener: InputUrlLayoutListener? = null

    public interface InputUrlLayoutListener {
        fun buttonTap(type: ButtonType, button: ImageButton)
    }

    public enum class UrlInputStatus {
        NORMAL,
        HISTORY
    }

    enum class ButtonType {
        MENU,
        HOME,
        BACK,
        PASTE,
        REFREASH,
        BOOKMARK,
        SETTING,
        INFO
    }

    data class ButtonData(val type: ButtonType, val button: ImageButton)

    /**
     * Keyed by view id, so if two buttons shared an id, the later put would replace the earlier
     * entry for both hiding and tap dispatch.
     */
    private val hashMap: HashMap<Int, ButtonData> = HashMap()

    lateinit var buttonMenu: ImageButton

    lateinit var buttonHome: ImageButton

    lateinit var buttomBack: ImageButton

    lateinit var buttonPaste: ImageButton

    lateinit var buttonRefreash: ImageButton

    lateinit var buttonBookMark: ImageButton

    lateinit var buttonSetting: ImageButton

    lateinit var buttonInfo: ImageButton

    lateinit var inputEditText: EditText

    // Hides every button, then shows only the set that belongs to the new status.
    var inputStatus: UrlInputStatus = UrlInputStatus.NORMAL
        set(value) {
            field = value
            for (i in hashMap.entries) {
                i.value.button.visibility = GONE
            }
            // HISTORY shows back and paste; NORMAL shows menu, refresh and bookmark.
            if (value == UrlInputStatus.HISTORY) {
                buttomBack.visibility = VISIBLE
                buttonPaste.visibility = VISIBLE
            } else {
                buttonMenu.visibility = VISIBLE
                buttonRefreash.visibility = VISIBLE
                buttonBookMark.visibility = VISIBLE
            }
        }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        val inflater = LayoutInflater.from(context)
        // Attaching to this view is what lets the findViewById calls below find the inflated
        // children.
        inflater.inflate(R.layout.url_input_layout, this, true)

        buttonMenu = findViewById(R.id.button_menu)
        buttonHome = findViewById(R.id.button_home)
        buttomBack = findViewById(R.id.button_back)
        buttonPaste = findViewById(R.id.button_paste)
        buttonRefreash = findViewById(R.id.button_refresh)
        buttonBookMark = findViewById(R.id.button_bookmark)
        buttonSetting = findViewById(R.id.button_setting)
        buttonInfo = findViewById(R.id.button_info)

        hashMap[buttonMenu.id] = ButtonData(ButtonType.MENU, buttonMenu)
        hashMap[buttonHome.id] = ButtonData(ButtonType.HOME, buttonHome)
        hashMap[buttomBack.id] = ButtonData(ButtonType.BACK, buttomBack)
        hashMap[buttonPaste.id] = ButtonData(ButtonType.PASTE, buttonPaste)
        hashMap[buttonRefreash.id] = ButtonData(ButtonType.REFREASH, buttonRefreash)
        hashMap[buttonBookMark.id] = ButtonData(ButtonType.BOOKMARK, buttonBookMark)
        hashMap[buttonSetting.id] = ButtonData(ButtonType.SETTING, buttonSetting)
        hashMap[buttonInfo.id] = ButtonData(ButtonType.INFO, buttonInfo)

        // Every button shares one handler; the map lookup in buttonTap tells them apart.
        hashMap.entries.forEach {
            it.value.button.setOnClickListener { v -> buttonTap(v) }
        }

        // The text field is not in the map, so its taps are never forwarded.
        inputEditText = findViewById(R.id.web_url)
    }

    fun buttonTap(view: View) {
        val id = view.id

        // A view id missing from the map, or a null listener, drops the tap silently.
        hashMap[id]?.let {
            listener?.buttonTap(it.type, it.button)
        }
    }

    fun setOnListener(inputListener: InputUrlLayoutListener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.listener = inputListener
    }

}
