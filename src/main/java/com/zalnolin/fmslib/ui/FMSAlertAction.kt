/*
 * Describes one alert button: a display title, a style that FMSAlertController maps to a text
 * color, and an optional callback it invokes on tap. Handler lets a caller implement onClick and
 * have handler forward to it.
 */
package com.zalnolin.fmslib.ui

import com.zalnolin.fmslib.FMSApplication

class FMSAlertAction {
    val title: String
    val style: FMSAlertActionStyle

    interface FMSAlertActionHandler {
        fun handler(action: FMSAlertAction)
    }

    interface Handler : FMSAlertActionHandler {
        fun onClick(action: FMSAlertAction)

        override fun handler(action: FMSAlertAction) = onClick(action)
    }
    val handler: FMSAlertActionHandler?

    enum class FMSAlertActionStyle {
        FMSAlertActionStyleDefault,
        FMSAlertActionStyleCancel,
        FMSAlertActionStyleDestructive
    }

    constructor(title: String, style: FMSAlertActionStyle, handler: FMSAlertActionHandler?) {
        this.title = title
        this.style = style
        this.handler = handler
    }

    /**
     * Resolves the string resource once, at construction time, through the application context.
     */
    constructor(titleResource: Int, style: FMSAlertActionStyle, handler: FMSAlertActionHandler?) {
        this.title = FMSApplication.appContext().getString(titleResource)
        this.style = style
        this.handler = handler
    }
}
