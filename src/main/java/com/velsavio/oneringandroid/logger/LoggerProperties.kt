package com.velsavio.oneringandroid.logger

import java.util.Properties

/**
 * Reads the logger's messages from a properties resource.
 */
class LoggerProperties {
    /**
     * Loads the resource [fileName] through [classLoader]; a missing resource gives null.
     */
    fun readInputProperties(classLoader: ClassLoader, fileName: String): Properties? =
        classLoader.getResourceAsStream(fileName)?.use { stream ->
            Properties().apply { load(stream) }
        }
}
