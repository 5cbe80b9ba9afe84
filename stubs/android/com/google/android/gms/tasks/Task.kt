// Stand-in for play-services-tasks' Task: an already finished task, holding a result or a failure.
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val failure: Exception?) {

    /** The result; a failure of the given type is thrown as that type. */
    fun <X : Throwable> getResult(exceptionType: Class<X>): T {
        if (failure != null) {
            if (exceptionType.isInstance(failure)) throw exceptionType.cast(failure)!!
            throw RuntimeException(failure)
        }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
