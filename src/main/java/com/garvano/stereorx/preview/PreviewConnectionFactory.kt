/*
 * Opens an HTTP connection for a URL; as a fun interface, a lambda can implement it.
 */
package com.garvano.stereorx.preview

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

fun interface PreviewConnectionFactory {
    @Throws(IOException::class)
    fun open(url: URL): HttpURLConnection
}
