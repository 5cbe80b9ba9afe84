package ru.garnetix.databinding

import android.view.View
import android.widget.TextView

/** Hand-written as view binding would generate it for res/layout/view_yandex_button.xml (an include). */
class ViewYandexButtonBinding private constructor(val root: TextView) {

    companion object {
        @JvmStatic
        fun bind(view: View): ViewYandexButtonBinding = ViewYandexButtonBinding(view as TextView)
    }
}
