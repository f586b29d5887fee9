/*
 * Stores encrypted backups in Google Drive as empty text files, with the cipher text held in each
 * file's app properties: splitCipherText splits it and joinCipherText puts it back together. Each
 * public operation first finds or creates an app-authorized folder while holding a shared mutex.
 * It then lists that folder's children, filtered by an app property that holds this user's id. set
 * creates a new file on each call, get returns the first listed file with the same name, and
 * keyset returns the sorted names that carry the seed phrase key prefix. queryFiles follows page
 * tokens so that each listing is complete before any filtering.
 */
package casa.keys.vault.data

import casa.keys.vault.EncryptedBackup
import casa.keys.vault.encryptedSeedPhraseKey
import casa.keys.vault.joinCipherText
import casa.keys.vault.safeLet
import casa.keys.vault.splitCipherText

import com.google.api.client.http.ByteArrayContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList

import kotlinx.coroutines.sync.withLock

import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class GoogleDriveEncryptedBackup(private val googleDriveService: Drive, private val userId: String) : EncryptedBackup {
  override val name: String = "GoogleDriveEncryptedBackup"

  override suspend fun keyset(): Set<String> {
    val appFolder = createOrGetAppFolder()
    queryAllFile(googleDriveService, appFolder).also { files ->
      logger.info("num files unfiltered: ${files.size}")
      files.forEach { file -> logger.debug("${file.name}->${fileToSafeAppPropsStr(file)}") }
    }

    // Keeps names that start with the prefix encryptedSeedPhraseKey gives for an empty argument.
    // toSortedSet drops duplicates, so two files both named k yield a single k.
    val keys = queryAllFilesForUser(googleDriveService, appFolder)
      .filter { file ->
        file.name.startsWith(
          encryptedSeedPhraseKey("")
        )
      }.also { filteredFiles ->
        logger.info("num files filtered: ${filteredFiles.size}")
        filteredFiles.forEach { file -> logger.debug("${file.name}->${fileToSafeAppPropsStr(file)}") }
      }
      .map { file -> file.name }
      .toSortedSet()
    return keys
  }

  // the user id is escaped so it stays a single literal in the Drive query syntax
  private fun queryAllFilesForUser(googleDriveService: Drive, appFolder: File): List<File> =
    queryFiles(googleDriveService, "'${appFolder.id}' in parents and appProperties has { key='$USER_ID_FIELD' and value='${userId.replace("\\", "\\\\").replace("'", "\\'")}' }")


  private fun queryAllFile(googleDriveService: Drive, appFolder: File): List<File> =
    queryFiles(googleDriveService, "'${appFolder.id}' in parents")

  /**
   * Lists the app property keys of a file; only the user id entry also shows its value.
   */
  private fun fileToSafeAppPropsStr(file: File): String? =
    file.appProperties?.let {
      // Values of keys other than the user id, which hold cipher text pieces in backup files, are
      // kept out of the log.
      it.map { entry ->
        if (entry.key == USER_ID_FIELD) {
          "${entry.key}->${entry.value}"
        } else {
          "${entry.key}"
        }
      }.joinToString(", ")
    }

  private fun queryFiles(googleDriveService: Drive, queryStr: String): List<File> {
    val files = mutableListOf<File>()
    var nextToken: String? = null
    // The first request has a null token. The loop stops once Drive returns a page with no
    // nextPageToken.
    do {
      val page = googleDriveService.Files().list().apply {
        logger.info("drive query: $queryStr")
        q = queryStr
        // Requests only the fields read elsewhere, including appProperties, which get needs to
        // rebuild the value.
        fields = "nextPageToken, files(id, isAppAuthorized, size, name, md5Checksum, appProperties)"
        pageToken = nextToken
      }.execute()
      files.addAll(page.files)
      nextToken = page.nextPageToken
    } while (nextToken != null)
    return files
  }


  /**
   * read the value
   */
  override suspend fun get(key: String): String? =
    queryAllFilesForUser(googleDriveService, createOrGetAppFolder()).find {
      it.name == key
    }?.appProperties?.run {
      // The whole property map is passed in, including the user id entry that set stores next to
      // the cipher pieces.
      joinCipherText(this)
    }


  override suspend fun set(key: String, value: String) {
    // The user id entry is what the appProperties clause in queryAllFilesForUser matches, so files
    // written here are found again by get and keyset.
    val properties = mutableMapOf<String, String>(USER_ID_FIELD to userId)
      .apply {
        putAll(splitCipherText(value))
      }
    googleDriveService.Files().create(
      File().apply {
        name = key
        mimeType = MIME_TYPE_TEXT_PLAIN
        // createOrGetAppFolder runs here too, so each set call makes at least one folder listing
        // request before the upload.
        parents = listOf(createOrGetAppFolder().id)
        appProperties = properties
        description = CASA_FILE_DESCRIPTION
      },
      ByteArrayContent.fromString(MIME_TYPE_TEXT_PLAIN, "")
    ).execute().also { file ->
      if (safeLet(file, file?.id) { _, id ->
          logger.debug("uploaded file id: $id, name: $key")
        } == null) {
        // Throws when the safeLet call yields null, which is treated here as a missing created
        // file or missing id.
        throw IllegalStateException("could not create file for $key")
      }
    }
  }

  /**
   * The lock spans both the listing and the create, so two concurrent callers cannot both miss the
   * folder and each create one.
   */
  private suspend fun createOrGetAppFolder(): File = BackupAuthenticator.appFolderMutex.withLock {
    googleDriveService.Files().list().apply {
      // The query matches any folder visible to the app. The first folder flagged isAppAuthorized
      // is used, whatever its name.
      q = "mimeType='$GOOGLE_DRIVE_FOLDER_MIMETYPE'"
      fields = "files(id, isAppAuthorized)"
    }.execute().also { fileList: FileList ->
      fileList.files.forEach { file ->
        logger.debug("File[id:${file.id}, name:${file.name}, isAppAuthorized:${file.isAppAuthorized}")
      }
    }.let { fileList ->
      fileList.files.find { file -> file.isAppAuthorized }
    }?.let { file ->
      file.also {
        logger.debug("$CASA_FILE_ROOT folder found.  not creating it")
      }
    } ?: run {
      logger.debug("$CASA_FILE_ROOT did not exist, creating it")
      googleDriveService.Files().create(
        File()
          .apply {
            name = CASA_FILE_ROOT
            mimeType = GOOGLE_DRIVE_FOLDER_MIMETYPE
            folderColorRgb = "#865efc"
            description = CASA_FILE_ROOT_DESCRIPTION
            capabilities = File.Capabilities().apply {
              // Only writersCanShare is set on the capabilities of the created folder.
              writersCanShare = false
            }
          }
      ).execute().also { file ->
        logger.debug("created $CASA_FILE_ROOT, id=${file.id}")
      }
    }
  }

  public companion object {
    val logger: Logger = LoggerFactory.getLogger(GoogleDriveEncryptedBackup::class.java)

    const val GOOGLE_DRIVE_FOLDER_MIMETYPE = "application/vnd.google-apps.folder"
    const val MIME_TYPE_TEXT_PLAIN = "text/plain"
    const val USER_ID_FIELD = "userId"
    const val CASA_FILE_ROOT = "CasaKeymasterBackups"
    const val CASA_FILE_ROOT_DESCRIPTION =
      "Casa Keymaster Backup - " +
        "Files containing encrypted backups of your casa keys.  " +
        "It is strongly advised that you keep these files.  " +
        "Key loss may occur if they are deleted."

    /**
     * The file body is uploaded empty and the data is stored in app properties, which is why the
     * text says the file may show 0 bytes.
     */
    const val CASA_FILE_DESCRIPTION =
      "Casa Keymaster Backup - " +
        "This file contains an encrypted backup of your casa key.  " +
        "It is strongly advised that you keep this file.  " +
        "Key loss may occur if they are deleted.  " +
        "Note: even though this file may say 0 bytes it still has stored information."
  }
}
