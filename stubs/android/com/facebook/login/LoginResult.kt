// Stand-in for the Facebook Login SDK's LoginResult: the access token of a finished login.
package com.facebook.login

import com.facebook.AccessToken

class LoginResult(val accessToken: AccessToken)
