/*
 * Part of stubs/server: the host's network for the Facebook SDK's Graph API (graph.facebook.com is
 * not reachable here). A Robolectric shadow of the SDK's connection factory, registered for every
 * run in src/test/resources/robolectric.properties: a Graph URL goes to the stand-in server's
 * /graph (setting smeeth.server), which answers for the stand-in Facebook account; and the
 * connection is opened without chunked streaming, which the JVM's HttpURLConnection (unlike
 * Android's) refuses for a GET. The served GraphRequest does the rest as it would.
 */
package com.cysavo.smeeth.stubserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

@Implements(className = "com.facebook.GraphRequest$Companion", isInAndroidSdk = false)
public class GraphUrlShadow {

    @Implementation
    protected HttpURLConnection createConnection(URL url) throws IOException {
        if (url.getHost().startsWith("graph.")) {
            url = new URL(System.getProperty("smeeth.server") + "/graph" + url.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK");
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
