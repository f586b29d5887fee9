/*
 * The two choices the file attach bottom sheet reports: take a photo or pick a file.
 */
package casa.keys.vault.ui

enum class FileAttachType {
  PHOTO,
  FILE,
}
