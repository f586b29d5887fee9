/*
 * An HTTP response whose status codes 200 through 299 inclusive count as success and all others as
 * failure.
 */
package casa.keys.vault

interface HttpResponse {
  val responseCode: Int
  val body: String
  val isSuccess: Boolean
    get() = responseCode in 200..299
  val isFail: Boolean
    get() = !isSuccess
}
