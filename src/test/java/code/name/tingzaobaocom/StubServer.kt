package code.name.tingzaobaocom

import java.io.File

/**
 * Starts the stand-in server of stubs/ once per test JVM on a free port, and points the app's
 * config URL at it before any App starts.
 */
object StubServer {
    val baseUrl: String by lazy {
        val process = ProcessBuilder("java", "stubs/NewsStubServer.java", "0", File("stubs/articles.tsv").path)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        val port = output.readLine().substringAfter("listening on ").trim()
        Thread { output.forEachLine { } }.apply { isDaemon = true }.start()
        "http://127.0.0.1:$port".also { System.setProperty("tingzaobao.config_url", it) }
    }
}
