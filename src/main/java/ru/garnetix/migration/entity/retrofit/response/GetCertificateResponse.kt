/*
 * Envelope whose data is one certificate template.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.CertificateTemplate

class GetCertificateResponse : BaseResponse<CertificateTemplate>()
