/*
 * A three-valued state with an explicit UNKNOWN alongside OK and WARN.
 */
package com.garvano.stereorx.ui

enum class DotState { OK, WARN, UNKNOWN }
