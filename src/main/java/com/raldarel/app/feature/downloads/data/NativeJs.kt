/*
 * Each call blocks its thread on a fresh runtime, which is closed in the finally block whether
 * evaluation returns, throws or times out.
 */
package com.raldarel.app.feature.downloads.data

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.define
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Evaluates JavaScript with QuickJS under memory, stack, time and console-output
 * limits, and returns what the script printed through `console.log`.
 */
object NativeJs {
    @JvmStatic
    fun evaluate(source: String): String {
        return runBlocking {
            // Sources longer than 8 * 1024 * 1024 characters throw IllegalArgumentException before
            // any runtime is created.
            require(source.length <= 8 * 1024 * 1024)
            val runtime = QuickJs.create(Dispatchers.Default)
            try {
                runtime.memoryLimit = 64 * 1024L * 1024L
                runtime.maxStackSize = 2 * 1024L * 1024L
                runtime.evaluationTimeoutMillis = 15_000L
                val out = StringBuilder()
                runtime.define("console") {
                    function("log", object : FunctionBinding<Nothing?> {
                        override fun invoke(args: Array<Any?>): Nothing? {
                            // Arguments are joined by single spaces, so log("a", "b") appends "a
                            // b" and a newline.
                            val line = args.joinToString(" ")
                            // The cap counts the text already collected plus this line, and
                            // exceeding it throws inside the script's call.
                            require(out.length + line.length <= 2 * 1024 * 1024)
                            out.append(line).append('\n')
                            return null
                        }
                    })
                }
                // Outer bound on the whole evaluation, above the engine's own timeout.
                withTimeout(20_000L) { runtime.evaluate<Any?>(source) }
                // The script's own result is discarded, and only logged lines are returned.
                out.toString()
            } finally {
                runtime.close()
            }
        }
    }
}
