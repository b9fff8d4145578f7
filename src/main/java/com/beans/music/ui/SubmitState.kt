/*
 * Status values for a submit action: idle, loading or success.
 */
package com.beans.music.ui

enum class SubmitState { IDLE, LOADING, SUCCESS }
