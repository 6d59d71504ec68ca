/*
 * Builds and shows a dialog made of a title, a message, an optional custom view and a set of
 * action buttons. The constructor fills or hides the title and message views and hides both button
 * containers. addAction only queues actions, and show turns them into buttons, so actions must be
 * added before show is called. Two actions in alert style go into a side-by-side row, and every
 * other case goes into a vertical stack of at most four buttons. Tapping a button runs its
 * action's handler and then dismisses the dialog.
 */
package com.zalnolin.fmslib.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.zalnolin.fmslib.FMSApplication
import com.zalnolin.fmslib.R

class FMSAlertController : Dialog {
    enum class FMSAlertControllerStyle {
        FMSAlertControllerStyleActionSheet,
        FMSAlertControllerStyleAlert
    }

    internal var title: String?
    internal var message: String
    internal var preferredStyle: FMSAlertControllerStyle
    internal var actions: ArrayList<FMSAlertAction>
    internal var customView: View? = null

    /**
     * Constructor
     */
    constructor(context: Context, title: String?, message: String, preferredStyle: FMSAlertControllerStyle) : super(context, R.style.FMSDialogStyleWhite) {
        actions = ArrayList()
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fms_ios_styled_dialog_layout)
        val horizontalContainer = findViewById<View>(R.id.horizontalBtnContainer)
        horizontalContainer.visibility = View.GONE
        val verticalContainer = findViewById<View>(R.id.verticalBtnContainer)
        verticalContainer.visibility = View.GONE
        val titleView = findViewById<View>(R.id.tv_title) as TextView
        // A null or empty title hides the title view instead of leaving a blank line.
        if (title != null) {
            if (title.length != 0) {
                titleView.text = title
            } else {
                titleView.visibility = View.GONE
            }
        } else {
            titleView.visibility = View.GONE
        }
        val messageView = findViewById<View>(R.id.tv_message) as TextView
        // An empty message hides its view; the custom-view constructor relies on this by passing
        // an empty string.
        if (message.length != 0) {
            messageView.text = message
        } else {
            messageView.visibility = View.GONE
        }
        this.title = title
        this.message = message
        this.preferredStyle = preferredStyle
    }

    /**
     * Constructor
     */
    constructor(context: Context, titleResource: Int, messageResource: Int, preferredStyle: FMSAlertControllerStyle) : this(context, context.resources.getString(titleResource), context.resources.getString(messageResource), preferredStyle)

    /**
     * Constructor
     */
    constructor(context: Context, title: String?, contentView: View, preferredStyle: FMSAlertControllerStyle) : this(context, title, "", preferredStyle) {
        // The view is only stored here; show attaches it to the container.
        customView = contentView
        this.title = title
    }

    /**
     * Add action
     */
    fun addAction(action: FMSAlertAction) {
        // Insertion order decides button order; the vertical layout ignores actions past the
        // fourth.
        actions.add(action)
    }

    /**
     * Display
     */
    override fun show() {
        // An Android view can have only one parent, so the custom view is detached from any
        // earlier parent before it is added; this also lets the same view be shown again.
        if (customView != null) {
            val customViewContainer = findViewById<View>(R.id.custom_view_container)
            customViewContainer.visibility = View.VISIBLE
            (customView?.parent as? ViewGroup)?.removeView(customView)
            (findViewById<View>(R.id.custom_view_container) as ViewGroup)
                    .addView(customView)
        }
        // For example, an alert with two actions uses the horizontal row, while an alert with
        // three actions, or an action sheet with two, falls through to the vertical stack.
        if (preferredStyle != FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet && actions.size == 2) {
            val buttons = arrayOf(findViewById<View>(R.id.button_0_horizontal) as Button, findViewById<View>(R.id.button_1_horizontal) as Button)
            for (i in 0..1) {
                val button = buttons[i]
                val action = actions[i]
                button.text = action.title
                button.tag = action
                // Destructive and cancel actions get their own colors, and cancel is also bold;
                // any other style gets the default color.
                if (action.style === FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive) {
                    button.setTextColor(ContextCompat.getColor(FMSApplication.appContext(), R.color.fmsDestructiveDialogBtnColor))
                } else if (action.style === FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel) {
                    button.setTextColor(ContextCompat.getColor(FMSApplication.appContext(), R.color.fmsCancelDialogBtnColor))
                    button.setTypeface(null, Typeface.BOLD)
                } else {
                    button.setTextColor(ContextCompat.getColor(FMSApplication.appContext(), R.color.fmsDefaultDialogBtnColor))
                }
                // The action is read back from the button tag rather than from the loop variable;
                // its handler runs before the dialog is dismissed.
                button.setOnClickListener { v ->
                    val action1 = v.tag as FMSAlertAction
                    action1.handler?.handler(action1)
                    this@FMSAlertController.dismiss()
                }
            }
            // The two-button row cannot be dismissed by an outside tap, while the vertical stack
            // below allows it.
            setCanceledOnTouchOutside(false)
            val horizontalContainer = findViewById<View>(R.id.horizontalBtnContainer)
            horizontalContainer.visibility = View.VISIBLE
            val separator = findViewById<View>(R.id.separator0)
            separator.visibility = View.VISIBLE
        } else {
            val buttons = arrayOf(findViewById<View>(R.id.button_0) as Button, findViewById<View>(R.id.button_1) as Button, findViewById<View>(R.id.button_2) as Button, findViewById<View>(R.id.button_3) as Button)
            val separators = arrayOf(findViewById<View>(R.id.separator0), findViewById<View>(R.id.separator1), findViewById<View>(R.id.separator2), findViewById<View>(R.id.separator3))
            var i = 0
            var size = actions.size
            // Caps the loop at the four buttons the layout provides, so with six actions only the
            // first four appear.
            if (size > buttons.size) {
                size = buttons.size
            }
            while (i < size) {
                val button = buttons[i]
                val separator = separators[i]
                val action = actions[i]
                button.text = action.title
                button.tag = action
                if (action.style === FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive) {
                    button.setTextColor(ContextCompat.getColor(FMSApplication.appContext(), R.color.fmsDestructiveDialogBtnColor))
                } else if (action.style === FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel) {
                    button.setTextColor(ContextCompat.getColor(FMSApplication.appContext(), R.color.fmsCancelDialogBtnColor))
                    button.setTypeface(null, Typeface.BOLD)
                } else {
                    button.setTextColor(ContextCompat.getColor(FMSApplication.appContext(), R.color.fmsDefaultDialogBtnColor))
                }
                button.setOnClickListener { v ->
                    val action1 = v.tag as FMSAlertAction
                    action1.handler?.handler(action1)
                    this@FMSAlertController.dismiss()
                }
                button.visibility = View.VISIBLE
                // Each shown button also reveals the separator with the same index.
                separator.visibility = View.VISIBLE
                i++
            }
            setCanceledOnTouchOutside(true)
            val verticalContainer = findViewById<View>(R.id.verticalBtnContainer)
            verticalContainer.visibility = View.VISIBLE
        }
        // Any cancel, such as a back press or an allowed outside tap, ends in dismiss without
        // calling any action handler.
        setOnCancelListener { dismiss() }
        super.show()
    }
}
