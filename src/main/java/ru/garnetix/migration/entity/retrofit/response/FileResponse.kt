/*
 * Envelope whose data describes one uploaded file as a ServerImage.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.ServerImage

class FileResponse : BaseResponse<ServerImage>()
