// Stand-in for the location-tracker library's provider error (see LocationTracker.kt).
package fr.quentinklein.slt

class ProviderError(message: String) : Exception(message)
