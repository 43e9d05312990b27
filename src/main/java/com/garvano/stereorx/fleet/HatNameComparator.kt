/*
 * Orders hat summaries by name, using compareValues on the name strings.
 */
package com.garvano.stereorx.fleet

class HatNameComparator : Comparator<FleetHatSummary> {
	override fun compare(a: FleetHatSummary, b: FleetHatSummary): Int = compareValues(a.name, b.name)
}
