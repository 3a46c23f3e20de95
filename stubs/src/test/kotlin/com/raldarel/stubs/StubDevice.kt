// The device's parts that Robolectric lacks, put in place the same way by the start command
// (AppLauncher) and by the tests; the shadows among them are listed in robolectric.properties.
package com.raldarel.stubs

import android.content.Context

object StubDevice {
    fun install(context: Context) {
        StubMediaStore.install()
    }
}
