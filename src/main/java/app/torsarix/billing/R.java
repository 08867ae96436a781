package app.torsarix.billing;

public final class R {
  private R() {}
}
