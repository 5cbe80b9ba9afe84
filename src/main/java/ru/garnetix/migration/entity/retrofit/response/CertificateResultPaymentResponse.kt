package ru.garnetix.migration.entity.retrofit.response

/** Whether a certificate has been paid. */
class CertificateResultPaymentResponse : BaseResponse<CertificateResultPaymentResponse.Data>() {
    class Data(var paid: Boolean = false)
}
