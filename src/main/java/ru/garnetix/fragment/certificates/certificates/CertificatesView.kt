/*
 * The calls the certificate list screen accepts beyond BaseView: set the items, and update the
 * empty-list message.
 */
package ru.garnetix.fragment.certificates.certificates

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.CertificateCityTemplateForm

interface CertificatesView : BaseView {
    fun setData(items: List<CertificateCityTemplateForm>)
    fun showEmptyListNotification()
}
