/*
 * Computes vertex coordinates of regular polygons centred on the origin, every vertex at distance
 * radius, with the first vertex straight up at (0, radius).
 */
package casa.keys.vault.toolbox

/**
 * Pentagon points sit at 90°, 18°, 162°, 234° and 306°, listed top, upper right, upper left, lower
 * left, lower right; radius 10 gives about (9.51, 3.09) second.
 */
fun create5Points(radius: Long): List<Point> {
    return listOf(
        Point(0.0, radius.toDouble()),
        Point(
            Math.cos(Math.toRadians(18.0)) * radius,
            Math.sin(Math.toRadians(18.0)) * radius
        ),
        Point(
            -1 * Math.cos(Math.toRadians(18.0)) * radius,
            Math.sin(Math.toRadians(18.0)) * radius
        ),
        Point(
            -1 * Math.cos(Math.toRadians(54.0)) * radius,
            -1 * Math.sin(Math.toRadians(54.0)) * radius
        ),
        Point(
            Math.cos(Math.toRadians(54.0)) * radius,
            -1 * Math.sin(Math.toRadians(54.0)) * radius
        )
    )
}

/**
 * Hexagon points sit at 90°, 30°, 150°, 210°, 330° and 270°, so the top and bottom are both
 * vertices.
 */
fun create6Points(radius: Long): List<Point> {
    return listOf(
        Point(0.0, radius.toDouble()),
        Point(
            Math.cos(Math.toRadians(30.0)) * radius,
            Math.sin(Math.toRadians(30.0)) * radius
        ),
        Point(
            -1 * Math.cos(Math.toRadians(30.0)) * radius,
            Math.sin(Math.toRadians(30.0)) * radius
        ),
        Point(
            -1 * Math.cos(Math.toRadians(30.0)) * radius,
            -1 * Math.sin(Math.toRadians(30.0)) * radius
        ),
        Point(
            Math.cos(Math.toRadians(30.0)) * radius,
            -1 * Math.sin(Math.toRadians(30.0)) * radius
        ),
        Point(0.0, -1 * radius.toDouble())
    )
}
