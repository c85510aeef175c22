/*
 * Gson fills this from an OAuth token response, matching its JSON field names.
 */
package com.syvanex.scanner

import com.google.gson.annotations.SerializedName

class KrogerOauthToken {
    /**
     * Stays 0 if the JSON has no expires_in.
     */
    @SerializedName("expires_in")
    var expiresIn: Long = 0

    @SerializedName("access_token")
    var accessToken = ""
}
