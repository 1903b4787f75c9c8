package com.telvovel.ezshrink.core

import java.io.ByteArrayOutputStream
import kotlin.text.Charsets.UTF_8

/** Bencode (BEP 3): strings are UTF-8 byte strings, dictionary keys are written in the order of their raw bytes. */
object Bencode {

    fun encode(value: Any): ByteArray = ByteArrayOutputStream().also { write(it, value) }.toByteArray()

    private fun write(out: ByteArrayOutputStream, v: Any) {
        when (v) {
            is String -> bytes(out, v.toByteArray(UTF_8))
            is ByteArray -> bytes(out, v)
            is Int, is Long -> out.write("i${v}e".toByteArray(UTF_8))
            is List<*> -> {
                out.write('l'.code)
                v.forEach { write(out, it!!) }
                out.write('e'.code)
            }
            is Map<*, *> -> {
                out.write('d'.code)
                v.entries.map { (k, x) -> (if (k is String) k.toByteArray(UTF_8) else k as ByteArray) to x!! }
                    .sortedWith { a, b -> compareBytes(a.first, b.first) }
                    .forEach { (k, x) -> bytes(out, k); write(out, x) }
                out.write('e'.code)
            }
            else -> throw IllegalArgumentException("Can't bencode ${v::class.java.name}")
        }
    }

    private fun bytes(out: ByteArrayOutputStream, b: ByteArray) {
        out.write("${b.size}:".toByteArray(UTF_8))
        out.write(b)
    }

    /** Orders byte arrays as unsigned bytes; a prefix comes first. */
    fun compareBytes(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
            if (d != 0) return d
        }
        return a.size - b.size
    }

    /**
     * Decodes one value from [data] at [start]: byte strings come back as ByteArray, integers as Long,
     * dictionaries as Map<String, Any> (keys read as UTF-8). [end], when given, receives the index after it.
     */
    fun decode(data: ByteArray, start: Int = 0, end: IntArray? = null): Any {
        var p = start
        fun value(): Any = when (data[p].toInt().toChar()) {
            'i' -> {
                val e = indexOf(data, 'e', p)
                String(data, p + 1, e - p - 1, UTF_8).toLong().also { p = e + 1 }
            }
            'l' -> {
                p++
                val l = ArrayList<Any>()
                while (data[p] != 'e'.code.toByte()) l.add(value())
                p++
                l
            }
            'd' -> {
                p++
                val m = LinkedHashMap<String, Any>()
                while (data[p] != 'e'.code.toByte()) m[String(value() as ByteArray, UTF_8)] = value()
                p++
                m
            }
            else -> {
                val colon = indexOf(data, ':', p)
                val n = String(data, p, colon - p, UTF_8).toInt()
                require(n >= 0 && colon + 1 + n <= data.size) { "Bad bencode string" }
                data.copyOfRange(colon + 1, colon + 1 + n).also { p = colon + 1 + n }
            }
        }
        return value().also { end?.set(0, p) }
    }

    private fun indexOf(data: ByteArray, c: Char, from: Int): Int =
        (from until data.size).firstOrNull { data[it] == c.code.toByte() } ?: throw IllegalArgumentException("Bad bencode")
}
