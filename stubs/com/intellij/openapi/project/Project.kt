// Stand-in for the host's projects: opening one prints it.
package com.intellij.openapi.project

import com.intellij.openapi.util.Key

class Project(val basePath: String?) {
  private val userData = HashMap<Key<*>, Any?>()

  fun <T> putUserData(key: Key<T>, value: T?) {
    userData[key] = value
  }
}

class ProjectManager {
  val defaultProject = Project(null)

  fun loadAndOpenProject(path: String): Project {
    println("host: opens project $path")
    return Project(path)
  }
}
