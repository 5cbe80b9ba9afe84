/*
 * service is a dynamic proxy that forwards every call to the current Retrofit service, building it
 * from Api.default on the first call. initClients reads Api.default only when it runs, so a
 * changed address takes effect once initClients is called again. Callers keep the same service
 * object throughout. The interceptor reads the token and language from Preferences as each request
 * is sent.
 */
package ru.garnetix.migration.data.network

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import ru.garnetix.migration.data.Api
import ru.garnetix.preferences.Preferences
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/**
 * Builds the HTTP client and the Retrofit service for the current server address. [service]
 * stays the same object and always calls the latest clients.
 */
object RetrofitManager {

    private var current: GarnetixService? = null

    /** Every request carries the session token and the app's language. */
    private fun client() = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val prefs = Preferences.getInstance()
            // header() replaces any earlier value. With no token, the Authorization header is sent
            // empty rather than left out.
            val request = chain.request().newBuilder()
                .header("Authorization", prefs.token ?: "")
                .header("Accept-Language", prefs.appLang)
                .build()
            chain.proceed(request)
        }
        .build()

    @JvmStatic
    fun initClients() {
        // Retrofit requires the base URL to end with "/", which Api keeps for every address it
        // builds.
        current = Retrofit.Builder()
            .baseUrl(Api.default)
            .client(client())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(GarnetixService::class.java)
    }

    @JvmStatic
    val service: GarnetixService = Proxy.newProxyInstance(
        GarnetixService::class.java.classLoader, arrayOf(GarnetixService::class.java)
    ) { _, method, args ->
        if (current == null) initClients()
        try {
            // A method with no arguments gets null args. Unwrapping InvocationTargetException lets
            // callers see the service's own exception.
            method.invoke(current, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    } as GarnetixService
}
