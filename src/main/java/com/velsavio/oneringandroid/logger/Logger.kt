package com.velsavio.oneringandroid.logger

import com.velsavio.oneringandroid.logger.base.ALogger

/**
 * The library's logger: [ALogger] with its defaults.
 */
class Logger : ALogger()
