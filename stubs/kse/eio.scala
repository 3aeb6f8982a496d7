// Stand-in for the kse library's kse.eio: only what Main calls, written from its callers.
package kse

import java.io.{File, IOException}
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.file.Files
import scala.collection.JavaConverters._

package object eio {
  implicit class EioString(private val s: String) extends AnyVal {
    def file: File = new File(s)
  }

  implicit class EioFile(private val f: File) extends AnyVal {
    def canon: File = f.getCanonicalFile
    def slurp: Either[String, Vector[String]] =
      try Right(Files.readAllLines(f.toPath, ISO_8859_1).asScala.toVector)
      catch { case e: IOException => Left(e.toString) }
    /** The same file with its extension replaced by `ext`; `% ""` drops it. */
    def %(ext: String): File = {
      val name = f.getName
      val dot = name.lastIndexOf('.')
      val base = if (dot > 0) name.take(dot) else name
      new File(f.getParentFile, if (ext.isEmpty) base else base + "." + ext)
    }
  }

  implicit class EioLines(private val lines: Seq[String]) extends AnyVal {
    def toFile(f: File): Unit = Files.write(f.toPath, lines.asJava, ISO_8859_1)
  }
}

package eio {
  /** Reads one line's tokens; `g{ fail => ... }` ends the block quietly where a read fails. */
  final class Grok(line: String) {
    private var i = 0
    private def skip(): Unit = while (i < line.length && line(i).isWhitespace) i += 1
    private def token(fail: Grok.Fail.type): String = {
      skip()
      val start = i
      while (i < line.length && !line(i).isWhitespace) i += 1
      if (i == start) throw fail
      line.substring(start, i)
    }
    def apply[A](f: Grok.Fail.type => A): Unit = try f(Grok.Fail) catch { case Grok.Fail => }
    def exact(c: Char)(fail: Grok.Fail.type): Unit = {
      skip()
      if (i < line.length && line(i) == c) i += 1 else throw fail
    }
    def I(fail: Grok.Fail.type): Int = try token(fail).toInt catch { case _: NumberFormatException => throw fail }
    def D(fail: Grok.Fail.type): Double = try token(fail).toDouble catch { case _: NumberFormatException => throw fail }
  }
  object Grok {
    object Fail extends scala.util.control.ControlThrowable
    def apply(line: String): Grok = new Grok(line)
  }
}
