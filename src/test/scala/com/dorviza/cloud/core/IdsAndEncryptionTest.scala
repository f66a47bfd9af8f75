/*
 * JUnit checks for directory IDs, ERIs, QuickSign, EncryptionUtil, the copyless in-memory buffer
 * and the socket helpers. Most assertions are round trips: a value is rendered to a string, bytes
 * or JSON and parsed back, and the result must equal the original. Tampered or mismatched input is
 * expected to fail inside Try. The tests share only the dev countspace field, so their order does
 * not matter.
 */
package com.dorviza.cloud.core

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.net.{InetSocketAddress, ServerSocket}

import com.dorviza.cloud.core.cmc.protocol.{Command, Source}
import com.dorviza.cloud.core.directory.id._
import com.dorviza.cloud.core.repofabric.id._
import com.dorviza.cloud.core.utiljava.service.encryption.EncryptionUtil
import com.dorviza.cloud.core.utiljava.service.io.{CopylessInMemoryBufferOutputStream, SocketUtil}
import com.dorviza.cloud.utilscala.encryption.QuickSign
import com.dorviza.cloud.utilscala.io.jackson.JacksonForScalaAkka
import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.Test
import spray.json._

import scala.util.Try

/**
 * Used only to see how Jackson writes and reads each id type as a field; the expected JSON lists
 * the fields alphabetically and renders each id as a plain string.
 */
case class Holder(repo: RepositoryID, eri: ERI, dcs: DirectoryCountspace)

class IdsAndEncryptionTest {
  private val dcs = DirectoryCountspace("dev")

  @Test def directoryIds(): Unit = {
    val repo = RepositoryID(dcs, 42)
    val text = repo.asString
    assertEquals(repo, RepositoryID(text))
    assertEquals(repo, DirectoryID(text))
    // The extractors match on the id kind: a RepositoryID yields its countspace and number, while
    // ClusterID.unapply rejects it with None.
    assertEquals((dcs, BigInt(42)), RepositoryID.unapply(repo).get)
    assertEquals(None, ClusterID.unapply(repo))
    assertEquals(ClusterID(dcs, 7), ClusterID(ClusterID(dcs, 7).asString))
    assertEquals(IncarnationID(dcs, 8), DirectoryID(IncarnationID(dcs, 8).asString))
    // A cluster id's string parses through DirectoryID but not as a RepositoryID, so parsing
    // checks the id kind and not only the format.
    assertTrue(Try(RepositoryID(ClusterID(dcs, 7).asString)).isFailure)
    // Only the last character changes, and the replacement is 'b' when it was 'a', so the string
    // always differs; parsing must still fail, showing the whole string is validated.
    val tampered = text.dropRight(1) + (if (text.last == 'a') 'b' else 'a')
    assertTrue(Try(DirectoryID(tampered)).isFailure)
    assertTrue(DirectoryIDBase58.lt(RepositoryID(dcs, 1), RepositoryID(dcs, 2)))

    // presolve splits a dash-joined path into its leading directory id and the typed segments
    // after it, here a NameSegment followed by an INodeIndex.
    val (presolved, rest) = DirectoryID.presolve(text + "-" + NameSegment("n").asString + "-" + INodeIndex(3).asString)
    assertEquals((repo, List(NameSegment("n"), INodeIndex(3))), (presolved, rest))
    assertEquals(BigInt(3), INodeIndex.parse(INodeIndex(3).asString).value)
    assertEquals("n", NameSegment.parse(NameSegment("n").asString).value)
    assertArrayEquals(Array[Byte](1, 2), Secret.parse(Secret(Array[Byte](1, 2)).asString).asBytes)
    assertTrue(Try(DirectoryCountspace("UPPER")).isFailure)
    // Upper-case countspace names are rejected, and "dev" resolves to the very instance held in
    // Spaces.
    assertSame(DirectoryCountspace.Spaces.dev, dcs)

    val account = CloudAccount(dcs, 1234)
    assertEquals(account, CloudAccount.parse(account.asString))
    assertEquals(account, CloudAccount(account.asString))
    assertEquals(account.asString, JsString(account.asString).convertTo[CloudAccount](CloudAccountSpraySupport._cloudAccountProto).asString)
    // Java serialization round trip; the copy is compared by its string form.
    val serialized = new ByteArrayOutputStream()
    val objects = new java.io.ObjectOutputStream(serialized)
    objects.writeObject(account)
    objects.close()
    val copy = new java.io.ObjectInputStream(new ByteArrayInputStream(serialized.toByteArray)).readObject().asInstanceOf[CloudAccount]
    assertEquals(account.asString, copy.asString)

    val holder = Holder(repo, ERI(s"eri://$text"), dcs)
    val json = JacksonForScalaAkka.toJson(holder)
    assertEquals(s"""{"dcs":"dev","eri":"eri://$text","repo":"$text"}""", json)
    assertEquals(holder, JacksonForScalaAkka.fromJson[Holder](json))
    assertEquals(Command(List(Source("b", "s"))), JacksonForScalaAkka.fromJson[Command](JacksonForScalaAkka.toJson(Command(List(Source("b", "s"))))))
  }

