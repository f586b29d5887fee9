package casa.keys.vault.toolbox

/**
 * A point of the plane.
 */
data class Point(val x: Double, val y: Double)
