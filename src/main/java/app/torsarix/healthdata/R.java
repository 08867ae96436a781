package app.torsarix.healthdata;

public final class R {
  private R() {}
}
