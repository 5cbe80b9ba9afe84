package ru.garnetix.migration.common

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.common.core.BaseViewModel

/** The view model of screens that only make requests through the base. */
class BlankViewModel : BaseViewModel<BaseView>()
