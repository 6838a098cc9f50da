package ru.welvetec.core.database;

public final class R {
  private R() {
  }
}
