/* Stand-in for Expo's function queues (expo-modules-core): MAIN runs a function on the main looper. */
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
