package ru.garnetix.migration.common.core

import androidx.appcompat.app.AppCompatDialogFragment

/** The base of the app's plain dialogs. */
abstract class BaseDialog : AppCompatDialogFragment()
