/*
 * Envelope whose data wraps the examples list, empty by default.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Example

class ExamplesResponse : BaseResponse<ExamplesResponse.Data>() {
    class Data(var examples: List<Example> = ArrayList())
}
