package casa.keys.vault.data

import android.content.Context
import casa.keys.vault.AssetFileSystem
import java.io.InputStream

/**
 * provides a android implementation of the AssetFileSystem interface
 */
class AndroidAssetFileSystem(val context: Context) : AssetFileSystem {

    /**
     * open a file from the app's assets by its relative path
     */
    override fun open(relativePath: String): InputStream {
        // Throws IOException if the asset does not exist; the caller must close the stream.
        return context.assets.open(relativePath)
    }
}
