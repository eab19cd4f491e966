package com.norririx.skits.shortplay

import server.ContentServer
import java.io.File

/** The content server stand-in on a free loopback port, with the app's host pointed at it. */
object StubServer {
    fun start(): ContentServer = ContentServer.start(0, File("stubs/server/data.json")).also {
        System.setProperty("stp.api.host", "http://127.0.0.1:${it.port}")
    }

    fun stop(server: ContentServer) {
        System.clearProperty("stp.api.host")
        server.stop()
    }
}
