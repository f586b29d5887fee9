package casa.keys.vault.ui

object DialogConstants {
	/**
	 * These offsets and margins are bare numbers; this object applies no unit.
	 */
	const val TOP_BUTTON_OFFSET_RAW = 189

	const val BOTTOM_BUTTON_OFFSET_RAW = 127
	/**
	 * Screen height is divided by this to get the top margin of an image.
	 */
	const val LARGE_TOP_MARGIN_SCREEN_HEIGHT_DIVISOR = 6
	/**
	 * Screen height is divided by this to get the top margin of an image with a text body under it.
	 */
	const val WITH_IMAGE_TOP_MARGIN_SCREEN_HEIGHT_DIVISOR = 3
	const val MARGIN_BETWEEN_TITLE_AND_BODY = 130
	const val BUTTON_HORIZONTAL_MARGIN = 140
}
