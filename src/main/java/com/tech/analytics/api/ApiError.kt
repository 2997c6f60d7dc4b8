package com.tech.analytics.api

/** An error answered by the backend or met on the way to it (parsed with Gson from {"message": "..."}). */
class ApiError(val message: String? = null)
