/*
 * Launches the script under stubs/ as a child java process with port 0 and the articles file,
 * merging stderr into stdout. The port is taken from the first output line, after "listening on ".
 * A shutdown hook destroys the child when the JVM exits.
 */
package code.name.tingzaobaocom

import java.io.File

/**
 * Runs the stand-in server of stubs/ once per test JVM on a free port. Reading baseUrl points the
 * app's config URL at it, so a test class reads it before any App starts.
 */
object StubServer {
    private val url: String by lazy {
        val process = ProcessBuilder("java", "stubs/NewsStubServer.java", "0", File("stubs/articles.tsv").path)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        val port = output.readLine().substringAfter("listening on ").trim()
        // The remaining output is drained on a daemon thread so the child never blocks on a full
        // pipe.
        Thread { output.forEachLine { } }.apply { isDaemon = true }.start()
        "http://127.0.0.1:$port"
    }

    val baseUrl: String
        get() = url.also { System.setProperty("tingzaobao.config_url", it) }
}
