/*
 * Every result that sessionWifiOutcome can return for a hat's request.
 */
package com.garvano.stereorx.fleet

enum class SessionWifiOutcome { WAITING, CONNECTING, CONNECTED, AUTH_FAILED, FAILED, OUT_OF_RANGE }
