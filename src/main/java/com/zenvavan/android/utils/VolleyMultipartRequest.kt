package com.zenvavan.android.utils

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

import java.io.ByteArrayOutputStream

/**
 * A Volley request that posts a multipart/form-data body: the text fields from getParams() and
 * the files from [byteData], each file part named by its map key. The raw response is handed to
 * the listener.
 */
open class VolleyMultipartRequest(
    method: Int,
    url: String,
    private val mListener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {

    private val mBoundary = "multipart-boundary-" + System.currentTimeMillis()

    /** File parts by field name; subclasses override it to attach their files. */
    open val byteData: Map<String, DataPart>?
        get() = null

    override fun getBodyContentType(): String {
        return "multipart/form-data; boundary=$mBoundary"
    }

    override fun getBody(): ByteArray {
        val out = ByteArrayOutputStream()

        params?.forEach { (name, value) ->
            out.write(("--$mBoundary$LINE_END").toByteArray())
            out.write(("Content-Disposition: form-data; name=\"$name\"$LINE_END").toByteArray())
            out.write(("Content-Type: text/plain; charset=$paramsEncoding$LINE_END").toByteArray())
            out.write(LINE_END.toByteArray())
            out.write(value.toByteArray(charset(paramsEncoding)))
            out.write(LINE_END.toByteArray())
        }

        byteData?.forEach { (name, part) ->
            out.write(("--$mBoundary$LINE_END").toByteArray())
            out.write(("Content-Disposition: form-data; name=\"$name\"; " +
                    "filename=\"${part.fileName}\"$LINE_END").toByteArray())
            out.write(("Content-Type: ${part.type}$LINE_END").toByteArray())
            out.write(LINE_END.toByteArray())
            out.write(part.content)
            out.write(LINE_END.toByteArray())
        }

        out.write(("--$mBoundary--$LINE_END").toByteArray())
        return out.toByteArray()
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: NetworkResponse) {
        mListener.onResponse(response)
    }

    /** One file part: its file name, its bytes and its content type. */
    class DataPart(
        val fileName: String,
        val content: ByteArray,
        val type: String = "application/octet-stream"
    )

    companion object {
        private const val LINE_END = "\r\n"
    }
}
