package ru.welvetec.core.model;

public final class R {
  private R() {
  }
}
