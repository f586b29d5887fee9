package casa.keys.vault.util

import casa.keys.vault.BuildConfig

/** True in a build that is not the release build. */
fun isNotProd(): Boolean = BuildConfig.BUILD_TYPE != "release"
