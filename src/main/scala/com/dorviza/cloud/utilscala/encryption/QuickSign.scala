package com.dorviza.cloud.utilscala.encryption

import akka.util.ByteString
import org.apache.commons.codec.binary.Hex
import java.nio.charset.StandardCharsets

import com.dorviza.cloud.core.utiljava.service.encryption
import org.bitcoinj.core.Base58

import scala.util.{Failure, Try}

/**
 * Utility to pack and unpack data with a HMAC signature and optional compression.
 * At type constructions time, the HMAC key and optionally the maximum decompression buffer should be provided.
 * The HMAC key can either be a byte array, ByteString or a String.
 * A String will be converted to a byte array using UTF-8.
 * If the decompression buffer is larger than zero, the packed data will be checked to not exceed the buffer size
 * and be decompressed with the provided buffer size limit. If the decompression buffer is not provided
 * or is not positive, no compression will be performed.
 * Packing the data will create an URL save Base58 string.
 */
class QuickSign private (key: Array[Byte], compressionBuffer: Int) {

  import QuickSign._

  private val jseKey = encryption.EncryptionUtil.hmac256Key(key)

  def sign(data: Array[Byte]): (Array[Byte], Array[Byte]) = {
    val dataOut = if (compressionBuffer > 0) {
      if (data.length > compressionBuffer)
        throw new IllegalStateException(s"compressed input exceeds buffer size $compressionBuffer")
      // Level 9 with raw deflate (no zlib header or checksum); verify must use Inflater(true) to
      // match.
      val d = new java.util.zip.Deflater(9, true)
      try {
        d.setInput(data)
        d.finish()
        val buffer = new Array[Byte](compressionBuffer)
        // A single deflate call writes into a buffer of compressionBuffer bytes. Output that does
        // not fit leaves the deflater unfinished.
        val read = d.deflate(buffer)
        if (!d.finished())
          throw new IllegalStateException(s"compressed output exceeds buffer size $compressionBuffer")
        buffer.take(read)
      } finally {
        d.end()
      }
    } else
      data
    val hashed = encryption.EncryptionUtil.hmac256(jseKey, dataOut)
    (hashed, dataOut)
  }

  /**
   * Any other exception is wrapped, so callers only ever see QuickSignValidationException
   * failures.
   */
  def verify(signatureAndData: (Array[Byte], Array[Byte])): Try[Array[Byte]] = Try {
    val (hashed, data) = signatureAndData
    // HMAC-SHA256 output is 32 bytes, so any other signature length is rejected before hashing.
    // This includes one cut short by splitAt on a pack under 32 bytes.
    if (hashed.length != bytes)
      throw QuickSignValidationException(s"wrong signature length ${hashed.length}")
    val controlHash = encryption.EncryptionUtil.hmac256(jseKey, data)
    // The signature is checked before inflating, so only data signed with this key is ever
    // decompressed.
    if (java.security.MessageDigest.isEqual(hashed, controlHash)) {
      if (compressionBuffer > 0) {
        val i = new java.util.zip.Inflater(true)
        try {
          i.setInput(data)
          val buffer = new Array[Byte](compressionBuffer)
          val read = i.inflate(buffer)
          // Input left over means the output filled the buffer, so the data inflates past the
          // limit.
          if (i.getRemaining > 0)
            throw QuickSignValidationException(s"compressed output exceeds buffer size $compressionBuffer")
          buffer.take(read)
        } finally {
          i.end
        }
      } else
        data
    } else throw QuickSignValidationException(s"Hashes don't match, ${Hex.encodeHexString(hashed)}")
  }.recoverWith{ case q: QuickSignValidationException => Failure(q) case e: Exception => Failure(QuickSignValidationException(s"Unpacking failed for ${Hex.encodeHexString(signatureAndData._1)}", e)) }

  def pack(data: Array[Byte]): String = Base58.encode(packBytes(data))

  def packBytes(data: Array[Byte]): Array[Byte] = {
    val (hashed, dataOut) = sign(data)
    hashed ++ dataOut
  }

  def unpack(pack: String): Try[Array[Byte]] = {
    Try {
      // This is a cheap bound on the Base58 text before decoding it, since Base58 takes under two
      // characters per byte. With buffer 1000 the limit is (1000 + 32) * 2 = 2064 characters.
      if (compressionBuffer > 0 && pack.length > (compressionBuffer + bytes) * 2)
        throw QuickSignValidationException(s"pack size exceeds buffer size $compressionBuffer for ${clip(pack)}")
      val packArray = Base58.decode(pack)
      if (compressionBuffer > 0 && packArray.length > compressionBuffer + bytes)
        throw QuickSignValidationException(s"compressed input exceeds buffer size $compressionBuffer for ${clip(pack)}")
      // The first 32 bytes are the signature and the rest is the data, in the order packBytes
      // writes them.
      packArray.splitAt(bytes)
    }.flatMap(verify).recoverWith{ case q: QuickSignValidationException => Failure(q) case e: Exception => Failure(QuickSignValidationException(s"Unpacking failed for ${clip(pack)}", e)) }
  }

  def unpackBytes(packArray: Array[Byte]): Try[Array[Byte]] = {
    Try {
      if (compressionBuffer > 0 && packArray.length > compressionBuffer + bytes)
        throw QuickSignValidationException(s"compressed input exceeds buffer size $compressionBuffer for ${clip(packArray)}")
      packArray.splitAt(bytes)
    }.flatMap(verify).recoverWith{ case q: QuickSignValidationException => Failure(q) case e: Exception => Failure(QuickSignValidationException(s"Unpacking failed for ${clip(packArray)}", e)) }
  }
}

object QuickSign {

  val bytes: Int = 32

  /**
   * The key array is cloned, so the instance never shares the caller's array.
   */
  def apply(key: Array[Byte], compressionBuffer: Int): QuickSign = new QuickSign(key.clone(), compressionBuffer)
  def apply(key: ByteString, compressionBuffer: Int): QuickSign = new QuickSign(key.toArray, compressionBuffer)
  def apply(key: String, compressionBuffer: Int): QuickSign = new QuickSign(key.getBytes(StandardCharsets.UTF_8), compressionBuffer)
  /**
   * -1 disables compression.
   */
  def apply(key: Array[Byte]): QuickSign = new QuickSign(key.clone(), -1)
  def apply(key: ByteString): QuickSign = new QuickSign(key.toArray, -1)
  def apply(key: String): QuickSign = new QuickSign(key.getBytes(StandardCharsets.UTF_8), -1)

  def clip(pack: String): String = s"${pack.take(10)}...${pack.takeRight(10)}"

  def clip(pack: Array[Byte]): String =
    s"${Hex.encodeHexString(pack.take(5))}...${Hex.encodeHexString(pack.takeRight(5))}"
}

case class QuickSignValidationException(msg: String = "", cause: Throwable = null) extends Exception(msg, cause)
