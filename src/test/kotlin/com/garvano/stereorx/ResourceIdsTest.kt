/*
 * Checks under Robolectric that every field of each nested R class resolves to a resource named
 * package:type/field, so the hand-written ids match the packaged resource table, and that one
 * string id yields its expected text.
 */
package com.garvano.stereorx

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun handWrittenIdsMatchTheResourceTable() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                assertEquals("com.garvano.stereorx:${type.simpleName}/${field.name}", res.getResourceName(field.getInt(null)))
            }
        }
        assertEquals("Refresh", res.getString(R.string.action_refresh))
    }
}
