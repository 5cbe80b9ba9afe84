package ru.garnetix.adapter.certificate

import ru.garnetix.migration.entity.CertificateTemplate

/** An adapter that shows certificate templates. */
interface CertificatesAdapter {
    fun setCertificates(certificates: ArrayList<CertificateTemplate>)
}
