package stub

/** Stand-in routes: filled by its own issue. */
fun registerBilibili(s: StubServer) {
}
