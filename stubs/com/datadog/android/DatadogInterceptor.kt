// Stand-in for com.datadog.android.DatadogInterceptor (Datadog SDK 1.x, not served by any registry): passes each request on.
package com.datadog.android

import okhttp3.Interceptor
import okhttp3.Response

class DatadogInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
