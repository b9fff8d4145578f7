/*
 * Severity levels attached to each log message, ordered from DEBUG to ERROR.
 */
package com.beans.music.core

enum class LogLevel { DEBUG, INFO, WARN, ERROR }
