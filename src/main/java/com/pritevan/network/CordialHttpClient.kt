package com.pritevan.network

import android.os.Handler
import android.os.Looper
import com.pritevan.api.CordialApiConfiguration
import com.pritevan.feature.log.CordialLoggerManager
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * JSON over HTTP to the SDK's backend. Calls run one at a time, in order, off the main thread;
 * their callbacks run on the main thread.
 */
object CordialHttpClient {

    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Sends body (a JSONObject or JSONArray, or null) and parses the response off the main thread.
     * Exactly one of onSuccess and onFailure is called, once.
     */
    fun <T> send(
        method: String, path: String, body: Any?, parse: (String) -> T,
        onSuccess: (T) -> Unit, onFailure: (String) -> Unit
    ) {
        executor.execute {
            val result: Runnable = try {
                val value = parse(exchange(method, path, body))
                Runnable { onSuccess(value) }
            } catch (e: Exception) {
                val message = e.message ?: e.toString()
                Runnable { onFailure(message) }
            }
            Handler(Looper.getMainLooper()).post(result)
        }
    }

    /** Sends and only logs a failure. */
    fun send(method: String, path: String, body: Any? = null) {
        send(method, path, body, {}, {}, { CordialLoggerManager.error("$method $path failed: $it") })
    }

    private fun exchange(method: String, path: String, body: Any?): String {
        val url = URL(CordialApiConfiguration.getInstance().baseUrl.trimEnd('/') + "/" + path)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val ok = connection.responseCode in 200..299
            val stream = if (ok) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            if (!ok) {
                throw IOException(runCatching { JSONObject(text).getString("error") }
                    .getOrDefault("HTTP ${connection.responseCode}"))
            }
            return text
        } finally {
            connection.disconnect()
        }
    }
}
