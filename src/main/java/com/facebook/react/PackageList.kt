/*
 * Lists the three Expo module classes the app registers: sleep engine, billing and health data.
 */
package com.facebook.react

import android.app.Application
import app.torsarix.billing.PlayBillingModule
import app.torsarix.healthdata.HealthDataModule
import app.torsarix.sleepengine.SleepEngineModule
import expo.modules.kotlin.modules.Module

/**
 * The app's autolinked packages: its Expo modules.
 */
class PackageList(private val application: Application) {
  /**
   * The getter builds a new list on each read.
   */
  val packages: List<Class<out Module>>
    get() = listOf(SleepEngineModule::class.java, PlayBillingModule::class.java, HealthDataModule::class.java)
}
