/*
 * Builds a Dropbox API v2 client that authenticates with the given access token.
 */
package com.ralrodex.riddler.pro;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    public static DbxClientV2 createClient(String accessToken) {

            // Client identifier string and en_US locale used for requests made through this
            // client.
            DbxRequestConfig requestConfig = new DbxRequestConfig("RiddlerPS/2","en_US");
            return new DbxClientV2(requestConfig, accessToken);

    }
}
