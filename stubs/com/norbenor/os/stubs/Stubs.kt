/*
 * Entry of the stand-ins (WebView and editor page, sign-in service, download servers) for the
 * app's runs and tests in Robolectric. The WebView shadows are registered in
 * src/test/resources/robolectric.properties; install resets the stand-ins' state and routes the
 * code's URLs to them.
 */
package com.norbenor.os.stubs

import android.content.Context
import java.io.File

object Stubs {
    /** Resets every stand-in (no profiles but Default, no notes, a new account, no sessions) and serves [downloads] by <host>/<path>; call before launching the app in each run or test. */
    fun install(context: Context, downloads: File = File(context.filesDir.parentFile, "stub-downloads")): File {
        WebProfiles.reset()
        EditorNotes.reset()
        SignInService.reset()
        DownloadServers.root = downloads.apply { mkdirs() }
        StubNetwork.install()
        return downloads
    }
}
