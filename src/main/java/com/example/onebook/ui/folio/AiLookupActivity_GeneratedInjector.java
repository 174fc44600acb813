/*
 * Declares the single method through which an AiLookupActivity receives its injected members.
 */
package com.example.onebook.ui.folio;

public interface AiLookupActivity_GeneratedInjector {
  void injectAiLookupActivity(AiLookupActivity aiLookupActivity);
}
