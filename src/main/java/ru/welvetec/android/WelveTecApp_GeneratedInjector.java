/*
 * SingletonC extends this, so the root component can inject a WelveTecApp instance.
 */
package ru.welvetec.android;

public interface WelveTecApp_GeneratedInjector {
  void injectWelveTecApp(WelveTecApp welveTecApp);
}
