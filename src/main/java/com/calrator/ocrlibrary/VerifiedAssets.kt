/*
 * Reads named assets, rejects unknown names or mismatched digests, and turns model bytes into ONNX
 * Runtime sessions that must have exactly one input and one output; createVerifiedSession gets its
 * bytes only through read, so no unchecked model data reaches the runtime.
 */
package com.calrator.ocrlibrary

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.content.res.AssetManager

import java.security.MessageDigest

/** 所有 ONNX 模型和字典都在加载前校验固定的 SHA-256。 */
internal object VerifiedAssets {
    private val hashes = mapOf(
        "ch_PP-OCRv3_det_infer.onnx" to "3439588c030faea393a54515f51e983d8e155b19a2e8aba7891934c1cf0de526",
        "ch_PP-OCRv3_rec_infer.onnx" to "897a3ededb38fee0dae2c1ccee38241f37df202c9509e3abca02e9217c5ee615",
        "ch_ppocr_mobile_v2.0_cls_infer.onnx" to "e47acedf663230f8863ff1ab0e64dd2d82b838fceb5957146dab185a89d6215c",
        "ppocr_keys_v1.txt" to "b22996db93ffedffa90abf62009659af14ae22df06a2da5a1ce0e6fb1117af86",
    )

    /**
     * Unregistered names fail before any asset is opened; the digest is rendered as lowercase hex,
     * two digits per byte, so it compares directly with the table strings.
     */
    fun read(assets: AssetManager, name: String): ByteArray {
        val expected = checkNotNull(hashes[name]) { "未登记的 OCR 模型或字典：$name" }
        val bytes = assets.open(name).use { it.readBytes() }
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        check(actual == expected) { "OCR 模型或字典校验失败：$name" }
        return bytes
    }

    fun createVerifiedSession(
        env: OrtEnvironment,
        assets: AssetManager,
        name: String,
    ): OrtSession {
        return OrtSession.SessionOptions().use { options ->
            options.setIntraOpNumThreads(2)
            options.setInterOpNumThreads(1)
            val session = env.createSession(read(assets, name), options)
            if (session.inputNames.size != 1 || session.outputNames.size != 1) {
                // Closing here keeps a rejected session from leaking, since the caller never
                // receives it.
                session.close()
                throw IllegalStateException("OCR 模型输入输出数量不匹配：$name")
            }
            session
        }
    }
}
