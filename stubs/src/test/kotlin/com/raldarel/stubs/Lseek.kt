// Stand-in for the device's lseek (android.system.Os.lseek): Robolectric's only notes the offset and
// leaves the descriptor where it was, so ImageDecoder, which seeks a content descriptor to its start
// before decoding, reads from wherever an earlier reader stopped (Coil peeks at the header first) and
// fails. This moves the descriptor itself.
package com.raldarel.stubs

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Os::class)
class Lseek {
    companion object {
        @JvmStatic @Implementation
        fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long {
            // A stream over the descriptor only lends its channel: it is not closed, so neither is the descriptor.
            val channel = FileInputStream(fd).channel
            return try {
                val position = when (whence) {
                    OsConstants.SEEK_SET -> offset
                    OsConstants.SEEK_CUR -> channel.position() + offset
                    else -> channel.size() + offset
                }
                channel.position(position)
                position
            } catch (e: IOException) {
                throw ErrnoException("lseek", OsConstants.ESPIPE) // a pipe or socket can't seek
            }
        }
    }
}
