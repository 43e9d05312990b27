package com.garvano.stereorx.fleet

import android.content.Context
import android.content.SharedPreferences

internal class MaintenanceRunStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(): List<MaintenanceHatSnapshot> =
        decodeMaintenanceRun(preferences.getString(KEY, null))

    fun loadJob() = decodeMaintenanceJob(preferences.getString(KEY_JOB, null))

    /**
     * Job and hats go through one editor so they land together; apply() writes asynchronously.
     */
    fun save(job: OperatorJob, hats: Collection<MaintenanceHatSnapshot>) {
        preferences.edit()
            .putString(KEY_JOB, job.name)
            .putString(KEY, encodeMaintenanceRun(hats))
            .apply()
    }

    fun clear() {
        preferences.edit().remove(KEY_JOB).remove(KEY).apply()
    }

    private companion object {
        const val PREFERENCES: String = "stereo_ops_maintenance_run"
        const val KEY: String = "hats_v1"
        const val KEY_JOB: String = "job_v1"
    }
}
