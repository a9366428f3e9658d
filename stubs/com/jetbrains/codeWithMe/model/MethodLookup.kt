// Stand-in for the host's method lookup. Which method is called is among the hidden strings of this module,
// so no method id can be resolved here.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object MethodLookup {
  fun packArguments(vararg args: Any?): Array<Any?> = arrayOf(*args)

  fun resolveMethod(id: Long, key: Long): Method = throw NoSuchMethodException("method $id is hidden")
}
