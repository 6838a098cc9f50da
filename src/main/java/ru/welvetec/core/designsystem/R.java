package ru.welvetec.core.designsystem;

public final class R {
  private R() {
  }

  public static final class font {
    private font() {
    }

    public static int inter_variable = 2131296256;

    public static int inter_variable_italic = 2131296257;
  }
}
