package unnamed

/** Whether the ad config from the server is in place; the coin tasks need it for their reward ads. */
object ConfigState {
    private var ready = false

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun isTaskEnabled(): Boolean = ready
}
