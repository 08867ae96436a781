package app.torsarix.example
fun recordANight() {}
