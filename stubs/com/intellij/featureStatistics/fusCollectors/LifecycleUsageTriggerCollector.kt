// Stand-in for the host's usage statistics: nothing is collected here.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  fun onIdeStart() {}
}
