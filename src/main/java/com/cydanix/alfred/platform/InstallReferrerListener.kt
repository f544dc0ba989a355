/*
 * Routes the install referrer client's callbacks to an Op. A setup result of OK reports the
 * referrer string in a dictionary, with null becoming an empty string. Any other response code or
 * any exception reports "unavailable". The finally block ends the connection on every path and
 * ignores errors from that call. A disconnect reports "unavailable" without ending the connection.
 */
package com.cydanix.alfred.platform

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

import org.godotengine.godot.Dictionary

internal class InstallReferrerListener(
    private val client: InstallReferrerClient,
    private val op: AlfredPlatformPlugin.Op,
) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        try {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                val dict = Dictionary()
                dict["referrer"] = client.installReferrer.installReferrer ?: ""
                op.ok(dict)
            } else {
                op.error("unavailable", "install referrer response $responseCode", responseCode)
            }
        } catch (t: Throwable) {
            op.error("unavailable", t.toString())
        } finally {
            runCatching { client.endConnection() }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        op.error("unavailable", "install referrer service disconnected")
    }
}
