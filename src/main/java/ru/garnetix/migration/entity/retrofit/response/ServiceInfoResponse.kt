package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Service

/** Per requested service id (in request order), per worker id, the service as that worker does it. */
class ServiceInfoResponse : BaseResponse<LinkedHashMap<Int, HashMap<Int, Service>>>()
