package com.chartboost.heliumsdk.impl

import java.io.IOException

/** Receives the outcome of an [HttpCall]: a transport failure or a response. */
interface HttpCallback {
    fun onFailure(call: HttpCall, e: IOException)

    fun onResponse(call: HttpCall, response: HttpResponse)
}

/** A request that was sent to [url]. */
class HttpCall(val url: String)

class HttpResponse(val code: Int, val body: String)

/** What a [RequestParser] made of a response. */
class ParsedResponse(val value: Any?)

/** Turns a response into its result; may throw when the response cannot be read. */
interface RequestParser {
    fun parse(response: HttpResponse): ParsedResponse
}

interface ResponseListener {
    fun onResult(parser: RequestParser, parsed: ParsedResponse)

    fun onError(parser: RequestParser, t: Throwable)
}
