package com.example.onebook

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** The AI stand-in (stubs/AiServer.java) on a free local port. */
class AiStandIn(val key: String = "key") {
    val port = ServerSocket(0).use { it.localPort }
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/AiServer.java", "$port", key)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    val baseUrl = "http://127.0.0.1:$port/v1/"

    init {
        var tries = 0
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && ++tries < 300) { "AiServer did not start" }
            Thread.sleep(200)
        }
    }

    fun stop() = process.destroy()
}
