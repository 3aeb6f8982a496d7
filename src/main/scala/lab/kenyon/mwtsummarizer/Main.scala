/*
 * For each directory named on the command line, checks that it exists and holds .blobs files, then
 * reads every .blobs file to gather each frame's time and the animal ids seen in that frame,
 * warning on time anomalies. It deletes .blobs files that hold no data lines, then writes one
 * .summary line per frame, unless a summary already exists. main validates every directory before
 * summarize runs on any, so one bad path stops the whole run.
 */
package lab.kenyon.mwtsummarizer

import scala.collection.mutable.{AnyRefMap => AMap, LongMap => LMap}

import kse.flow._
import kse.eio._

object Main {
  def main(args: Array[String]) {
    if (args.length == 0) {
      println("Enter the directories you wish to fix, one at a time.")
      println("If the path contains spaces, quote it with ' or \".")
      sys.exit(1)
    }
    val files = args.map(_.file)
    // Because || short-circuits, each directory prints only its first failed check.
    val nWrong = files.count(f => 
      !f.exists.tap(ok => if (!ok) println("Directory does not exist: " + f.canon.getPath)) ||
      !f.isDirectory.tap(ok => if (!ok) println("Not a directory: " + f.canon.getPath)) ||
      !f.listFiles.exists(_.getName.endsWith(".blobs")).tap(ok => if (!ok) println("No .blobs files in: " + f.canon.getPath))
    )
    if (nWrong > 0) {
      println()
      println("Found problems in some directories.  Please fix or omit them!")
      sys.exit(1)
    }
    files.foreach(summarize)
  }
  def summarize(dir: java.io.File) {
    val fs = dir.listFiles
    val bs = fs.filter(_.getName.endsWith(".blobs"))
    // blobby maps frame to the ids seen in it, with the newest first; timey maps frame to its time
    // and is shared by every file in the directory, so all files must agree; junky holds files
    // without data.
    val blobby = LMap.empty[List[Int]]
    val timey = LMap.empty[Double]
    val junky = AMap.empty[java.io.File, Unit]
    bs.iterator.foreach{ b =>
      var found = false
      var timeAtLeast = 0.0
      b.slurp.fold(e => throw new Exception(s"Could not read ${b.getPath}: $e"), { lines =>
         var id = -1
         lines.zipWithIndex.foreach{ case (line, idx) =>
           val g = Grok(line)
           if (line.startsWith("% ")) {
             // Header line starts a new animal: "% <id>"
             id = -1
             g{ fail => g.exact('%')(fail); id = g.I(fail); timeAtLeast = 0.0 }
           }
           else if (id >= 0) g{ fail => 
             val frame = g.I(fail)
             val time = g.D(fail)
             if (timey contains frame) {
               if (timey(frame) != time) throw new Exception("Expected frame %s to be %s but in animal %s it was %s.  File: %s Line: %s".format(frame, timey(frame), id, time, b.getName, idx+1))
             }
             else timey(frame) = time
             blobby(frame) = id :: blobby.getOrElse(frame, Nil)
             // The 0.0005 slack absorbs rounding: 1.9996 after 2.0 passes, while 1.999 after 2.0
             // warns.
             if (time + 0.0005 < timeAtLeast) {
               println("WARNING!  Out-of-order time (%.3f after %.3f) on line %s".format(time, timeAtLeast, idx+1))
               println("  in %s".format(b.getPath))
             }
             else if (timeAtLeast > 0 && time > timeAtLeast+2.0) {
               println("WARNING!  Large gap in time (%.3f then %.3f) on line %s".format(timeAtLeast, time, idx+1))
               println("  in %s".format(b.getPath))
             }
             timeAtLeast = time
             found = true
           }
         }
      })
      if (!found) junky += (b, ())
    }
    junky.foreach{ case (b,_) => 
      println("Removing data-free file %s".format(b.getPath))
      b.delete 
    }
    // Empty files are already removed before this check, even when a summary exists.
    if (fs.exists(_.getName.endsWith(".summary"))) {
      println("Good news!  %s already has a summary file." format dir.getPath)
      println("  Not doing anything to it.")
      println("  Please delete it if you want it recreated.")
      return
    }
    val b0name = (bs.head % "")
    val lastUnder = b0name.getName.lastIndexOf('_')
    // The summary name drops the text from the last underscore, so abc_2 gives abc.summary.
    val b0short = if (lastUnder > 0) b0name.getName.take(lastUnder) else b0name.getName
    val sf = new java.io.File(b0name.getParentFile, b0short + ".summary")
    val lines = timey.toVector.sortBy(_._1).map{ case (frame, time) =>
      val here = blobby.getOrElse(frame, Nil).toSet
      // This compares against frame number minus one, not the previous listed frame. For example,
      // if frame 10 has {1,2} and frame 9 has {2,3}, born is 1 and died is 3.
      val there = blobby.getOrElse(frame-1, Nil).toSet
      val born = (here diff there).toList.sorted
      val died = (there diff here).toList.sorted
      val n = here.size
      // Both count columns get n, and the other fields are fixed zeros. In the f-string, %%%%
      // prints %%.
      f"$frame $time  $n $n 0.0  0.00 0.000  0.0 0.000  0.0 0.000  0.000 0.000  0.000" + {
        if (born.isEmpty && died.isEmpty) ""
        else f"  %%%%${born.map(x => f" 0 $x").mkString}${died.map(x => f" $x 0").mkString}"
      }
    }
    lines.toFile(sf)
  }
}
