package ru.welvetec.core.datastore;

public final class R {
  private R() {
  }
}
