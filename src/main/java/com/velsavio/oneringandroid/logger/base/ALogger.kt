package com.velsavio.oneringandroid.logger.base

import android.util.Log
import com.velsavio.oneringandroid.logger.LogLevel
import com.velsavio.oneringandroid.logger.LoggerProperties
import java.util.Properties

/**
 * The logging abstract class for the library and the APPs.
 */
@Suppress("TooManyFunctions")
abstract class ALogger {

    /** Optional log subscription */
    @JvmField
    var onLog: ((LogLevel, String) -> Unit)? = null

    /** The properties read from [readPropertiesFromFile] call*/
    @JvmField
    var properties: Properties? = null

    /** Minimum log level used by this instance */
    @JvmField
    var logLevel: LogLevel = LogLevel.ERROR

    /** Logger tag used by this library instance logging functions */
    @JvmField
    var defaultTag: String = "ONE_RING"

    /** Flag to disable all logs */
    @JvmField
    var logEnabled: Boolean = true

    /**
     * Restores the initial defaults but keeps any properties already read.
     */
    fun reset() {
        logLevel = LogLevel.ERROR
        defaultTag = "ONE_RING"
        logEnabled = true
        onLog = null
    }

    fun setDefaultTag(tag: String) {
        defaultTag = tag
    }

    fun setIsLogEnabled(enabled: Boolean) {
        logEnabled = enabled
    }

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    /**
     * Every later log call that has no callback of its own reports to this one.
     */
    fun setOnLog(onLog: (LogLevel, String) -> Unit) {
        this.onLog = onLog
    }

    /**
     * Gets the property, if not exists returns null.
     *
     * @param propertyName the property name.
     * @return Returns the property, or null.
     */
    fun getProperty(propertyName: String): String? = properties?.get(propertyName) as? String

    /**
     * A message prints only when logging is enabled and its level value is at least that of
     * logLevel. With the default of ERROR, only levels ranked at or above ERROR pass.
     */
    open fun isLogEnabled(level: LogLevel) = logEnabled && level.level >= logLevel.level

    /**
     * Logs the string with the given level.
     *
     * @param level the log level to be used.
     * @param message the string to log.
     */
    fun log(level: LogLevel, message: String) {
        // Uses the onLog field as it stands at call time. A null field means no callback.
        emit(level, message, defaultTag, onLog)
    }

    /**
     * Logs the string with the given level.
     *
     * @param level the log level to be used.
     * @param message the string to log.
     * @param tag The log tag to be used.
     */
    fun log(level: LogLevel, message: String, tag: String) {
        emit(level, message, tag, onLog)
    }

    private fun emit(level: LogLevel, message: String, tag: String, onLog: ((LogLevel, String) -> Unit)?) {
        if (isLogEnabled(level)) {
            // Any level not listed here, such as NONE, prints nothing.
            when (level) {
                LogLevel.ERROR -> Log.e(tag, message)
                LogLevel.WARN -> Log.w(tag, message)
                LogLevel.INFO -> Log.i(tag, message)
                LogLevel.DEBUG -> Log.d(tag, message)
                LogLevel.VERBOSE -> Log.v(tag, message)
                else -> Unit
            }
        }
        // The callback runs for every level except NONE, even when logging is disabled or the
        // level is below logLevel. Only the Logcat output is gated.
        if (level != LogLevel.NONE) {
            onLog?.invoke(level, message)
        }
    }

    /**
     * Logs the string with the given level.
     *
     * @param level the log level to be used.
     * @param message the string to log.
     * @param onLog the custom callback to be executed.
     */
    fun log(level: LogLevel, message: String, onLog: (LogLevel, String) -> Unit) {
        // The passed callback replaces the onLog field for this call only, and the field itself is
        // left unchanged.
        emit(level, message, defaultTag, onLog)
    }

    /**
     * Logs the string with the given level.
     *
     * @param level the log level to be used.
     * @param message the string to log.
     * @param tag The log tag to be used.
     * @param onLog the custom callback to be executed.
     */
    fun log(level: LogLevel, message: String, tag: String, onLog: (LogLevel, String) -> Unit) {
        emit(level, message, tag, onLog)
    }

    /**
     * Logs the string with the given level and the property.
     *
     * The property is the name of the logger property.
     *
     * @param level the log level to be used.
     * @param propertyName the property to be used as log message
     * @param completions the data to use to format the text.
     */
    fun logFromProperty(level: LogLevel, propertyName: String, vararg completions: String) {
        // A missing or non-String property logs nothing. The text is a format pattern: "Loaded %s"
        // with "x" gives "Loaded x". Too few completions for its specifiers makes String.format
        // throw.
        getProperty(propertyName)?.let { message ->
            val logMessage = String.format(message, *completions)
            log(level, logMessage)
        }
    }

    /**
     * Logs the string with the given level and the property.
     *
     * The property is the name of the logger property.
     *
     * @param level the log level to be used.
     * @param propertyName the property to be used as log message
     * @param completions the data to use to format the text.
     */
    fun logFromProperty(level: LogLevel, tag: String, propertyName: String, vararg completions: String) {
        getProperty(propertyName)?.let { message ->
            val logMessage = String.format(message, *completions)
            log(level, logMessage, tag)
        }
    }

    /**
     * Logs the string with the given level and the property.
     *
     * The property is the name of the logger property.
     *
     * @param level the log level to be used.
     * @param propertyName the property to be used as log message
     * @param completions the data to use to format the text.
     */
    fun logFromProperty(
        level: LogLevel,
        onLog: (LogLevel, String) -> Unit,
        propertyName: String,
        vararg completions: String
    ) {
        getProperty(propertyName)?.let { message ->
            val logMessage = String.format(message, *completions)
            log(level, logMessage, onLog)
        }
    }

    /**
     * Logs the string with the given level and the property.
     *
     * The property is the name of the logger property.
     *
     * @param level the log level to be used.
     * @param propertyName the property to be used as log message
     * @param completions the data to use to format the text.
     */
    fun logFromProperty(
        level: LogLevel,
        tag: String,
        onLog: (LogLevel, String) -> Unit,
        propertyName: String,
        vararg completions: String
    ) {
        getProperty(propertyName)?.let { message ->
            val logMessage = String.format(message, *completions)
            log(level, logMessage, tag, onLog)
        }
    }

    /**
     * Replaces any previously read properties rather than merging with them.
     */
    fun readPropertiesFromFile(classLoader: ClassLoader, fileName: String) {
        this.properties = LoggerProperties().readInputProperties(classLoader, fileName)
    }

    companion object
}
