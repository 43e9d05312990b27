package com.garvano.stereorx.fleet

internal enum class OperatorJob {
    RECORD,
    EMPTY,
    UPDATE
}
