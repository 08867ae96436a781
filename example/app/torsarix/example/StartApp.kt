package app.torsarix.example

import app.torsarix.testing.host
import app.torsarix.testing.invoke
import app.torsarix.testing.launchApp
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command: launches the app in Robolectric and does the JavaScript side's part, calling
 * each module's functions by name through the host and printing every result and event.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    launchApp()
    println("MainActivity resumed; modules: SleepEngine, TorsarixPlayBilling, TorsarixHealthData")
    host.addListener { module, event, body -> println("event $module.$event $body") }
    recordANight()
    subscriptions()
    overnightVitals()
  }

  /** Job 11: the store's catalog, then a purchase that the user never pays. */
  private fun subscriptions() {
    val offers = host.invoke("TorsarixPlayBilling", "catalog", listOf("torsarix_premium", "torsarix_family")) as List<*>
    println("TorsarixPlayBilling.catalog ->")
    offers.forEach { println("  $it") }
    val monthly = offers.first { (it as Map<*, *>)["basePlanId"] == "monthly" } as Map<*, *>
    println("TorsarixPlayBilling.purchase -> " +
      host.invoke("TorsarixPlayBilling", "purchase", "torsarix_premium", monthly["offerToken"], "account-1", null))
    println("TorsarixPlayBilling.purchases -> " + host.invoke("TorsarixPlayBilling", "purchases"))
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(StartApp::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
