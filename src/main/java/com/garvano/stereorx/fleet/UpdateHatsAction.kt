/*
 * Five hat update actions; this file holds no logic for them.
 */
package com.garvano.stereorx.fleet

enum class UpdateHatsAction { CONNECT_WIFI, CHECK, INSTALL, DONE, NONE }
