// Stand-in for Firebase's app registry (com.google.firebase.FirebaseApp), which no registry here serves. As
// Firebase's start-up does, it makes the default app when the app's google_app_id string resource is set.
package com.google.firebase

import android.app.ActivityThread
import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
  companion object {
    private var defaultApp: FirebaseApp? = null

    private fun defaultApp(context: Context): FirebaseApp? {
      val app = context.applicationContext
      defaultApp?.takeIf { it.applicationContext === app }?.let { return it }
      val id = app.resources.getIdentifier("google_app_id", "string", app.packageName)
      if (id == 0 || app.getString(id).isBlank()) return null
      return FirebaseApp(app).also { defaultApp = it }
    }

    fun getApps(context: Context): List<FirebaseApp> = listOfNotNull(defaultApp(context))

    fun getInstance(): FirebaseApp =
      defaultApp(ActivityThread.currentApplication())
        ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
  }
}
