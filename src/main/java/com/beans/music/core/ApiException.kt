/*
 * Exception carrying a numeric status, which is -1 when the caller gives none.
 */
package com.beans.music.core

class ApiException(message: String, val status: Int = -1) : Exception(message)
