package app.torsarix.distribution;

public final class R {
  private R() {}
}
