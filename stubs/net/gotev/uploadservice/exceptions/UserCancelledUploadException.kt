// Stand-in for the upload library's 4.x API: the error of an upload that was stopped.
package net.gotev.uploadservice.exceptions

class UserCancelledUploadException : Throwable("User cancelled upload")
