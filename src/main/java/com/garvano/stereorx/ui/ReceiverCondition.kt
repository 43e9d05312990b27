/*
 * Lists the three conditions a receiver can be in: ready, attention, unknown.
 */
package com.garvano.stereorx.ui

enum class ReceiverCondition {
  READY,
  ATTENTION,
  UNKNOWN
}
