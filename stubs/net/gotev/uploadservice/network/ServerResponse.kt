// Stand-in for the upload library's 4.x API: the upload target's answer.
package net.gotev.uploadservice.network

class ServerResponse(val code: Int, val body: ByteArray) {
    val bodyString: String get() = String(body)
}
