/*
 * Keeps the SDK's shared constants in a companion object: version and platform tags, threshold and
 * timing defaults, the staging and production batch-event endpoints, and shared-preference file
 * names and keys.
 */
package th.co.dalretec.constants

class Default {
    companion object {
        /**
         * Declared var rather than const, so unlike the other members it can be reassigned at
         * runtime.
         */
        var KEY_VERSION = "0.0.11"
        const val KEY_OS_TYPE = "Android"
        const val KEY_TOUCH_POINT = "app"

        const val DEFAULT_LOW_BATTERY = 30.0
        const val DEFAULT_LOW_MEMORY = 80.0
        const val DEFAULT_LOW_CPU = 90.0
        const val DEFAULT_SESSION_EXPIRED_MIN = 60
        const val DEFAULT_AUTO_EXPIRED_MIN = 30
        const val DEFAULT_MIN_STORAGE = 1
        const val DEFAULT_MAX_STORAGE = 5
        const val DEFAULT_ROTATION_TIME = 1
        const val DEFAULT_RETENTION_DAYS = 30
        const val DEFAULT_ON_FAILED = 3

        const val DEFAULT_ENDPOINT_STAGING =
            "https://api-staging.tracker.example/v1/track/event/batch"
        const val DEFAULT_ENDPOINT_PROD = "https://api.tracker.example/v1/track/event/batch"

        /**
         * SHARED_PREF_NAME names the preference file, and the constants below it are keys inside
         * that file.
         */
        const val SHARED_PREF_NAME = "sdk_info"
        const val SHARED_PREF_KEY_UUID = "uuid"
        const val SHARED_PREF_VERSION_KEY = "version"
        const val SHARED_PREF_BUILD_KEY = "build"
        const val SHARED_PREF_CURRENT_VERSION_KEY = "current_version"
        const val SHARED_PREF_CURRENT_BUILD_KEY = "current_build"
    }
}
