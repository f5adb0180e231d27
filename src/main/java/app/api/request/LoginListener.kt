package app.api.request

interface LoginListener {
    fun onLoginSuccess()
}
