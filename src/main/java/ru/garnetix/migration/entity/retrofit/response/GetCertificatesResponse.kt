/*
 * Envelope whose data is a bare list of CertificateCityTemplateForm.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.CertificateCityTemplateForm

class GetCertificatesResponse : BaseResponse<List<CertificateCityTemplateForm>>()
