// Stand-in for play-services-base's ApiException: the failure of a Google API call, with its status code.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("$statusCode")
