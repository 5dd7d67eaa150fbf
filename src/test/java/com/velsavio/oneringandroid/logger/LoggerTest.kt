/*
 * Covers Logger's level gate on logcat, its onLog hook, LogLevel lookup by value, and messages
 * taken from a properties resource with placeholders filled. JUnit builds a new test instance, and
 * so a new Logger tagged "Test", for every test. logcat() reads what Robolectric captured for that
 * tag as pairs of Android priority and message.
 */
package com.velsavio.oneringandroid.logger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private val logger = Logger().apply { setDefaultTag("Test") }

    private fun logcat() = ShadowLog.getLogsForTag("Test").map { it.type to it.msg }

    @Test
    fun levelGatesLogcatWhileOnLogHearsEveryLevelButNone() {
        val heard = mutableListOf<Pair<LogLevel, String>>()
        logger.setOnLog { level, message -> heard += level to message }
        logger.setLogLevel(LogLevel.WARN)

        logger.log(LogLevel.ERROR, "error")
        logger.log(LogLevel.INFO, "info")
        logger.log(LogLevel.NONE, "none")
        logger.setIsLogEnabled(false)
        logger.log(LogLevel.ERROR, "disabled")

        // Only ERROR (priority 6) passes: INFO is below WARN, NONE is not printed, and disabling
        // stops the last call.
        assertEquals(listOf(6 to "error"), logcat())
        // The hook hears every call but NONE, whatever the level or the enabled switch.
        assertEquals(
            listOf(LogLevel.ERROR to "error", LogLevel.INFO to "info", LogLevel.ERROR to "disabled"),
            heard
        )
        assertEquals(LogLevel.WARN, LogLevel.Companion().getByValue(5))
        assertNull(LogLevel.Companion().getByValue(7))
    }

    @Test
    fun logsMessageFromPropertiesResourceWithCompletions() {
        logger.setLogLevel(LogLevel.DEBUG)
        logger.readPropertiesFromFile(javaClass.classLoader!!, "logger-messages.properties")

        logger.logFromProperty(LogLevel.DEBUG, propertyName = "loaded", completions = arrayOf("consent", "UMP"))
        logger.logFromProperty(LogLevel.DEBUG, propertyName = "missing", completions = arrayOf("x"))

        assertEquals(listOf(3 to "Loaded consent from UMP"), logcat())
    }

    @Test
    fun missingResourceLeavesNoPropertiesAndLogsNothing() {
        logger.readPropertiesFromFile(javaClass.classLoader!!, "logger-messages.properties")
        // A missing resource leaves properties null, dropping those loaded just before, so nothing
        // is logged below.
        logger.readPropertiesFromFile(javaClass.classLoader!!, "no-such.properties")

        logger.logFromProperty(LogLevel.ERROR, propertyName = "loaded", completions = arrayOf("a", "b"))

        assertNull(logger.properties)
        assertEquals(emptyList<Pair<Int, String>>(), logcat())
    }
}
