/*
 * Declares the suspending Retrofit POST that sends a batch of event maps to track/event/batch.
 */
package th.co.dalretec.connector.serviceAPI

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import kotlin.jvm.JvmSuppressWildcards

internal interface RecordServiceInterface {
    @JvmSuppressWildcards
    @POST("track/event/batch")
    suspend fun recordEvent(@Body recordInfoSourcesData: List<Map<String, Any>>): Response<Any>
}
