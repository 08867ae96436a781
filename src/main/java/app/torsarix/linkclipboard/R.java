package app.torsarix.linkclipboard;

public final class R {
  private R() {}
}
