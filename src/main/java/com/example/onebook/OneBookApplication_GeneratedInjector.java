/*
 * Declares the single method SingletonC implements to inject the application's members.
 */
package com.example.onebook;

public interface OneBookApplication_GeneratedInjector {
  void injectOneBookApplication(OneBookApplication oneBookApplication);
}
