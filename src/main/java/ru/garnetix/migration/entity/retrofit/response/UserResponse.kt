/*
 * Wraps the User object in BaseResponse; sign-in stores the whole response.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.User

class UserResponse : BaseResponse<User>()
