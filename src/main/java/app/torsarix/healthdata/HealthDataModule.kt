package app.torsarix.healthdata

import androidx.health.connect.client.HealthConnectClient
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.time.DateTimeException
import kotlinx.coroutines.runBlocking

/** Exposes [SleepVitalsReader] to JavaScript: the read permissions to ask for, and a night's vitals. */
class HealthDataModule : Module() {
  private val reader by lazy {
    val context = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()
    SleepVitalsReader(context, HealthConnectClient.getOrCreate(context))
  }

  override fun definition() = ModuleDefinition {
    Name("TorsarixHealthData")

    AsyncFunction("permissions") {
      reader.permissions().toList()
    }

    // The functions run on a background queue, so the read blocks that queue until it is done.
    AsyncFunction("readSleepVitals") { from: String, to: String, promise: Promise ->
      val vitals = try {
        runBlocking { reader.read(from, to) }
      } catch (e: RuntimeException) {
        // A window that doesn't parse, or fails the reader's checks, rejects "health_invalid".
        if (e !is IllegalArgumentException && e !is DateTimeException) throw e
        promise.reject("health_invalid", "Invalid window $from to $to: ${e.message}", e)
        return@AsyncFunction
      }
      promise.resolve(vitals)
    }
  }
}
