// Stand-in for the remote UI host: it prints what it would do.
package com.jetbrains.rdserver.lux.services

import com.intellij.util.application

class LuxHostService {
  fun postponeWelcomeFrameShowing() {
    println("host: welcome frame held back")
  }

  companion object {
    fun getInstance(): LuxHostService = application.getService(LuxHostService::class.java)
  }
}
