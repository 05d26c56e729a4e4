package com.pelbevan.wrkmode.data.api

import android.content.Context
import com.pelbevan.wrkmode.data.local.SessionManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

/**
 * Singleton Retrofit Client with Token injection interceptor and dynamic url loading.
 */
class ApiClient(private val sessionManager: SessionManager) {

    private var apiService: HrApiService? = null

    private var currentBaseUrl = "https://hr-portal.example/api/"

    /**
     * OkHttp calls this on its own thread, so runBlocking reads the token once per request. A null
     * or blank token sends the request with no auth headers.
     */
    private val authInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        // Read the stored token synchronously
        val token = runBlocking { sessionManager.getToken() }

        val builder = originalRequest.newBuilder()
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")

        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Auth-Token", token)
        }

        chain.proceed(builder.build())
    }

    /**
     * Registered after authInterceptor, so it logs the headers added there; redaction keeps both
     * token headers out of the log. Bodies are left out, as they carry passwords and issued tokens.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.HEADERS
        redactHeader("Authorization")
        redactHeader("X-Auth-Token")
    }

    // 30 second connect, read and write timeouts
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Get configured API Service. Rebuilds the service when the configured base URL changes.
     */
    fun getService(): HrApiService {
        val freshBaseUrl = runBlocking { sessionManager.getBaseUrl() }
        // Rebuilds only when the stored URL differs. The shared okHttpClient keeps the same
        // interceptors and timeouts across rebuilds. Retrofit rejects a base URL without a
        // trailing slash.
        if (apiService == null || currentBaseUrl != freshBaseUrl) {
            currentBaseUrl = freshBaseUrl
            val retrofit = Retrofit.Builder()
                .baseUrl(currentBaseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            apiService = retrofit.create(HrApiService::class.java)
        }
        // Never null here, because the branch above assigns it whenever it was null.
        return apiService!!
    }

    /**
     * Factory and Companion Singleton
     */
    companion object {
        @Volatile
        private var INSTANCE: ApiClient? = null

        fun getInstance(context: Context): ApiClient {
            // Double-checked locking: Volatile makes the write visible to other threads, and the
            // second check inside the lock stops two threads from each creating an instance.
            return INSTANCE ?: synchronized(this) {
                // The application context is used so the singleton never holds on to an Activity.
                INSTANCE ?: ApiClient(SessionManager(context.applicationContext)).also { instance ->
                    INSTANCE = instance
                }
            }
        }
    }
}
