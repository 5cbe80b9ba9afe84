/*
 * A view model bound to WebBaseView that adds nothing to BaseViewModel.
 */
package ru.garnetix.migration.module.web

import ru.garnetix.migration.common.core.BaseViewModel

class WebViewModel : BaseViewModel<WebBaseView>()
