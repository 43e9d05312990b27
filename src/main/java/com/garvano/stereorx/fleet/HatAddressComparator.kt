/*
 * Breaks ties left by another comparator by ordering on address, so hats with the same name keep a
 * fixed order.
 */
package com.garvano.stereorx.fleet

class HatAddressComparator(private val previous: Comparator<FleetHatSummary>) : Comparator<FleetHatSummary> {
	override fun compare(a: FleetHatSummary, b: FleetHatSummary): Int {
		val result = previous.compare(a, b)
		return if (result == 0) compareValues(a.address, b.address) else result
	}
}
