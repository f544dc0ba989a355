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
		// A line `launch <JSON extras>` starts the host Activity with that launch intent.
		val lines = File(calls).readLines()
		val launch = lines.firstOrNull { it.startsWith("launch ") }
		val host = GodotHost.start(launch?.let { GodotHost.intent(it.substringAfter(' ')) })
		host.out = { synchronized(System.out) { println(it) } }
		lines.filter { it !== launch }.forEach { host.line(it) }
	}
}
