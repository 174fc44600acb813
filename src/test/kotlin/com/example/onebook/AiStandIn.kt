/*
 * Runs stubs/AiServer.java as a child JVM on a port taken from a throwaway ServerSocket, and holds
 * the object's first use until that port accepts connections; a shutdown hook ends the process.
 */
package com.example.onebook

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** The AI stand-in (stubs/AiServer.java) on a free local port, one for the whole test run. */
object AiStandIn {
    const val key = "key"
    val port = ServerSocket(0).use { it.localPort }
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/AiServer.java", "$port", key)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    val baseUrl = "http://127.0.0.1:$port/v1/"

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        var tries = 0
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            // 300 tries 200 ms apart give the server about 60 s, and a process that has exited
            // fails at once.
            check(process.isAlive && ++tries < 300) { "AiServer did not start" }
            Thread.sleep(200)
        }
    }
}
