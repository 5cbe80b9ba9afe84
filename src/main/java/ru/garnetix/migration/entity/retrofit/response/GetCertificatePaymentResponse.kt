package ru.garnetix.migration.entity.retrofit.response

/** The payment page of a certificate and the certificate id to check it by. */
class GetCertificatePaymentResponse : BaseResponse<GetCertificatePaymentResponse.Data>() {
    class Data(var url: String? = null, var certificate: String? = null)
}
