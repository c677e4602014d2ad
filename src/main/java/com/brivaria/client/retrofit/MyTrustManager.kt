package com.brivaria.client.retrofit

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Trusts every certificate chain, so createSSLSocketFactory's connections also reach servers with
 * self-signed certificates.
 */
class MyTrustManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Every client chain is accepted: returning without an exception means trusted.
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Every server chain is accepted: returning without an exception means trusted.
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }
}
