/*
 * Fixed set of three operator job kinds, compared by enum identity.
 */
package com.garvano.stereorx.fleet

enum class OperatorJob {
    RECORD,
    EMPTY,
    UPDATE
}
