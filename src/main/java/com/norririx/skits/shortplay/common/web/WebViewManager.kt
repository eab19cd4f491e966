/*
 * Extension functions that serve WebView requests from the app's assets or from an on-disk cache,
 * and that sort request URLs by file suffix. The two loaders build a WebResourceResponse whose
 * MIME type comes from getMimeType, which relies on getFileExtension. Each response carries a
 * wildcard access-control-allow-origin header. Each loader returns null when anything throws or no
 * content is found.
 */
package com.norririx.skits.shortplay.common.web

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.hjq.http.EasyHttp
import com.hjq.http.lifecycle.ApplicationLifecycle
import com.hjq.http.model.HttpMethod
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.runBlocking
import okio.ByteString.Companion.encodeUtf8
import unnamed.CacheDirUtils

/**
 * 从 assets 中加载请求的资源，目录名取自文件后缀
 */
fun WebResourceRequest.loadAssetResponse(
    context: Context,
): WebResourceResponse? {
    try {
        val url = url.toString()
        // 最后一个 "/" 之后的文件名
        val fileName = url.substring(url.lastIndexOf("/") + 1)
        // 最后一个 "." 之后的后缀，作为 assets 下的目录名
        val fileParentFolderName = url.substring(url.lastIndexOf(".") + 1)
        return WebResourceResponse(
            url.getMimeType(),
            null,
            context.assets.open(fileParentFolderName + "/" + fileName)
        ).apply {
            responseHeaders = mapOf("access-control-allow-origin" to "*")
        }
    } catch (e: Exception) {
        // Any exception, such as a missing asset, yields null instead of a response.
        return null
    }
}

/**
 * 从本地缓存返回资源，缓存不存在时先下载
 */
fun WebResourceRequest.cacheResourceRequest(context: Context): WebResourceResponse? {
    try {
        // url
        val url = url.toString()
        // 缓存目录
        val cacheDir = CacheDirUtils.getCacheDirPath(context, "web_cache")
        // 用url做md5作为FileName
        val fileName = url.encodeUtf8().md5().hex()
        val cacheFile = File(cacheDir, fileName)

        // 如果不存在，则下载，保证下一次能命中缓存
        if (cacheFile.exists() && cacheFile.isFile) {
            // do nothing
        } else {
            // 下载缓存
            runBlocking {
                // runBlocking blocks the calling thread until this block returns; the second
                // existence check below decides whether the cache is served.
                EasyHttp.download(ApplicationLifecycle.getInstance())
                    .method(HttpMethod.GET)
                    .file(File(cacheDir, fileName))
                    .url(url)
                    .start()
            }
        }
        // 命中缓存
        if (cacheFile.exists() && cacheFile.isFile) {
            return WebResourceResponse(
                url.getMimeType(), // 资源类型
                null,
                FileInputStream(cacheFile)
            ).apply {
                responseHeaders = mapOf("access-control-allow-origin" to "*")
            }
        }

    } catch (e: Exception) {
        // 出错时不拦截请求
    }
    // Reached when the cache file is still absent after the download attempt, or after an
    // exception.
    return null
}

/**
 * 获取 url 的文件后缀，无法获取时返回空字符串
 */
fun String?.getFileExtension(): String {
    try {
        // Also rejects the literal text "null", as produced by converting a null value to a
        // string.
        if (!this.isNullOrBlank() && this != "null") {
            val extension = MimeTypeMap.getFileExtensionFromUrl(this)
            return extension
        }
    } catch (e: Exception) {
        // 返回空后缀
    }
    return ""
}

/**
 * 获取 url 的 MIME 类型，无法获取时返回 "*&#47;*"
 */
fun String?.getMimeType(): String {
    val defaultType = "*/*"
    try {
        // 非静态资源
        val fileExtension = this.getFileExtension()
        if (!fileExtension.isNullOrBlank() && fileExtension != "null") {
            // .json
            if (fileExtension.equals("json")) return "application/json"
            // 根据后缀，获取MIME类型
            val type: String? =
                MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(fileExtension)
            return type ?: defaultType
        }
    } catch (e: Exception) {
        // 返回默认类型
    }
    return "*/*"
}

/**
 * 是否为 assets 中的资源
 */
fun WebResourceRequest.isAssetRequest(
): Boolean {
    val url = url.toString()
    // Only the URL prefix is checked; the file itself is not looked up.
    return url.startsWith("file:///android_asset/")
}

/**
 * 是否为静态资源
 */
fun WebResourceRequest.isStaticResource(
): Boolean {
    val url = url.toString()
    // The match is exact and case-sensitive, so "JPG" or "woff2" count as non-static, and an empty
    // extension returns false.
    val fileExtension = url.getFileExtension()

    // 判断后缀名
    return fileExtension == "ico" ||
            fileExtension == "bmp" ||
            fileExtension == "gif" ||
            fileExtension == "jpeg" ||
            fileExtension == "jpg" ||
            fileExtension == "png" ||
            fileExtension == "svg" ||
            fileExtension == "webp" ||
            fileExtension == "css" ||
            fileExtension == "js" ||
            fileExtension == "json" ||
            fileExtension == "eot" ||
            fileExtension == "otf" ||
            fileExtension == "ttf" ||
            fileExtension == "woff"
}
