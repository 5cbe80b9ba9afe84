package ru.garnetix.migration.entity.retrofit.request

import java.net.URLEncoder

/**
 * The payment page of a certificate bought from a template. Sent with encoded = true, so every
 * value is URL-encoded here.
 */
class UrlPaymentRequest(companyId: Int, templateId: Int, email: String?) : HashMap<String, String>() {
    init {
        put("company", companyId.toString())
        put("template_id", templateId.toString())
        if (email != null) put("email", URLEncoder.encode(email, "UTF-8"))
    }
}
