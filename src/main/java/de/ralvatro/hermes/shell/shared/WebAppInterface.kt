/*
 * Keeps an Android Context in a private property and declares no methods.
 */
package de.ralvatro.hermes.shell.shared

import android.content.Context

class WebAppInterface(private val context: Context)
