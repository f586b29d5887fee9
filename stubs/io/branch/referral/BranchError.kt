// Stand-in for the Branch SDK's error (see Branch.kt).
package io.branch.referral

class BranchError(val message: String, val errorCode: Int)
