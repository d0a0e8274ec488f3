// Stand-in for the photo object store that the real "photoUrl" function signs URLs for: a tiny
// in-memory HTTP store on 127.0.0.1 (PUT stores the body, GET returns it or 404), started on first use.
package com.google.firebase.functions

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Keeps objects only in this process's memory, so they are lost when it ends. The URLs carry no
 * signature, so any local client can PUT or GET any key. The server starts on the first url call,
 * not on delete.
 */
internal object LocalObjectStore {

    private val objects = ConcurrentHashMap<String, ByteArray>()

    private val server: ServerSocket by lazy {
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { socket ->
            thread(isDaemon = true, name = "LocalObjectStore") {
                while (true) {
                    val client = socket.accept()
                    thread(isDaemon = true) { runCatching { serve(client) } }
                }
            }
        }
    }

    fun url(key: String): String = "http://127.0.0.1:${server.localPort}/$key"

    fun delete(key: String) {
        objects.remove(key)
    }

    private fun serve(client: Socket) = client.use {
        val input = DataInputStream(client.getInputStream().buffered())
        val request = readLine(input).split(' ')
        var length = 0
        while (true) {
            val header = readLine(input)
            if (header.isEmpty()) break
            if (header.startsWith("content-length:", ignoreCase = true)) length = header.substringAfter(':').trim().toInt()
        }
        val body = ByteArray(length).also(input::readFully)
        val key = request.getOrElse(1) { "/" }.substringBefore('?').removePrefix("/")
        val out = client.getOutputStream()
        when (request[0]) {
            "PUT" -> { objects[key] = body; respond(out, "200 OK", ByteArray(0)) }
            "GET" -> objects[key]?.let { respond(out, "200 OK", it) } ?: respond(out, "404 Not Found", ByteArray(0))
            else -> respond(out, "405 Method Not Allowed", ByteArray(0))
        }
    }

    private fun respond(out: OutputStream, status: String, body: ByteArray) {
        out.write("HTTP/1.1 $status\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
        out.write(body)
        out.flush()
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b == -1 || b == '\n'.code) break
            if (b != '\r'.code) line.append(b.toChar())
        }
        return line.toString()
    }
}
