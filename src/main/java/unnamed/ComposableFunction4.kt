package unnamed

import androidx.compose.runtime.Composable

/** A composable function of four arguments, as the list item contents implement it. */
interface ComposableFunction4<in P1, in P2, in P3, in P4, out R> {
    @Composable
    fun invoke(p1: P1, p2: P2, p3: P3, p4: P4): R
}
