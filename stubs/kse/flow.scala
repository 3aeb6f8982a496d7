// Stand-in for the kse library's kse.flow: only what Main calls, written from its callers.
package kse

package object flow {
  implicit class TapAny[A](private val a: A) extends AnyVal {
    def tap(f: A => Any): A = { f(a); a }
  }
}
