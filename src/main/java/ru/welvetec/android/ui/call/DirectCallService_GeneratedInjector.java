/*
 * Declares a single hook for injecting members into a DirectCallService.
 */
package ru.welvetec.android.ui.call;

public interface DirectCallService_GeneratedInjector {
  void injectDirectCallService(DirectCallService directCallService);
}
