/*
 * Tests Main end to end by building temporary directories of .blobs files and checking what Main
 * prints and leaves on disk. Runs that should end in sys.exit go to a child JVM so the exit code
 * can be read; the others call Main.main in-process and capture Console output. Exceptions thrown
 * by Main reach the test from run unchanged.
 */
package lab.kenyon.mwtsummarizer

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files
import scala.collection.JavaConverters._
import org.junit.Assert._
import org.junit.Test

class MainTest {
  /**
   * Each call makes a new temp directory, so tests never share files; text is written with the
   * platform default charset.
   */
  def dir(files: (String, String)*): File = {
    val d = Files.createTempDirectory("mwt").toFile
    for ((name, text) <- files) Files.write(new File(d, name).toPath, text.getBytes)
    d
  }
  def run(dirs: File*): String = {
    val out = new ByteArrayOutputStream
    // Only Console output is captured, and an exception from Main propagates out of run, which the
    // abort tests rely on.
    Console.withOut(out)(Main.main(dirs.map(_.getPath).toArray))
    out.toString
  }
  /** Main calls sys.exit, so these runs go in a child JVM. */
  def exitAndOutput(args: String*): (Int, List[String]) = {
    val java = System.getProperty("java.home") + "/bin/java"
    // The child reuses this JVM's classpath so it finds Main and its libraries; stderr is merged
    // into the captured lines.
    val cmd = Seq(java, "-cp", System.getProperty("java.class.path"), "lab.kenyon.mwtsummarizer.Main") ++ args
    val p = new ProcessBuilder(cmd.asJava).redirectErrorStream(true).start()
    // All output is read before waitFor, so a child that fills its pipe cannot block forever.
    val out = scala.io.Source.fromInputStream(p.getInputStream).getLines.toList
    (p.waitFor(), out)
  }

  @Test def usageAndBadDirectoriesExitOne(): Unit = {
    val (code, usage) = exitAndOutput()
    assertEquals(1, code)
    assertEquals("Enter the directories you wish to fix, one at a time.", usage.head)
    val plain = File.createTempFile("mwt", ".txt")
    val noBlobs = dir("notes.txt" -> "")
    // A valid directory sits among the bad ones; the last assertion checks it still holds only its
    // .blobs file.
    val good = dir("a_1.blobs" -> "% 1\n1 0.1\n")
    val missing = new File(noBlobs, "missing")
    val (code2, out) = exitAndOutput(missing.getPath, plain.getPath, good.getPath, noBlobs.getPath)
    assertEquals(1, code2)
    assertEquals(List(
      "Directory does not exist: " + missing.getCanonicalPath,
      "Not a directory: " + plain.getCanonicalPath,
      "No .blobs files in: " + noBlobs.getCanonicalPath,
      "",
      "Found problems in some directories.  Please fix or omit them!"), out)
    assertEquals(List("a_1.blobs"), good.list.toList)
  }

  @Test def summarizesFilesAndRemovesDataFreeOnes(): Unit = {
    val d = dir(
      "exp_A_001.blobs" -> "% 1\n1 0.1\n2 0.2\n3 0.3\n% x\n5 0.5\n% 2\n2 0.2\noops\n3 0.3\n",
      "exp_A_002.blobs" -> "% 3\n3 0.3\n4 0.4\n",
      "exp_A_003.blobs" -> "% 4\n")
    val out = run(d)
    assertTrue(out, out.contains("Removing data-free file " + new File(d, "exp_A_003.blobs").getPath))
    assertEquals(List("exp_A.summary", "exp_A_001.blobs", "exp_A_002.blobs"), d.list.toList.sorted)
    // The shared run of zero-valued columns that ends each expected summary line.
    val z = "0.0  0.00 0.000  0.0 0.000  0.0 0.000  0.000 0.000  0.000"
    // Frames 1 to 3 come from the first file and frame 4 from the second; the "% x" header and the
    // "oops" line do not stop the run, and the header-only third file is deleted.
    assertEquals(List(
      s"1 0.1  1 1 $z  %% 0 1",
      s"2 0.2  2 2 $z  %% 0 2",
      s"3 0.3  3 3 $z  %% 0 3",
      s"4 0.4  1 1 $z  %% 1 0 2 0"), Files.readAllLines(new File(d, "exp_A.summary").toPath).asScala.toList)
  }

  @Test def warnsOfOutOfOrderTimesAndGaps(): Unit = {
    val d = dir("run_00000k.blobs" -> "% 7\n1 1.0\n2 0.5\n3 5.0\n")
    val in = "\n  in " + new File(d, "run_00000k.blobs").getPath
    val out = run(d)
    assertTrue(out, out.contains("Out-of-order time (0.500 after 1.000) on line 3" + in))
    assertTrue(out, out.contains("Large gap in time (0.500 then 5.000) on line 4" + in))
  }

  @Test def leavesExistingSummaryAndGoesOnToNextDirectory(): Unit = {
    // The first directory already has r.summary, so it must stay "old" while the second directory
    // still gets its summary.
    val done = dir("r_1.blobs" -> "% 1\n1 0.1\n", "r.summary" -> "old\n")
    val fresh = dir("r_1.blobs" -> "% 1\n1 0.1\n")
    val out = run(done, fresh)
    assertTrue(out, out.contains(done.getPath + " already has a summary file."))
    assertEquals("old\n", new String(Files.readAllBytes(new File(done, "r.summary").toPath)))
    assertTrue(new File(fresh, "r.summary").exists)
  }

  @Test def frameWithTwoTimesAbortsTheRun(): Unit = {
    // Frame 1 has time 0.1 for animal 1 and 0.2 for animal 2.
    val d = dir("t_1.blobs" -> "% 1\n1 0.1\n% 2\n1 0.2\n")
    try { run(d); fail("no exception") }
    catch { case e: Exception =>
      assertEquals("Expected frame 1 to be 0.1 but in animal 2 it was 0.2.  File: t_1.blobs Line: 4", e.getMessage)
    }
  }

  @Test def unreadableFileAbortsAndStays(): Unit = {
    // u_2.blobs is a directory, so reading it fails, and the test checks it is not removed.
    val u = new File(dir("u_1.blobs" -> "% 1\n1 0.1\n"), "u_2.blobs")
    u.mkdir()
    try { run(u.getParentFile); fail("no exception") }
    catch { case _: Exception => assertTrue(u.exists) }
  }
}
