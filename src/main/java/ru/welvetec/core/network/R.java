package ru.welvetec.core.network;

public final class R {
  private R() {
  }
}
