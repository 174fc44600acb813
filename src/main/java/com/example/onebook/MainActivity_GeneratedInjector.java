/*
 * Declares the single method that ActivityC implements to inject MainActivity.
 */
package com.example.onebook;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
