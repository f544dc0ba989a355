package com.cydanix.alfred.example

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host example: `mvn -q test -Pexample -Dcalls=<file>` runs a calls file through [GodotHost]. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
	@Test
	fun run() {
		val calls = System.getProperty("calls") ?: error("give the calls file: -Dcalls=<file>")
		val host = GodotHost.start()
		host.out = { synchronized(System.out) { println(it) } }
		File(calls).forEachLine { host.line(it) }
	}
}
