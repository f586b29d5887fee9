/*
 * Exposes a single shared KlaxonParser instance with no added behaviour.
 */
package casa.keys.vault.toolbox

import casa.keys.vault.data.KlaxonParser

object JsonParser : KlaxonParser()
