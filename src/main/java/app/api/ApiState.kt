package app.api

class ApiState(val client: ApiClient) {
    /** Replaced on login and by updateSession; requests read it when invoked. */
    var session = Session()
}