  @Test def eris(): Unit = {
    val repo = RepositoryID(dcs, 5)
    val root = ERI(s"eri://${repo.asString}")
    assertEquals(RepoERI(repo), root)
    // The / operator appends path segments; asString percent-encodes them, so "a b" is written as
    // a%20b, and parsing decodes it back into the same segments.
    val relative = root / "a b" / "c"
    assertEquals(s"eri://${repo.asString}/a%20b/c", relative.asString)
    assertEquals(relative, ERI(relative.asString))
    assertEquals(List("a b", "c"), relative.pathSegments)
    assertEquals((repo, root), (relative.repository, relative.root))
    // The ERI extractor yields the repository id even for an ERI with a relative path.
    val ERI(matched) = relative
    assertEquals(repo, matched)

    val inode = INodeID(repo, INodeIndex(9))
    val inodeEri = ERI(s"eri://${inode.asString}")
    assertEquals(INodeERI(inode), inodeEri)
    // The cname of an ERI for the ROOT inode collapses to the repository's RepoERI, while an ERI
    // for a non-root inode is its own cname, the same instance.
    assertEquals(RepoERI(repo), ERI.parseNoSchema(INodeID(repo, INodeIndex.ROOT).asString).cname)
    assertSame(inodeEri, inodeEri.cname)
    val named = ERI.parseSegments(List(s"${repo.asString}-${NameSegment("x").asString}", "y"))
    assertEquals(NamedERI(RepoNamed(repo, NameSegment("x"))), named.root)

    // The version range after = is written with brackets; the assertions show 4 inside it and 5
    // outside, and "(,1]" is rejected as a version.
    val versioned = INodeVersion(s"${inode.asString}=(3,5(")
    assertTrue(versioned.version.includes(4) && !versioned.version.includes(5) && versioned.version.includes(Version("4")))
    assertEquals(versioned, INodeVersion(versioned.asString))
    assertEquals(INodeERI(versioned), ERI(s"eri://${versioned.asString}"))
    assertTrue(Try(Version("(,1]")).isFailure)
    assertTrue(Try(ERI("http://x")).isFailure)

    import ERIProtocol._
    // ERIProtocol's spray format writes an ERI as a JsString of its asString; Jackson round-trips
    // it the same way.
    assertEquals(relative, relative.toJson.convertTo[ERI])
    assertEquals(JsString(relative.asString), relative.toJson)
    assertEquals(relative, JacksonForScalaAkka.fromJson[ERI](JacksonForScalaAkka.toJson(relative)))
  }

  @Test def quickSign(): Unit = {
    val signer = QuickSign("secret key")
    val packed = signer.pack("hello".getBytes)
    assertEquals("hello", new String(signer.unpack(packed).get))
    assertEquals("hello", new String(signer.unpackBytes(signer.packBytes("hello".getBytes)).get))
    assertTrue(QuickSign("other key").unpack(packed).isFailure)
    // Flips the lowest bit of the last decoded byte and re-encodes, so the packed string differs
    // by a single bit and unpack must reject it.
    val bytes = org.bitcoinj.core.Base58.decode(packed)
    bytes(bytes.length - 1) = (bytes(bytes.length - 1) ^ 1).toByte
    assertTrue(signer.unpack(org.bitcoinj.core.Base58.encode(bytes)).isFailure)
    val (signature, data) = signer.sign("x".getBytes)
    assertTrue(signer.verify((signature, data)).isSuccess)
    assertTrue(signer.verify((signature, "y".getBytes)).isFailure)

    // A signer built with the extra argument 1024 must pack these 350 bytes of repeated text into
    // fewer bytes than the input and still unpack them to the same text.
    val compressing = QuickSign("k", 1024)
    val long = ("repeat " * 50).getBytes
    assertTrue(compressing.packBytes(long).length < long.length)
    assertEquals(new String(long), new String(compressing.unpack(compressing.pack(long)).get))
  }

