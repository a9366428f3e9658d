// Stand-in for the host's service lookup.
package com.intellij.openapi.components

import com.intellij.openapi.application.Application

suspend inline fun <reified T : Any> Application.serviceAsync(): T = getService(T::class.java)
