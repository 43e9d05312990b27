/*
 * Top-level dashboard screens the navigation state can select.
 */
package com.garvano.stereorx.navigation

enum class DashboardDestination { HOME, RECORD, RECORDINGS, HEALTH, STORAGE, SETTINGS }
