package app.instagram.endpoints

/**
 * Base URLs of every request. The JVM property "endpoints" (e.g. http://127.0.0.1:8080) points all of
 * them at one server; pointAt does the same at run time.
 */
object Endpoints {
    @JvmStatic var api = "https://i.instagram.com"
    @JvmStatic var web = "https://www.instagram.com"
    @JvmStatic var connectivity = "https://google.com/generate_204"
    @JvmStatic var config = "https://config.example/app-properties.json"

    init { System.getProperty("endpoints")?.let { pointAt(it) } }

    @JvmStatic fun pointAt(base: String) {
        api = base
        web = base
        connectivity = "$base/generate_204"
        config = "$base/app-properties.json"
    }
}