  @Test def encryptionUtil(): Unit = {
    val key = "k".getBytes
    // hmac256 over the parts "a" and "b" must verify against the joined bytes "ab", so the parts
    // are hashed as one concatenated message; the 512 check expects a mismatch for different data.
    assertTrue(EncryptionUtil.hmac256verify(EncryptionUtil.hmac256(key, "a".getBytes, "b".getBytes), EncryptionUtil.hmac256Key(key), "ab".getBytes))
    assertFalse(EncryptionUtil.hmac512verify(EncryptionUtil.hmac512(key, "a".getBytes), EncryptionUtil.hmac512Key(key), "b".getBytes))
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", EncryptionUtil.bin2Hex(EncryptionUtil.sha256("abc".getBytes)))
    assertEquals(64, EncryptionUtil.sha512("abc".getBytes).length)
    assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionUtil.bin2Hex(EncryptionUtil.md5("a".getBytes, "bc".getBytes)))
    val uuid = java.util.UUID.randomUUID()
    assertEquals(uuid, EncryptionUtil.bytes2uuid(EncryptionUtil.uuid2Bytes(uuid.toString)))

    val aes = EncryptionUtil.aes128Key()
    val block = "sixteen bytes!!!".getBytes
    assertArrayEquals(block, EncryptionUtil.aes128DecOneBlock(aes, EncryptionUtil.aes128EncOneBlock(aes, block)))
    val many = ("secret text " * 100).getBytes
    for (compress <- Seq(true, false))
      assertArrayEquals(many, EncryptionUtil.aes128DecManyBlocks(aes, EncryptionUtil.aes128EncManyBlocks(aes, many, compress), compress))
    val sink = new ByteArrayOutputStream()
    val out = EncryptionUtil.aes128EncryptingOutputStream(aes, sink, true)
    out.write(many)
    out.close()
    assertArrayEquals(many, IOUtils.toByteArray(EncryptionUtil.aes128DecryptingInputStream(aes, new ByteArrayInputStream(sink.toByteArray), true)))

    assertEquals("aGk=", EncryptionUtil.binToBase64("hi".getBytes))
    assertEquals("hi", new String(EncryptionUtil.base64ToBin("aGk=")))
    assertEquals(-2L, EncryptionUtil.hex2long(EncryptionUtil.long2hex(-2L)))
    // Only the first 8 bytes are read, big-endian: 0…0,1,2 gives 1*256+2 = 258 and the trailing 9
    // is ignored; fewer than 8 bytes throws with the quoted message.
    assertEquals(258L, EncryptionUtil.bytes2long(Array[Byte](0, 0, 0, 0, 0, 0, 1, 2, 9)))
    assertEquals("Needs to be at least 8 bytes.", Try(EncryptionUtil.bytes2long(Array[Byte](1))).failed.get.getMessage)
  }

  @Test def copylessBuffersReadBackToTheEnd(): Unit = {
    val out = new CopylessInMemoryBufferOutputStream(4)
    val data = (0 until 10).map(_.toByte).toArray
    out.write(data, 0, 8)
    out.write(data, 8, 2)
    // getInputStream must fail while the stream is still open; after close, all 10 bytes from the
    // two writes come back in order.
    assertTrue(Try(out.getInputStream).isFailure)
    out.close()
    assertEquals(10, out.size())
    assertArrayEquals(data, IOUtils.toByteArray(out.getInputStream))

    val in = out.getInputStream
    val buf = new Array[Byte](8)
    assertEquals(8, in.read(buf))
    assertEquals(2, in.available())
    // After 8 bytes are read, 2 remain; a request for 8 returns just those 2, then both read forms
    // report -1 and availableLong reports 0.
    assertEquals(2, in.read(buf, 0, 8))
    assertEquals(-1, in.read(buf, 0, 8))
    assertEquals(-1, in.read())
    assertEquals(0L, in.availableLong())

    // Writes a byte count equal to the constructor argument, the boundary case: read returns all
    // 5, then -1.
    val exact = new CopylessInMemoryBufferOutputStream(5)
    exact.write(data, 0, 5)
    exact.close()
    val exactIn = exact.getInputStream
    assertEquals(5, exactIn.read(buf))
    assertEquals(-1, exactIn.read(buf))
    assertEquals(0, exactIn.available())
  }

  @Test def sockets(): Unit = {
    val port = SocketUtil.getAvailableRandomEphemeralPort()
    assertTrue(SocketUtil.available(port))
    // Port 0 binds a real socket to a free port, so available must report that port as taken; the
    // socket closes in finally even if the assertion fails.
    val taken = new ServerSocket(0)
    try assertFalse(SocketUtil.available(taken.getLocalPort)) finally taken.close()
    // resolve must turn an unresolved localhost address into a resolved one.
    assertFalse(SocketUtil.resolve(InetSocketAddress.createUnresolved("localhost", 80)).isUnresolved)
  }
}
